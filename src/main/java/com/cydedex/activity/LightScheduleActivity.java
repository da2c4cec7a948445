/*
 * Shows a lamp device's light schedule: a switch that turns the schedule on or off and, while it
 * is on, a row with its on and off times that opens an editor. onCreate resolves the device from
 * DeviceManager or the saved state, binds the views, and sets the switch from scheduleStatus. It
 * then queries setting 16 through ChartApi behind a loading dialog, and ScheduleInfoCallback
 * handles the reply. Times are kept as "H:MM" strings and as seconds since midnight. The seconds
 * go to the editor and come back as a list of schedule-item lists.
 */
package com.cydedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ChartApi;
import com.cydedex.common.ScheduleItem;
import com.cydedex.data.DlampDeviceItem;
import com.cydedex.data.NightVisionSchedule;
import com.cydedex.device.DeviceManager;
import com.cydedex.devset.LightScheduleSetActivity;
import com.cydedex.devset.TimeFormatter;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.List;

public class LightScheduleActivity extends StandardActivity implements OnClickListener {

	protected View statusRow;
	protected TextView statusText;
	protected LoadingSwitch enableSwitch;

	private View timeRow;
	private TextView offTimeText;
	private TextView onTimeText;
	protected DlampDeviceItem deviceItem;

	private String offTime;
	private String onTime;

	private int offSeconds;
	private int onSeconds;
	/**
	 * Filled from the editor result or by setSchedules. Only the first item of the first inner
	 * list is read here.
	 */
	protected List<List<ScheduleItem>> schedules = null;

	/**
	 * The dialog is passed to the callback together with this activity.
	 */
	private void queryLightSchedule() {
		final Dialog dialog = DialogUtils.showLoadingDialog(this);
		ChartApi.getDeviceSetting(deviceItem, null, 16, new ScheduleInfoCallback(this, dialog));
	}

	/**
	 * scheduleStatus 1 sets switch state 1 and shows the time row. Any other value sets state 0
	 * and hides the row.
	 */
	final void updateSwitch() {
		if (deviceItem.scheduleStatus == 1) {
			enableSwitch.setState(1);
			timeRow.setVisibility(View.VISIBLE);
		} else {
			enableSwitch.setState(0);
			timeRow.setVisibility(View.GONE);
		}
	}

	protected void popFragment() {

		statusRow = findViewById(R.id.light_schedule_status_relativelayout);
		statusText = (TextView) findViewById(R.id.light_schedule_status_tv);
		enableSwitch = (LoadingSwitch) findViewById(R.id.light_schedule_status_switch);
		enableSwitch.setOnClickListener(this);

		timeRow = findViewById(R.id.light_schedule_time_relativelayout);
		offTimeText = (TextView) findViewById(R.id.light_schedule_time_tv);
		onTimeText = (TextView) findViewById(R.id.light_schedule_time_off_tv);

		timeRow.setOnClickListener(this);
	}

	/**
	 * A null or empty string counts as 0 seconds. Otherwise only hours and minutes are read, so
	 * "22:15" gives 22*3600 + 15*60 = 80100.
	 */
	protected void showTimes(String on_time, String off_time) {
		onTime = on_time;
		offTime = off_time;
		if (onTime == null || onTime.equals("")) {
			onSeconds = 0;
		} else {
			String[] times = onTime.split(":");
			onSeconds = Integer.valueOf(times[0]) * 3600 + Integer.valueOf(times[1]) * 60;
		}

		if (offTime == null || offTime.equals("")) {
			offSeconds = 0;
		} else {
			String[] times = offTime.split(":");
			offSeconds = Integer.valueOf(times[0]) * 3600 + Integer.valueOf(times[1]) * 60;
		}

		NightVisionSchedule schedule = new NightVisionSchedule();
		schedule.setEndSeconds(offSeconds);
		schedule.setStartSeconds(onSeconds);
		offTimeText.setText(schedule.getTimeText(this, false, false));
		onTimeText.setText(schedule.getTimeText(this, true, false));
		Logger.d("off:" + offTime);
		Logger.d("on:" + onTime);
	}

	public void setSchedules(List<List<ScheduleItem>> schedules) {
		this.schedules = schedules;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			try {
				// The "result" extra is cast without a type check. A null extra, an empty outer
				// list or a wrong type throws and is caught below.
				schedules = (List<List<ScheduleItem>>) data.getSerializableExtra("result");
				NightVisionSchedule schedule = new NightVisionSchedule();
				// When the first entry is null, the schedule keeps its default seconds, and those
				// are shown and formatted.
				if (schedules.get(0) != null && schedules.get(0).get(0) != null) {
					schedule.setEndSeconds((int) schedules.get(0).get(0).end);
					schedule.setStartSeconds((int) schedules.get(0).get(0).start);
				}
				offTimeText.setText(schedule.getTimeText(this, false, false));
				onTimeText.setText(schedule.getTimeText(this, true, false));
				// The seconds are formatted to strings and parsed again, so the seconds fields
				// hold what the next edit will be given.
				onTime = TimeFormatter.format(schedule.getStartSeconds());
				offTime = TimeFormatter.format(schedule.getEndSeconds());
				if (onTime == null || onTime.equals("")) {
					onSeconds = 0;
				} else {
					String[] times = onTime.split(":");
					onSeconds = Integer.valueOf(times[0]) * 3600 + Integer.valueOf(times[1]) * 60;
				}

				if (offTime == null || offTime.equals("")) {
					offSeconds = 0;
				} else {
					String[] times = offTime.split(":");
					offSeconds = Integer.valueOf(times[0]) * 3600 + Integer.valueOf(times[1]) * 60;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.light_schedule_status_switch:
			// state 0 is off, so a click turns the schedule on
			boolean flag = enableSwitch.getState() == 0;
			int status = (flag) ? 1 : 0;
			// State 2 is set while the request runs, and ScheduleSwitchCallback receives the
			// requested status.
			enableSwitch.setState(2);
			DeviceManager.getInstance().setScheduleStatus(deviceItem.deviceId, "light_schedule", status, new ScheduleSwitchCallback(this, status));
			break;
		case R.id.light_schedule_time_relativelayout:
			// onActivityResult does not check request code 2.
			Intent intent = new Intent(LightScheduleActivity.this, LightScheduleSetActivity.class);
			intent.putExtra("device_id", deviceItem);
			intent.putExtra("turn_on_time", onSeconds);
			intent.putExtra("turn_off_time", offSeconds);
			startActivityForResult(intent, 2);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light_schedule);
		setTitle(R.string.title_light_schedule);
		deviceItem = (DlampDeviceItem) DeviceManager.getDevice(getIntentExtraId());
		if (deviceItem == null && savedInstanceState != null) {
			deviceItem = (DlampDeviceItem) savedInstanceState.getSerializable("savedInstanceState_deviceitem");
		}
		// Views must be bound before updateSwitch and the query touch them.
		popFragment();
		updateSwitch();
		queryLightSchedule();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("savedInstanceState_deviceitem", deviceItem);
	}
}
