/*
 * Shows and toggles a device's light schedule and opens the editor for its times. Once the device
 * loads by intent id, the view is bound, the switch is set from light_schedule, and the type 16
 * schedule is fetched; its first entry fills the two time labels and the turnOnSeconds and
 * turnOffSeconds fields. Tapping the time row passes those seconds to LightScheduleSetActivity.
 * The slices it saves come back through onActivityResult and refresh the same labels and fields.
 * The switch writes the light_schedule attribute and changes the item only when the server accepts
 * the change.
 */
package com.cydedex.ui.light;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.ScheduleUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.List;

//照明灯定时
public class LightScheduleActivity extends BaseActivity2 implements View.OnClickListener {
	protected DeviceItem           deviceItem;
	protected LoadingSwitch        scheduleSwitch;
	protected TextView          switchTitleView;
	protected TextTextItemView     scheduleItemView;
	private View         sunriseScheduleItem;
	private TextView sunriseTimeView;
	private TextView sunsetTimeView;

	protected List<List<TimeSliceItem>> timeSlices = null;
	private String turnOnTimeText;
	private String turnOffTimeText;

	/**
	 * Parsed from the time texts, with hours times 3600 plus minutes times 60, and passed to the
	 * editor as its starting values.
	 */
	private int turnOnSeconds;
	private int turnOffSeconds;

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

