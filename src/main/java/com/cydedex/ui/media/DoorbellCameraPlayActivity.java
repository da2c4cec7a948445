/*
 * Runs doorbell playback on top of `CameraPlayActivity`. It wakes the screen, shows over the lock
 * screen, and passes the "call_state" extra to the `CallingController` singleton on creation and
 * on each new intent. It releases the controller on destroy. Play types 1 and 2 go to the base
 * class; any other type builds a call playback fragment with the call state and channel.
 */
package com.cydedex.ui.media;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.PlaybackFragment;

public class DoorbellCameraPlayActivity extends CameraPlayActivity {
	
	private PlaybackFragment playFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		if (null != getIntent()) {
			int state = getIntent().getIntExtra("call_state", 0);
			CallingController.getInstance().updateCallState(state);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released after the base teardown.
		CallingController.release();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (null != intent) {
			int state = intent.getIntExtra("call_state", 0);
			CallingController.getInstance().updateCallState(state);
		}
	}
	
	@Override
	public void switchPlayType(int type) {
		switch(type) {
			case 1:
			case 2:
				super.switchPlayType(type);
				break;
			default:
				// Any type other than 1 or 2 is recorded, but the fragment always gets `play_type`
				// 0 and the call state taken from `getIntent()`.
				playType = type;
				playFragment = (PlaybackFragment) getFragment();
				playFragment = CallPlaybackFragment.newInstance4(device);
				playFragment.getArguments().putInt("play_type", 0);
				playFragment.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
				playFragment.getArguments().putInt("dev_channel", channelIndex);
				switchFragment(playFragment);
				break;
		}
	}
}
