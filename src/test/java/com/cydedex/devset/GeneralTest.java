/*
 * Drives the device settings' General page through the app's own views and checks each change at
 * both ends. After a rename, the cloud's record of the camera carries the new name and the home
 * list shows it. After a removal is confirmed, the cloud lists the camera no more, and the home
 * screen has no live-view button or text for it.
 */
package com.cydedex.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The General page of the device settings renames the camera and removes it. */
@RunWith(RobolectricTestRunner.class)
public class GeneralTest {
    @Test
    public void renameReachesTheCloudAndTheHomeList() throws Exception {
        Activity settings = DevSetSteps.openSettings();
        DevSetSteps.openGeneral(settings);
        // General opens inside the settings activity, so its rows are looked up on that activity's
        // window.
        AccountSteps.press(AccountSteps.shownView(settings.getWindow().getDecorView(), R.id.item_device_name));
        AppHost.run(1500);
        // The rename editor opens as the new current activity.
        Activity page = AppHost.current();
        ((InputEditTextView) AccountSteps.shownView(page.getWindow().getDecorView(), R.id.edit_new_name))
                .getEditText().setText("Front door");
        AccountSteps.click(page, R.id.btn_sumbit);
        AppHost.run(3000);

        // The name is read back from the cloud's device list, so the rename request must have
        // reached the server.
        assertEquals("Front door", DevSetSteps.cloudCamera().getString("device_name"));
        MainActivity main = DevSetSteps.backToMain();
        assertTrue(AppHost.visibleTexts(main).toString(), AppHost.visibleTexts(main).contains("Front door"));
    }

    @Test
    public void removeDropsTheCamera() throws Exception {
        Activity settings = DevSetSteps.openSettings();
        DevSetSteps.openGeneral(settings);
        AccountSteps.press(AccountSteps.shownView(settings.getWindow().getDecorView(), R.id.btn_remove_device));
        AppHost.run(500);
        // Removal waits on a confirmation dialog, which this accepts.
        AccountSteps.confirm();
        AppHost.run(3000);

        assertNull(DevSetSteps.cloudCamera());
        MainActivity main = DevSetSteps.backToMain();
        LiveSteps.showCameraRow(main);
        assertNull(main.findViewById(R.id.ll_play_live));
        assertFalse(AppHost.visibleTexts(main).toString(), AppHost.visibleTexts(main).contains(LiveSteps.CAMERA));
    }
}
