package com.cydedex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppHost;
import com.cydedex.LiveSteps;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.settings.HomeSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home tab lists the account's devices from the cloud's device list, with their state; its settings offer a photo as background. */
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

    @Test
    public void homeSettingsOfferAPhotoOfOnesOwn() throws Exception {
        LiveSteps.accountWithCamera();
        MainActivity main = LiveSteps.login();

        // the background's fifth tile takes a picture from the gallery or the camera
        AccountSteps.click(main, R.id.ll_weather);
        HomeSettingActivity settings = AppHost.runUntil(HomeSettingActivity.class, 5000);
        RecyclerView tiles = settings.findViewById(R.id.mRc_pic);
        tiles.scrollToPosition(4);
        AppHost.run(500);
        AccountSteps.press(tiles.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.mPic_scence));
        AppHost.run(500);
        TextView gallery = ShadowDialog.getLatestDialog().findViewById(101);
        assertEquals(settings.getString(R.string.txt_homesetting_select_photo), gallery.getText().toString());
    }
}
