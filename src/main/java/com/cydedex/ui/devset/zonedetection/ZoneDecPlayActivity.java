/*
 * Landscape player that reuses CameraPlayActivity but routes every play-type and channel change to
 * a ZoneDetectionFragment for the device, so the zone page is what gets shown.
 */
package com.cydedex.ui.devset.zonedetection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.media.CameraPlayActivity;

public class ZoneDecPlayActivity extends CameraPlayActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the activity is created in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }

    public static void start(Context context, DeviceItem dev) {
        Intent intent = new Intent(context, ZoneDecPlayActivity.class);
        intent.putExtra("device_item", dev);
        intent.putExtra("play_type", 0);
        // NEW_TASK lets start be called with a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves an empty options menu, here and in
        // onCreateOptionsMenu.
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Every play type shows the zone page of the current channel here, so a single-channel camera,
     * whose live page never selects a channel, gets it too.
     */
    @Override
    public void switchPlayType(int type) {
        selectChannel(channelIndex);
    }

    @Override
    public void selectChannel(int channel) {
        // Stored first because the fragment arguments below read channelIndex.
        this.channelIndex = channel;
        Fragment fragment = ZoneDetectionFragment.newInstance(this.device);
        fragment.getArguments().putInt("play_type", 0);
        // call_state is copied from the launching intent, defaulting to 0 when absent.
        fragment.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
        fragment.getArguments().putInt("dev_channel", channelIndex);
        switchFragment(fragment);
    }
}
