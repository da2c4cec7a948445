/*
 * Base screen for device playback. It resolves the DeviceItem in onCreate and saves it in
 * onSaveInstanceState, and it lets subclasses swap the single fragment in PlayBackContainer
 * through showFragment, which keeps currentFragment in step. Back presses and a given-up login are
 * first offered to the current fragment when it implements BackInterceptable. Subclasses must call
 * super.onCreate before reading device.
 */
package com.cydedex.media;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.cydedex.R;
import com.cydedex.activity.ActbarActivity;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.DiscoveryItem;

/**
 * 视频播放页面
 */
public abstract class PlayActivity extends ActbarActivity
{
	protected DeviceItem device = null;

	protected Fragment currentFragment = null;

	@SuppressWarnings("unchecked")
	public <T extends Fragment> T getCurrentFragment() {
		if (currentFragment != null) {
			return (T)currentFragment;
		}
		return null;
	}

	protected void showFragment(Fragment _targetFragment) {
		if (_targetFragment != null) {
			// Showing the fragment that is already current does nothing; committing while allowing
			// state loss lets the swap run even after state has been saved.
			if (currentFragment != _targetFragment) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.PlayBackContainer, _targetFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commitAllowingStateLoss();
				currentFragment = _targetFragment;
			}
		}
	}

	@SuppressWarnings("deprecation")
	protected void setFullscreen(boolean _bFullscreen) {
		if (_bFullscreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// Only the fullscreen bit is in the mask, so this clears it; the action bar is hidden
			// exactly while fullscreen is on.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setActbarVisibility(_bFullscreen ? View.GONE : View.VISIBLE);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		boolean onBackPressed = true;
		final Fragment fg = getCurrentFragment();
		// A fragment whose handleBack returns true consumes the press, and the activity stays
		// open.
		if (fg != null && fg instanceof BackInterceptable) {
			onBackPressed = !((BackInterceptable)fg).handleBack();
		}
		if (onBackPressed) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Sources in priority order: saved state, then a discovery_item extra, then a device_item
		// extra.
		if (savedInstanceState != null && savedInstanceState.containsKey("device_item")) {
			device = (DeviceItem) savedInstanceState.getSerializable("device_item");
		} else {
			Intent intent = getIntent();
			if (intent != null && intent.hasExtra("discovery_item")) {
				DiscoveryItem discoveryItem = (DiscoveryItem) intent.getSerializableExtra("discovery_item");
				// A discovered device becomes a new DeviceItem built from its id, copying its
				// name, time zone and image URLs.
				device = DeviceItem.createDevice(discoveryItem.deviceId, 0);
				device.deviceName = discoveryItem.deviceName;
				device.timeZone = discoveryItem.timeZone;
				device.imageUrls = discoveryItem.getImageUrls();
			} else {
				device = (DeviceItem) getSerializeFromExtra("device_item");
			}
		}
	}

	@Override
	protected void onGiveupLogin() {
		if (currentFragment instanceof BackInterceptable) {
			((BackInterceptable) currentFragment).onLoginGiveUp();
		}
		super.onGiveupLogin();
	}

	@Override
	protected void onSaveInstanceState(Bundle _outState) {
		// Saving the device lets onCreate restore it from state rather than the intent after
		// recreation.
		_outState.putSerializable("device_item", device);
		super.onSaveInstanceState(_outState);
	}
}
