package com.cydedex.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The SD card page shows the camera's card, and a format reaches the camera and empties it. */
@RunWith(RobolectricTestRunner.class)
public class SdCardTest {
    @Test
    public void formatEmptiesTheCard() throws Exception {
        // "32": extend bit 17, a camera with local storage.
        Activity settings = DevSetSteps.openSettings("32:5f");
        DevSetSteps.tapGridCell(settings, R.id.items_conatiner, settings.getString(R.string.txt_setting_item_storage_mgr));
        AppHost.run(3000);
        Activity page = AppHost.current();
        String used = page.getString(R.string.tip_storage_local_used_storage, "2.32G");
        assertTrue(AppHost.visibleTexts(page).toString(), AppHost.visibleTexts(page).contains(used));

        AccountSteps.click(page, R.id.btn_format);
        AppHost.run(500);
        AccountSteps.confirm();
        // The camera acknowledges; the page asks for the card's state again 5 s later.
        AppHost.run(9000);

        String empty = page.getString(R.string.tip_storage_local_used_storage, "0G");
        assertTrue(AppHost.visibleTexts(page).toString(), AppHost.visibleTexts(page).contains(empty));
        assertEquals(page.getString(R.string.tip_success), ShadowToast.getTextOfLatestToast());
    }
}
