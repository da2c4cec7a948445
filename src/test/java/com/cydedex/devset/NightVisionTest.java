package com.cydedex.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Night vision: the camera's infrared set always on has no automatic levels, and the page
 * reads the mode back from the cloud when it opens again.
 */
@RunWith(RobolectricTestRunner.class)
public class NightVisionTest {
    @Test
    public void alwaysOnHasNoAutomaticLevels() throws Exception {
        // "43": supply bit 2, a camera with night vision.
        Activity settings = DevSetSteps.openSettings("43:5f");
        String item = settings.getString(R.string.txt_setting_item_night_vision);
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, item);
        AppHost.run(3000);
        Activity page = AppHost.current();
        // No mode is set on the camera yet: the page leaves the automatic levels showing.
        assertNotNull(levels(page));

        AccountSteps.click(page, R.id.tv_night_vision_on);
        AppHost.run(3000);
        assertNull(levels(page));
        assertEquals(2, DevSetSteps.cloudCamera().optInt("nightvision", 0));

        DevSetSteps.reopen(item);
        assertNull(levels(AppHost.current()));
    }

    /** The levels of the automatic mode, when they show. */
    private static View levels(Activity page) {
        return AccountSteps.shownView(page.getWindow().getDecorView(), R.id.tbv_night_vision_auto_mode);
    }
}
