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
 * Sound detection: turned off, the camera's detection hides its sensitivity levels, and
 * the page reads the setting back from the cloud when it opens again.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundDetectionTest {
    @Test
    public void soundDetectionOffHidesItsLevels() throws Exception {
        // "23" and "2c": extend bits 2 and 11, a camera that detects sound.
        Activity settings = DevSetSteps.openSettings("23:2c:5f");
        String item = settings.getString(R.string.txt_setting_item_sound_detection);
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, item);
        AppHost.run(3000);
        Activity page = AppHost.current();
        assertNotNull(levels(page));

        AccountSteps.tap(AccountSteps.find(page, R.id.toggle_btn));
        AppHost.run(3000);
        assertNull(levels(page));
        assertEquals(0, DevSetSteps.cloudCamera().optInt("sound_detection", 1));

        DevSetSteps.reopen(item);
        assertNull(levels(AppHost.current()));
    }

    /** The sensitivity levels, when they show. */
    private static View levels(Activity page) {
        return AccountSteps.shownView(page.getWindow().getDecorView(), R.id.tbv_sound_detection_sensitivity);
    }
}
