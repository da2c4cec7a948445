/*
 * Plays one camera device in three modes held in currentPlayType (0 live, 1 playback, 2 event
 * playback). Each mode is shown by swapping in a newly built fragment through showFragment, with
 * the mode and channel stored in its arguments. onCreate reads the optional channel from the
 * intent, starts in live mode and sets fullscreen from the current orientation; later orientation
 * changes toggle fullscreen the same way. The mode changes from the action bar menu, from the
 * right button, or through onPlayModeChanged.
 */
package com.cydedex.media;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.activity.ActbarActivity.ActbarMenuItem;
import com.cydedex.support.widget.ActionBar;

import java.util.List;

public class CameraPlayActivity extends PlayActivity {

	// play types: 0 live, 1 playback, 2 event playback
	private int currentPlayType = -1;

	/**
	 * Taken from the intent's device_channel extra, 0 when absent, and passed to every fragment as
	 * dev_channel.
	 */
	private int deviceChannel = 0;

	private void switchPlayType(int _nTabID) {
		PlayFragment fg = getCurrentFragment();
		switch (_nTabID) {
		case 0:
			currentPlayType = _nTabID;
			// Device type 7 gets LiveFragmentAlt only when the enable_hevc resource flag is true;
			// onMenuItemClick repeats this test to cast currentFragment to the matching class.
			if ((device.getDeviceType() == 7)
					&& getResources().getBoolean(R.bool.enable_hevc)) {
				fg = LiveFragmentAlt.newInstance(device);
			} else {
				fg = LiveFragment.newInstance(device);
			}
			fg.getArguments().putInt("play_type",
					0);
			break;
		case 1:
			currentPlayType = _nTabID;
			fg = PlaybackFragment.newInstance(device);
			fg.getArguments().putInt("play_type",
					1);
			break;
		case 2:
			currentPlayType = _nTabID;
			fg = EventPlaybackFragment.newInstance(device);
			fg.getArguments().putInt("play_type",
					2);
			break;
		}
		fg.getArguments().putInt("dev_channel", deviceChannel);
		showFragment(fg);
	}

	/**
	 * Event playback needs a positive CVR period and either ownership or the pb permission; a
	 * period of 0 hides it even for the owner.
	 */
	private boolean supportsPlayback() {
		int period = device.getCvrPeriod();
		if (period > 0) {
			return device.isOwner() || device.hasPermission("pb");
		}
		return false;
	}

	private boolean isLiveSupported() {
		return true;
	}

	/**
	 * Ignored while in playback mode (1); otherwise it records live (0) or event playback (2) and
	 * retitles, without replacing the fragment.
	 */
	public void onPlayModeChanged(boolean _bLiveMode) {
		if (currentPlayType != 1) {
			currentPlayType = _bLiveMode ? 0
					: 2;
			setTitleByMenuId(currentPlayType);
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
		// Type 14 devices keep the default action bar style.
		if (device.getDeviceType() != 14)
			setActbarStyle(16);
		setContentView(R.layout.play_activity);

		setRBtnDrawable(R.drawable.sel_live_mode);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("device_channel")) {
			deviceChannel = intent.getIntExtra("device_channel", 0);
		}
		setTitle(device.deviceName);
		switchPlayType(0);
		setFullscreen(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	protected int onCreateMenu(ActionBar _actBar,
			List<ActbarMenuItem> _menuList) {
		// Menu ids equal the play types, so a clicked item's id goes straight into switchPlayType.
		_menuList.add(new ActbarMenuItem(0,
				getString(R.string.desc_action_button)));

		if (isLiveSupported()) {
			_menuList.add(new ActbarMenuItem(1,
					getString(R.string.desc_playback)));
		}

		if (supportsPlayback()) {
			_menuList.add(new ActbarMenuItem(2,
					getString(R.string.desc_event_playback)));
		}

		return 0;
	}

	@Override
	protected boolean onMenuItemClick(View view, ActbarMenuItem item) {
		int menuId = item.getId();

		// Clicking the current mode returns true with no change. Entering or leaving playback only
		// swaps fragments, while choosing live or event playback also sets the new fragment's
		// mode.
		if (currentPlayType != menuId) {
			if (currentPlayType == 1) {
				switchPlayType(menuId);
			} else if (menuId == 1) {
				switchPlayType(menuId);
			} else if (menuId == 0) {
				switchPlayType(menuId);
                
				if ((device.getDeviceType() == 7) && getResources().getBoolean(R.bool.enable_hevc)) {
				    ((LiveFragmentAlt) currentFragment).setPlayMode(menuId == 0);
				} else {
				    ((LiveFragment) currentFragment).setPlayMode(menuId == 0);
				}
			} else if (menuId == 2) {
				switchPlayType(menuId);
				((EventPlaybackFragment) currentFragment)
						.setPlaybackMode(menuId == 0);
			}

			return super.onMenuItemClick(view, item);
		}

		return true;
	}

	@Override
	protected void onRBtnPressed(View _v) {
		// The right button toggles only between live and playback; from event playback (2) it
		// returns to live.
		if (currentPlayType == 0) {
			setTitle(R.string.desc_playback);
			setRBtnDrawable(R.drawable.sel_event_mode);
			switchPlayType(1);
		} else {
			setTitle(device.deviceName);
			setRBtnDrawable(R.drawable.sel_live_mode);
			switchPlayType(0);
		}
	}

}
