/*
 * Hosts two tabs for a light device, a night-light tab and a schedule-list tab, and sends light
 * schedule settings to the server. onCreate resolves the device from DeviceManager or the saved
 * state and starts a device-info request behind a loading dialog. It also creates a
 * DeviceSettingEngine that reports to this activity and registers a server callback while
 * connected, which onDestroy removes. selectCurrentFragment creates the fragments, and showTab
 * swaps them by hiding the current one and adding or showing the next. Back finishes with
 * RESULT_OK and the launching intent.
 */
package com.cydedex.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.api.ChartApi;
import com.cydedex.api.ScheduleRequest;
import com.cydedex.data.DeviceData;
import com.cydedex.data.LanDevInfo;
import com.cydedex.data.ReadOnlyDeviceItem;
import com.cydedex.device.DeviceManager;
import com.cydedex.engine.DeviceSettingEngine;
import com.cydedex.engine.OnServerResultListener;
import com.cydedex.engine.ServerCallback;
import com.cydedex.engine.ServerEngine;
import com.cydedex.fragment.NightLightFragment;
import com.cydedex.fragment.OnOptionChangeListener;
import com.cydedex.fragment.ScheduleListFragment;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.MessageListener;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.widget.LoadingDlg;

import java.util.List;

public class LightOptionActivity extends ActbarTabActivity implements OnOptionChangeListener, OnServerResultListener {

	/**
	 * Static, so every instance of this activity shares one value.
	 */
	public static boolean changed = false;

	/**
	 * -1 means no tab is shown yet, in which case showTab hides nothing.
	 */
	private int currentIndex = -1;
	private FragmentManager fragmentManager;
	private Fragment[] fragments;

	private NightLightFragment firstFragment;
	private ScheduleListFragment secondFragment;

	LoadingDlg loadingDlg;

	DeviceData deviceItem = null;
	DeviceSettingEngine settingEngine = null;
	/**
	 * checkDeviceOnLan sets this to true and never sets it back to false.
	 */
	boolean _deviceInLan = false;
	Dialog dialog = null;
		
	ServerCallback serverCallback = new OptionServerCallback(this);

	/**
	 * Compares ids ignoring case. One match is enough to set the flag, and an empty list leaves it
	 * unchanged.
	 */
	final void checkDeviceOnLan(List<LanDevInfo> devlist) {
		for (LanDevInfo info : devlist) {
			if (info.deviceId.equalsIgnoreCase(deviceItem.deviceId)) {
				_deviceInLan = true;
			}
		}
	}

	/**
	 * Needs fragmentManager, which onCreate sets, because showTab begins a transaction.
	 * createFragments already asks for tab 0 before the remembered tab is requested.
	 */
	final void selectCurrentFragment() {
		createFragments();
		if (currentIndex == -1) {
			showTab(0);
		} else {
			showTab(currentIndex);
		}
	}

	/**
	 * Registers only when connected, while onDestroy calls removeCallback either way.
	 */
	private void registerServerCallback() {
		if (NetworkUtils.isConnected(this)) {
			ServerEngine.getInstance().addCallback(serverCallback);
		}
	}

	private void onResumeUpdate() {
	}

	private void createFragments() {
		firstFragment = NightLightFragment.newInstance();
		secondFragment = ScheduleListFragment.newInstance();
		fragments = new Fragment[] { firstFragment, secondFragment };
		showTab(0);
	}

	private void finishWithResult() {
		setResult(RESULT_OK, getIntent());
		finish();
	}

	public DeviceData getDeviceItem() {
		return deviceItem;
	}

	@Override
	public void onDataChanged(int type, boolean value, String data) {
	}

	@Override
	protected void onTabClick(View v, int tabId) {
		showTab(tabId);
	}

	MessageListener callback = new OptionResultCallback(this);

	/**
	 * lightPosition must parse as an integer, or Integer.valueOf throws. Positions above 6 take
	 * their days string from the schedule fragment's dayList, which must hold that index. Option 0
	 * sends position -1 with null start, end and days but keeps the duration string; for example,
	 * duration 30 sends "30", null, null, null, -1.
	 */
	public void applyDeviceSetting(final int option) {
		int duration = deviceItem.lightDuration;
		int start = deviceItem.lightStart;
		int end = deviceItem.lightEnd;
		String days = deviceItem.lightDays;
		String position = deviceItem.lightPosition;
		int pos = Integer.valueOf(position);
		if (pos > 6) {
			days = secondFragment.dayList.get(pos);
			deviceItem.lightDays = days;
			deviceItem.lightEnd = end;
			deviceItem.lightStart = start;
			deviceItem.lightDays = days;
		}
		String duration_t = String.valueOf(duration);
		String start_t = String.valueOf(start);
		String end_t = String.valueOf(end);
		if (option == 0) {
			pos = -1;
			end_t = null;
			start_t = null;
			days = null;
		}
		ScheduleRequest.setLightSchedule(deviceItem.deviceId, duration_t, start_t, end_t, days, pos, 0, null, null, new OptionApplyCallback(this));

	}

	/**
	 * Returns early when there are no fragments, when the index is past the end, or when that tab
	 * is already shown. A fragment is added to fl_content the first time and only shown after
	 * that, so a hidden fragment is not destroyed.
	 */
	public void showTab(int idx) {
		if (fragments == null || idx >= fragments.length || currentIndex == idx) {
			return;
		}

		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (currentIndex != -1) {
			ft.hide(fragments[currentIndex]);
		}
		Fragment f = fragments[idx];
		if (!f.isAdded()) {
			ft.add(R.id.fl_content, f).commit();
		} else {
			ft.show(f).commit();
		}

		currentIndex = idx;
		setTabSelected(currentIndex);
	}

	@Override
	public void onOptionSelected(int option) {
		// Option 2 also shows a loading dialog, kept in dialog, before sending. Other options send
		// without one.
		if (option == 2) {
			dialog = DialogUtils.showLoadingDialog(this);
			applyDeviceSetting(option);
		}else {
			applyDeviceSetting(option);
		}
	}

	
	@Override
	public void onBackPressed() {
	    finishWithResult();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light_option);
		setTabTexts(R.string.night_light, R.string.schedule);

		deviceItem = (DeviceData) DeviceManager.getDevice(getIntentExtraId());
		if (deviceItem == null && savedInstanceState != null) {
			deviceItem = (DeviceData) savedInstanceState.getSerializable("savedInstanceState_deviceitem");
		}
		// Read-only devices get no right button.
		if (deviceItem != null && deviceItem instanceof ReadOnlyDeviceItem) {
			setRBtnVisibility(View.GONE);
		}
		// Needs deviceItem to be non-null. The info request goes out before the loading dialog is
		// shown.
		ChartApi.getDeviceInfo(deviceItem.deviceId, deviceItem.getDeviceType(), new OptionInfoCallback(this));
		loadingDlg = new LoadingDlg(this);
		loadingDlg.setCanceledOnTouchOutside(false);
		loadingDlg.show();
		settingEngine = new DeviceSettingEngine(deviceItem.deviceId);
		settingEngine.setResultListener(this);
		registerServerCallback();
		loadingDlg.setOnKeyListener(new OptionKeyListener(this));
		// This is set last, so showTab cannot work before onCreate reaches this line.
		fragmentManager = getSupportFragmentManager();
	}

	@Override
	protected void onDestroy() {
		ServerEngine.getInstance().removeCallback(serverCallback);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press is swallowed while the loading dialog shows. Repeated key events go
		// to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (loadingDlg.isShowing()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeUpdate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("savedInstanceState_deviceitem", deviceItem);
	}
}
