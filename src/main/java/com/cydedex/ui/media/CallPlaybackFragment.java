/*
 * Adds call handling to camera playback for devices whose type() is 3 or 8, through the shared
 * CallingController. The fragment registers as a listener in initExtra, and each state change then
 * adjusts the bar mode, orientation, full screen, action bar and calling view. A "call_state"
 * argument of 1 clears keepActivityOnCallEnd, so end states 4 and 5 leave the screen instead of
 * returning to state 0. releaseExtra unregisters and ends a call left in state 1 or 2.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.DeviceActivity;

@SuppressLint("ValidFragment")
public class CallPlaybackFragment extends CameraPlayFragment implements CallingController.CallStateListener {

	private CallingController callingController;
	private boolean keepActivityOnCallEnd = true;

	public static CallPlaybackFragment newInstance4(DeviceItem device) {
		CallPlaybackFragment fragment = new CallPlaybackFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", device);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void initExtra(Bundle savedInstanceState) {
		super.initExtra(savedInstanceState);
		if ((device.type() == 3 || device.type() == 8)) {
			callingController = CallingController.getInstance();
			callingController.addCallStateListener(this);
			// Feeds the controller's current state back through updateCallState as soon as this
			// listener is added.
			callingController.updateCallState(callingController.getCallState());
			Bundle args = getArguments();
			if (args.containsKey("call_state")) {
				int callingState = args.getInt("call_state", 0);
				// Only a launch argument of exactly 1 marks the fragment as opened for a call; any
				// other value keeps the default of staying on call end.
				if (callingState == 1) {
					keepActivityOnCallEnd = false;
					callingController.updateCallState(callingState);
				}
			}
		}
	}

	@Override
	protected void releaseExtra() {
		super.releaseExtra();
		if ((device.type() == 3 || device.type() == 8)) {
			callingController.removeCallStateListener(this);
			// State 1 is hung up and state 2 refused; any other state is left as it is, but
			// ringing is stopped in every case.
			switch (callingController.getCallState()) {
				case 1:
					callingController.hangUp();
					break;
				case 2:
					callingController.refuseCall();
					break;
			}
			callingController.stopVibrateAndRing();
			if (getPlayer() != null) {
				getPlayer().stop();
			}
		}
	}

	@Override
	public void onMessage(int msgId, Message msg) {
		// Message 2097152 skips the superclass and goes straight to playView, and it is dropped
		// while the call state is 1.
		if (msgId == 2097152) {
			if (callingController == null ||
					callingController.getCallState() != 1) {
				playView.onMessage(msgId, msg);
			}
		} else {
			super.onMessage(msgId, msg);
		}
	}

	@Override
	public void onCallStateChanged(int nState) {
		if (cameraViewController != null) {
			cameraViewController.setBarMode(nState);
		}
		switch (nState) {
			case 0:
				((CameraPlayActivity) getActivity()).getSupportActionBar().show();
				break;
			// Opening the call UI in landscape only requests portrait; full screen is set directly
			// only when already in portrait.
			case 1:
				disableOrientation();
				int orientation = getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					((DeviceActivity) getActivity()).setFullScreen(true);
				}
				callingView.setVisibility(View.VISIBLE);
				callingController.setDevice(device);
				callingController.initData();
				callingController.startVibrateAndRing();
				((CameraPlayActivity) getActivity()).getSupportActionBar().hide();
				break;
			// Orientation is re-enabled only for wide-screen devices. When staying on the screen,
			// the state is reset to 0, which shows the action bar again.
			case 4:
				if (isWideScreenDevice(device)) {
					enableOrientation();
				}
				Logger.logInfo("needKeepActivityWhenCallingEnd = " + keepActivityOnCallEnd);
				if (keepActivityOnCallEnd) {
					((DeviceActivity) getActivity()).setFullScreen(true);
					callingController.updateCallState(0);
				} else {
					goBack();
				}
				break;
			case 3:
				callingController.hangUp();
				break;
			// Assumes playView wraps a YuvPlayView; the cast fails for any other view.
			case 2:
				((YuvPlayView) playView.getPlayView()).setScaleEnabled(true);
				break;
			// Same ending as state 4, but without the orientation or full-screen changes.
			case 5:
				callingController.dismissWithAlarm();
				if (keepActivityOnCallEnd) {
					callingController.updateCallState(0);
				} else {
					goBack();
				}
				break;
		}
	}

}
