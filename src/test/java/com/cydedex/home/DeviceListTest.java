package com.cydedex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home tab lists the account's devices from the cloud's device list, with their state. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    @Test
    public void homeTabListsTheAccountsCamera() throws Exception {
        LiveSteps.accountWithCamera();
        MainActivity main = LiveSteps.login();

        LiveSteps.showCameraRow(main);

        // the cloud names a new camera by its id; an online camera offers live view and playback
        assertTrue(AppHost.visibleTexts(main).toString(), AppHost.visibleTexts(main).contains(LiveSteps.CAMERA));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_play_live).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_play_back).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_no_devices).getVisibility());
    }
}
