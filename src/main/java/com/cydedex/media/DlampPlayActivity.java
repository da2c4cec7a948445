/*
 * Shows a Dlamp device. When the device reports itself available, it gets a live player with
 * rotation unlocked and fullscreen following the orientation. Otherwise a DlampFragment is shown
 * under a different action bar style.
 */
package com.cydedex.media;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.data.DlampDeviceItem;

public class DlampPlayActivity extends PlayActivity {

	/**
	 * The live branch passes the device id, channel 0, the device itself and play type 0; the
	 * unavailable branch passes only the device id.
	 */
	private void showPlayer(boolean isAvailable) {
        if (isAvailable) {
            final LiveFragment fg = LiveFragment.newInstance(device);
            final Bundle bundle = fg.getArguments();
            bundle.putString("device_id", device.physicalId);
			bundle.putInt("dev_channel", 0);
			bundle.putSerializable("device_item", device);
			bundle.putInt("play_type",
					0);
            showFragment(fg);
        } else {
            final DlampFragment fg = DlampFragment.newInstance(device);
            final Bundle bundle = fg.getArguments();
            bundle.putString("device_id", device.physicalId);
            showFragment(fg);
        }
	}

	private boolean isDeviceAvailable() {
		// A null device counts as unavailable.
		DlampDeviceItem device = (DlampDeviceItem) this.device;
		if (null != device) {
			return device.isAvailable();
		} else {
			return false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setFullscreen(false);
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			setFullscreen(true);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the available case unlocks rotation, and only it applies fullscreen further down.
		if (isDeviceAvailable()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setActbarStyle(1);
		}

		setContentView(R.layout.play_activity);

		setTitle(device.deviceName);

		if (isDeviceAvailable()) {
			showPlayer(true);
			setFullscreen(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
		} else {
			showPlayer(false);
		}
	}

}
