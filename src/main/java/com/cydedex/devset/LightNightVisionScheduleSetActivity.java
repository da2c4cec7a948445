/*
 * Edits the sunrise and sunset times of a device's night-vision schedule and saves them with
 * ScheduleRequest. The device object and both starting times come from intent extras and seed a
 * NightVisionScheduleFragment. On confirm, the activity reads the fragment's schedule, checks it
 * and sends the formatted times.
 */
package com.cydedex.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.cydedex.R;
import com.cydedex.activity.SaveCancelActivity;
import com.cydedex.data.DeviceData;
import com.cydedex.data.NightVisionSchedule;
import com.cydedex.request.ScheduleRequest;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ToastUtils;

public class LightNightVisionScheduleSetActivity extends SaveCancelActivity{
	protected DeviceData device;
	protected int scheduleType;
	protected Fragment contentFragment;
	private int sunriseTime;
	private int sunsetTime;
	
	private void showFragment() {
		// scheduleType is not assigned in this class, so it holds the int default 0 unless a
		// subclass sets it.
		contentFragment = NightVisionScheduleFragment.newInstance(scheduleType, device, sunriseTime, sunsetTime);
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.replace(R.id.fragment_container, contentFragment);
		trans.commit();
	}
	
	private void saveSchedule(NightVisionSchedule schedule) {
		// Equal sunrise and sunset values are rejected with the overlap toast, and nothing is
		// sent.
		if (schedule.getSunriseTime() == schedule.getSunsetTime()) {
			ToastUtils.show(this, getString(R.string.toast_time_overlap_connect));
		} else {
			String sunset  = TimeFormatter.format(schedule.getSunsetTime());
			String sunrise = TimeFormatter.format(schedule.getSunriseTime());
			Dialog dialog = DialogUtils.showLoading(this);
			// Only the sunrise and sunset arguments carry data; the other slots get null or -1.
			// The callback receives the dialog and the schedule.
			ScheduleRequest.saveSunTime(device.physicalId, null, null, null, null, -1, -1,
								sunrise, sunset, new NightScheduleSaveCallback(this, dialog, schedule));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_water);
		setRightButtonText(R.string.confirm);
		Intent intent = getIntent();
		// The "device_id" extra holds a DeviceData object, not an id. getInt returns 0 for a
		// missing time extra.
		device 	  	= (DeviceData) intent.getExtras().get("device_id");
		sunriseTime = intent.getExtras().getInt("sunrise_time");
		sunsetTime = intent.getExtras().getInt("sunset_time");
		showFragment();
	}
	
	@Override
	protected void onRBtnPressed(View v) {
		NightVisionScheduleFragment run = (NightVisionScheduleFragment) contentFragment;
		NightVisionSchedule schedule = run.getSchedule();
		saveSchedule(schedule);
	}
}
