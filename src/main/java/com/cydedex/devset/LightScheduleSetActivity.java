/*
 * Edits a device's light on/off schedule and saves it through ChartApi. Starting on and off times
 * from the intent seed a LightScheduleFragment. On confirm the fragment is validated, and a valid
 * nested list of schedule items becomes one string via TimeFormatter before saving.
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
import com.cydedex.common.ScheduleItem;
import com.cydedex.data.DeviceData;
import com.cydedex.request.ChartApi;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ToastUtils;

import java.util.List;

public class LightScheduleSetActivity extends SaveCancelActivity {
	protected DeviceData device;
	/**
	 * Fixed at 16, and passed both to the fragment and to saveLightSchedule.
	 */
	protected int scheduleType = 16;
	protected Fragment contentFragment;
	private int turnOnTime;
	private int turnOffTime;
	
	private void showFragment() {
		contentFragment = LightScheduleFragment.newInstance(scheduleType, device, turnOnTime, turnOffTime);
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.replace(R.id.fragment_container, contentFragment);
		trans.commit();
	}
	
	private void saveSchedule(List<List<ScheduleItem>> list) {
		Dialog dialog = DialogUtils.showLoading(this);
		// The loading dialog appears before formatting. LightScheduleSaveCallback receives both
		// the dialog and the unformatted list.
		String schedules = TimeFormatter.formatSchedule(this, list);
		
		ChartApi.saveLightSchedule(device, null, scheduleType, schedules,
						new LightScheduleSaveCallback(this, dialog, list));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_water);
		setRightButtonText(R.string.confirm);
		Intent intent = getIntent();
		device 	  = (DeviceData) intent.getExtras().get("device_id");
		// A missing time extra reads as 0.
		turnOnTime = intent.getExtras().getInt("turn_on_time");
		turnOffTime = intent.getExtras().getInt("turn_off_time");
		showFragment();
	}
	
	@Override
	protected void onRBtnPressed(View v) {
		LightScheduleFragment run = (LightScheduleFragment) contentFragment;
		// An invalid schedule only shows the overlap toast; nothing is saved.
		if (!run.isValid()) {
			ToastUtils.show(this, R.string.toast_time_overlap_connect);
		} else {
			saveSchedule(run.getSchedules());
		}
	}
}
