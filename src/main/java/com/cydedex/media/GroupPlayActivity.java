/*
 * Plays a device group, treating the inherited device as a DeviceGroup, in three modes (0 live, 1
 * playback, 2 event playback), with group fragments swapped in through showFragment. It inflates
 * its own action bar whose back, title, settings and mode buttons all route through onClick, and
 * setTitle writes into that bar's title view. selectDevice records the current member so the
 * settings button can open SettingActivity for it while it is online. A DeviceEventHandler is
 * added to the DeviceManager singleton in onCreate and removed in onDestroy.
 */
package com.cydedex.media;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.activity.ActbarActivity.ActbarMenuItem;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.devset.SettingActivity;
import com.cydedex.manager.DeviceEventListener;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.ToastUtils;
import com.cydedex.support.widget.ActionBar;

import java.util.List;

public class GroupPlayActivity extends PlayActivity implements View.OnClickListener
{
	private DeviceManager deviceManager;
	// play types: 0 live, 1 playback, 2 event playback
	private int currentPlayType = -1;
	/**
	 * Member chosen through selectDevice; while it is null, openSettings shows the offline toast.
	 */
	protected DeviceItem currentDevice = null;
	/**
	 * Position of currentDevice in the group, updated together with it.
	 */
	int currentIndex = 0;
	private int deviceChannel = 0;

	/*
	 * Action bar related
	 */
	private View backButton;
	private View menuButton;
	private TextView titleView;
	private ImageView playButton;

	/**
	 * No owner or permission check here: any positive CVR period enables event playback.
	 */
	private boolean supportsPlayback() {
		return device.getCvrPeriod() > 0;
	}

	/**
	 * Driven by the mode button: live goes to playback, and any other mode, including event
	 * playback, goes back to live, with matching title and icon.
	 */
	private void togglePlayMode() {
		if (currentPlayType == 0) {
			setTitle(R.string.desc_playback);
			playButton.setImageResource(R.drawable.sel_event_mode);
			switchPlayType(1);
		} else {
			setTitle(R.string.desc_action_button);
			playButton.setImageResource(R.drawable.sel_live_mode);
			switchPlayType(0);
		}
	}

	private void switchPlayType(int _nTabID) {
		PlayFragment fg = getCurrentFragment();
		switch (_nTabID) {
		case 0:
			currentPlayType = _nTabID;
			fg = GroupLiveFragment.newInstance((DeviceGroup) device);
			fg.getArguments().putInt("play_type", 0);
			break;
		case 1:
			currentPlayType = _nTabID;
			fg = GroupPlaybackFragment.newInstance((DeviceGroup) device);
			fg.getArguments().putInt("play_type", 1);
			break;
		// Event playback reuses GroupLiveFragment and differs only in the play_type argument.
		case 2:
			currentPlayType = _nTabID;
			fg = GroupLiveFragment.newInstance((DeviceGroup) device);
			fg.getArguments().putInt("play_type", 2);
			break;
		}
		// fg stays null only if no fragment was current and the id is outside 0 to 2; showFragment
		// ignores null.
		if (fg != null) {
			fg.getArguments().putInt("dev_channel", deviceChannel);
		}

		showFragment(fg);
	}

	private boolean isLiveSupported() {
		return true;
	}

	/**
	 * An out-of-range index, a missing member or the already-current member leaves both fields
	 * unchanged; with 4 channels, for example, index 4 is ignored.
	 */
	public void selectDevice(int _nIndex) {
		if (_nIndex >= 0 && _nIndex < device.getChannelCount()) {
			DeviceItem sub = ((DeviceGroup) device).getDevice(_nIndex);
			if (sub != null && currentDevice != sub) {
				currentDevice = sub;
				currentIndex = _nIndex;
			}
		}
	}

	protected void openSettings(View _v) {
		DeviceItem sub = currentDevice;
		if (sub != null && sub.isOnline()) {
			Intent intent = new Intent(this, SettingActivity.class);
			intent.putExtra("device_id", sub.physicalId);
			startActivity(intent);
		} else {
			ToastUtils.show(this, R.string.toast_device_offline);
		}
	}

	/**
	 * Ignored in playback; otherwise records live (0) or event playback (2) and sets the matching
	 * title, without changing fragments.
	 */
	public void setLiveMode(boolean liveMode) {
		if (currentPlayType != 1) {
			currentPlayType = liveMode ? 0 : 2;
			setTitle(liveMode ? getString(R.string.desc_action_button) : getString(R.string.desc_event_playback));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_btn:
			onBackPressed();
			break;
		case R.id.title_menu_btn:
			// The title view doubles as the menu button.
			onMenuPressed((TextView) v);
			break;
		case R.id.title_back_extra_btn:
			openSettings(v);
			break;
		case R.id.title_extra_btn:
			togglePlayMode();
			break;
		default:
			break;
		}

	}

	/**
	 * Built with the activity; this same instance is added in onCreate and removed in onDestroy,
	 * so the two calls must keep using this field.
	 */
	DeviceEventListener deviceCallback = new DeviceEventHandler(this);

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
		setContentView(R.layout.play_activity);
		setTitle(R.string.desc_action_button);

		deviceManager = DeviceManager.getInstance();
		deviceManager.addEventListener(deviceCallback);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("device_channel")) {
			deviceChannel = intent.getIntExtra("device_channel", 0);
		}

		switchPlayType(0);
		setFullscreen(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onDestroy() {
		deviceManager.removeEventListener(deviceCallback);
		super.onDestroy();
	}

	@Override
	protected View onCreateActionBar(LayoutInflater inflater, ViewGroup menu) {
		// The views captured here back setTitle and togglePlayMode, so neither may run before this
		// has built the bar.
		View view = inflater.inflate(R.layout.title_play_camera, menu, false);
		backButton = view.findViewById(R.id.title_back_btn);
		menuButton = view.findViewById(R.id.title_back_extra_btn);
		titleView = (TextView) view.findViewById(R.id.title_menu_btn);
		playButton = (ImageView) view.findViewById(R.id.title_extra_btn);

		// Titles are capped at 12 ems and scroll as a marquee when longer.
		titleView.setMaxEms(12);
		titleView.setTextSize(16);
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

		playButton.setImageResource(R.drawable.sel_live_mode);

		backButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		titleView.setOnClickListener(this);
		playButton.setOnClickListener(this);
		return view;
	}

	@Override
	protected int onCreateMenu(ActionBar _actBar, List<ActbarMenuItem> _menuList) {
		_menuList.add(new ActbarMenuItem(0, getString(R.string.desc_action_button)));

		if (isLiveSupported()) {
			_menuList.add(new ActbarMenuItem(1, getString(R.string.desc_playback)));
		}

		if (supportsPlayback()) {
			_menuList.add(new ActbarMenuItem(2, getString(R.string.desc_event_playback)));
		}
		return 0;
	}

	@Override
	protected boolean onMenuItemClick(View view, ActbarMenuItem item) {

		int menuId = item.getId();

		// Entering or leaving playback builds a new fragment. Moving between live and event
		// playback only flips the existing GroupLiveFragment's mode and does not itself update
		// currentPlayType.
		if (currentPlayType != menuId) {
			if (currentPlayType == 1) {
				switchPlayType(menuId);
			} else if (menuId == 1) {
				switchPlayType(menuId);
			} else if (currentFragment instanceof GroupLiveFragment) {
				((GroupLiveFragment) currentFragment).setPlayMode(menuId == 0);
			}

			return super.onMenuItemClick(view, item);
		}
		return true;
	}

	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}
}
