/*
 * Shows a device's night-vision schedule as two times and opens an editor screen for it. onCreate
 * resolves the device from DeviceManager or the saved state, binds the views, fills them from the
 * device's stored times, then shows a loading dialog while ChartApi fetches device info. Times are
 * kept both as "H:MM" strings and as seconds since midnight. The seconds are passed to the editor
 * and read back from its result in onActivityResult.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ChartApi;
import com.cydedex.data.DeviceData;
import com.cydedex.data.NightVisionSchedule;
import com.cydedex.device.DeviceManager;
import com.cydedex.devset.LightNightVisionScheduleSetActivity;
import com.cydedex.devset.TimeFormatter;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingDlg;

public class LightNightVisionScheduleActivity extends StandardActivity implements OnClickListener {

	private View sunriseRow;
	private TextView sunriseText;
	private TextView sunsetText;

	/**
	 * Created on the first loadSettings call and reused on later calls.
	 */
	LoadingDlg loadingDlg = null;
	protected DeviceData deviceItem;

	private String sunriseTime;
	private String sunsetTime;
	private int sunriseSeconds;
	private int sunsetSeconds;

	/**
	 * Needs deviceItem to be non-null, because the request uses its id and type. The key listener
	 * is attached after show, and NightVisionInfoCallback receives the reply.
	 */
	private void loadSettings() {
		if (loadingDlg == null) {
			loadingDlg = new LoadingDlg(this);
		}
		loadingDlg.setCanceledOnTouchOutside(false);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new NightVisionKeyListener(this));
		ChartApi.getDeviceInfo(deviceItem.deviceId, deviceItem.getDeviceType(), new NightVisionInfoCallback(this));
	}

	/**
	 * Must run before updateTimeViews and onActivityResult, because both write into these views.
	 */
	protected void popFragment() {
		sunriseRow = findViewById(R.id.light_nightvision_schedule_sunrise_relativelayout);
		sunriseText = (TextView) findViewById(R.id.light_nightvision_schedule_sunrise_tv);
		sunsetText = (TextView) findViewById(R.id.light_nightvision_schedule_sunset_tv);

		sunriseRow.setOnClickListener(this);
	}

	protected void updateTimeViews() {
		sunsetTime = deviceItem.sunrise;
		sunriseTime = deviceItem.sunset;
		Logger.d("==============");
		Logger.d("mDeviceItem.sunrise=" + deviceItem.sunrise + ",mDeviceItem.sunset=" + deviceItem.sunset);
		// A null or empty time counts as 0 seconds. Otherwise only hours and minutes are read, so
		// "6:30" gives 6*3600 + 30*60 = 23400.
		if (sunriseTime == null || sunriseTime.equals("")) {
			sunriseSeconds = 0;
		} else {
			String[] times = sunriseTime.split(":");
			sunriseSeconds = Integer.valueOf(times[0]) * 3600 + Integer.valueOf(times[1]) * 60;
		}

		if (sunsetTime == null || sunsetTime.equals("")) {
			sunsetSeconds = 0;
		} else {
			String[] times = sunsetTime.split(":");
			sunsetSeconds = Integer.valueOf(times[0]) * 3600 + Integer.valueOf(times[1]) * 60;
		}

		// The schedule object is built only to format the two second values as display text.
		NightVisionSchedule schedule = new NightVisionSchedule();
		schedule.setEndSeconds(sunsetSeconds);
		schedule.setStartSeconds(sunriseSeconds);
		sunsetText.setText(schedule.getTimeText(this, true, false));
		sunriseText.setText(schedule.getTimeText(this, false, false));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			try {
				// The editor returns a NightVisionSchedule under "result". Its start and end
				// seconds go through TimeFormatter and are parsed again, so the seconds fields
				// hold what the next edit will be given.
				NightVisionSchedule schedule = (NightVisionSchedule) data.getSerializableExtra("result");
				sunriseText.setText(schedule.getTimeText(this, true, false));
				sunsetText.setText(schedule.getTimeText(this, false, false));
				Logger.d("mTvSunriseTime=" + sunriseText.getText() + ",mTvSunsetTime=" + sunsetText.getText());
				sunriseTime = TimeFormatter.format(schedule.getStartSeconds());
				sunsetTime = TimeFormatter.format(schedule.getEndSeconds());
				Logger.d("mSunriseTimeStr=" + sunriseTime + ",mSunsetTimeStr=" + sunsetTime);
				if (sunriseTime == null || sunriseTime.equals("")) {
					sunriseSeconds = 0;
				} else {
					String[] times = sunriseTime.split(":");
					sunriseSeconds = Integer.valueOf(times[0]) * 3600 + Integer.valueOf(times[1]) * 60;
				}

				if (sunsetTime == null || sunsetTime.equals("")) {
					sunsetSeconds = 0;
				} else {
					String[] times = sunsetTime.split(":");
					sunsetSeconds = Integer.valueOf(times[0]) * 3600 + Integer.valueOf(times[1]) * 60;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.light_nightvision_schedule_sunrise_relativelayout:
			// Sends the device and the current seconds. onActivityResult does not check request
			// code 2, so any OK result with data is read as a schedule.
			Intent intent = new Intent(LightNightVisionScheduleActivity.this, LightNightVisionScheduleSetActivity.class);
			intent.putExtra("device_id", deviceItem);
			intent.putExtra("sunrise_time", sunriseSeconds);
			intent.putExtra("sunset_time", sunsetSeconds);
			startActivityForResult(intent, 2);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light_nightvision_schedule);
		setTitle(R.string.title_night_vision_schedule);
		// Looks up the device by the intent's id, then falls back to the copy written in
		// onSaveInstanceState if the lookup gives null.
		deviceItem = (DeviceData) DeviceManager.getDevice(getIntentExtraId());
		if (deviceItem == null && savedInstanceState != null) {
			deviceItem = (DeviceData) savedInstanceState.getSerializable("savedInstanceState_deviceitem");
		}
		// Views must be bound before updateTimeViews writes to them. loadSettings then shows the
		// dialog over the filled rows.
		popFragment();
		updateTimeViews();
		loadSettings();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("savedInstanceState_deviceitem", deviceItem);
	}
}