	protected void initView() {
		scheduleItemView = (TextTextItemView)findViewById(R.id.switch_content);
		switchTitleView = scheduleItemView.getKeyView();

		scheduleSwitch = scheduleItemView.getLoadingSwitchView();
		scheduleSwitch.setSwitchState(0);
		// The switch stays in a loading state until ScheduleSwitchCallback answers, and the device
		// item changes only on success.
		scheduleSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
			@Override
			public void onCheckedChanged(View v, int newState) {
				scheduleSwitch.setLoading(true);
				DeviceManager.getInstance().setHubDeviceAttribute(deviceItem, "light_schedule", newState, new ScheduleSwitchCallback(newState));
			}
		});

		sunriseScheduleItem = findViewById(R.id.sunrise_schedule_item);
		sunriseTimeView = (TextView) findViewById(R.id.sunrise_time);
		sunsetTimeView = (TextView) findViewById(R.id.sunset_time);
		sunriseScheduleItem.setOnClickListener(this);
	}

	/**
	 * A value of 1 turns the switch on and shows the time row; any other value turns it off and
	 * hides the row.
	 */
	private void updateScheduleSwitch() {
		if (deviceItem.light_schedule == 1) {
			scheduleSwitch.setSwitchState(1);
			sunriseScheduleItem.setVisibility(View.VISIBLE);
		} else {
			scheduleSwitch.setSwitchState(0);
			sunriseScheduleItem.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests schedule type 16, the same type the editor saves. Only the first list of the reply
	 * is used: it builds the week slices, and its first entry supplies the labels.
	 */
	private void loadSchedule() {
		final Dialog waitingDialog = DialogHelper.createDefaultLoadingDialog(this);
		DeviceApi.ScheduleListCallback callback = new DeviceApi.ScheduleListCallback() {
			@Override
			public void onScheduleList(int result, List<ScheduleData> list, List<ScheduleData> list1) {
				waitingDialog.dismiss();
				if (ResponseUtils.isSuccess(result)) {

					List<List<TimeSliceItem>> slices = ScheduleUtils.buildWeekSlices(LightScheduleActivity.this, list);
					setTimeSlices(slices);
					// With a null or empty list, or a null first entry, the labels and seconds
					// fields are left as they were.
					if (list != null && !list.isEmpty() && (list.get(0) != null)) {
						updateTimeLabels(list.get(0).timeToString(false, true), list.get(0).timeToString(true, true));
					}
				} else {
					AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
				}
			}
		};
		DeviceApi.getScheduleList(deviceItem, null, 16, callback);
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_light_schedule);

		setTitle(R.string.light_schedule);

		DeviceManager deviceManager = DeviceManager.getInstance();
		if(null != deviceManager){
		deviceManager.getDeviceAsync(getIntentExtraId(), new DeviceManager.DeviceItemCallback() {
			@Override
			public void onDeviceLoaded(DeviceItem item) {
				if (item != null) {
					deviceItem = item;
					initView();
					updateScheduleSwitch();
					loadSchedule();
				} else {
					finish();
				}
			}
		});
		}
	}

	/**
	 * Carries the requested state so the reply can store it. On failure the item keeps its old
	 * light_schedule, the switch is cancelled and the error is shown.
	 */
	class ScheduleSwitchCallback implements HttpCallbacks.ResultCallback {
		final int scheduleState;

		public ScheduleSwitchCallback(final int state) {
			this.scheduleState = state;
		}

		@Override
		public void onResult(final int errCode) {
			scheduleSwitch.setLoading(false);
			if (ResponseUtils.isSuccess(errCode)) {
				deviceItem.light_schedule = scheduleState;
				updateScheduleSwitch();
			} else {
				scheduleSwitch.cancel();
				AppUtils.showShortToast(ResponseUtils.getErrorMessage(errCode));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && data != null) {
			try {
				timeSlices = (List<List<TimeSliceItem>>)data.getSerializableExtra("result");
				ScheduleData sd = new ScheduleData();
				if ((timeSlices.get(0) != null) && (timeSlices.get(0).get(0) != null)) {
					sd.setOffSeconds((int) timeSlices.get(0).get(0).start);
					sd.setOnSeconds((int) timeSlices.get(0).get(0).end);
				}
				sunriseTimeView.setText(sd.timeToString(true, false));
				sunsetTimeView.setText(sd.timeToString(false, false));

				turnOnTimeText = ScheduleUtils.formatTime(sd.getOffSeconds());
				turnOffTimeText = ScheduleUtils.formatTime(sd.getOnSeconds());
				if ((turnOnTimeText != null) && !turnOnTimeText.equals("")) {
					String[] splitTurnOn = turnOnTimeText.split(":");

					turnOnSeconds = Integer.valueOf(splitTurnOn[0]) * 3600 + Integer.valueOf(splitTurnOn[1]) * 60;
				} else {
					turnOnSeconds = 0;
				}
				if ((turnOffTimeText != null) && !turnOffTimeText.equals("")) {
					String[] splitTurnOff = turnOffTimeText.split(":");
					turnOffSeconds = Integer.valueOf(splitTurnOff[0]) * 3600 + Integer.valueOf(splitTurnOff[1]) * 60;
				} else {
					turnOffSeconds = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sunrise_schedule_item:


			Intent intent = new Intent(this, LightScheduleSetActivity.class);
			intent.putExtra("device_item", deviceItem);
			intent.putExtra("turn_on_time",turnOnSeconds);
			intent.putExtra("turn_off_time",turnOffSeconds);
			startActivityForResult(intent, 2);
			break;
		}
	}

	public void setTimeSlices(List<List<TimeSliceItem>> slices) {
		this.timeSlices = slices;
	}

	/**
	 * Splits each text on ":" and uses the first two parts as hours and minutes: "07:30" gives
	 * 7*3600 + 30*60 = 27000. A seconds part is dropped, so "07:30:45" also gives 27000. A null or
	 * empty text gives 0.
	 */
	protected void updateTimeLabels(String turnOn, String turnOff) {
		turnOnTimeText = turnOn;
		turnOffTimeText = turnOff;
		if ((turnOnTimeText != null) && !turnOnTimeText.equals("")) {
			String[] splitTurnOn = turnOnTimeText.split(":");

			turnOnSeconds = Integer.valueOf(splitTurnOn[0]) * 3600 + Integer.valueOf(splitTurnOn[1]) * 60;
		} else {
			turnOnSeconds = 0;
		}
		if ((turnOffTimeText != null) && !turnOffTimeText.equals("")) {
			String[] splitTurnOff = turnOffTimeText.split(":");
			turnOffSeconds = Integer.valueOf(splitTurnOff[0]) * 3600 + Integer.valueOf(splitTurnOff[1]) * 60;
		} else {
			turnOffSeconds = 0;
		}
		// The parsed values go back through ScheduleData, so both labels share its formatting.
		ScheduleData sd = new ScheduleData();
		sd.setOffSeconds(turnOffSeconds);
		sd.setOnSeconds(turnOnSeconds);
		sunriseTimeView.setText(sd.timeToString(false, false));
		sunsetTimeView.setText(sd.timeToString(true, false));
	}
}
