/*
 * Edits a light schedule and saves it to the server. The caller passes the device and the current
 * on and off seconds as extras, and these seed a LightScheduleFragment; when Save is tapped, its
 * slices are checked and sent as type 16. On success the slices are returned to the caller under
 * "result" with RESULT_OK, while Cancel closes without a result.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ToolbarActivity;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.ScheduleUtils;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.io.Serializable;
import java.util.List;

public class LightScheduleSetActivity extends ToolbarActivity {
	protected DeviceItem deviceItem;
	protected Fragment contentFragment;
	/**
	 * Passed both to the fragment and to the save request, so the editor and the saved data use
	 * the same type.
	 */
	protected int scheduleType = 16;
	private int turnOnSeconds;
	private int turnOffSeconds;

	private void showScheduleFragment() {
		contentFragment =  LightScheduleFragment.newInstance(scheduleType, deviceItem, turnOnSeconds, turnOffSeconds);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.replace(R.id.fragment_content, contentFragment);
		transaction.commit();
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_container_save_cancel);
		setRightText(R.string.save);

		deviceItem = (DeviceItem) getSerializeFromExtra("device_item");

		// Missing extras default to 0.
		turnOnSeconds = getIntFromExtra("turn_on_time", 0);
		turnOffSeconds = getIntFromExtra("turn_off_time", 0);

		// show schedule content fragment
		showScheduleFragment();
		showCustomToolbar();
	}

	@Override
	protected void onLeftClick() {
		finish();
	}

	@Override
	protected void onRightClick() {
		LightScheduleFragment scheduleFragment = (LightScheduleFragment)contentFragment;
		// contentFragment is the LightScheduleFragment created during initialisation. An invalid
		// range blocks the save and shows a hint.
		if (!scheduleFragment.hasValidRange()) {
			AppUtils.showShortToastRes(R.string.tip_device_set_notify_schedule_valid_unequal_tip);
			return;
		}

		saveSchedule(scheduleFragment.getTimeSlices());
	}

	private void saveSchedule(List<List<TimeSliceItem>> slices) {
		final Dialog waitingDialog = DialogHelper.createDefaultLoadingDialog(this);

		// The slices are serialised by day to JSON for the request.
		String schedule = ScheduleUtils.toJsonByDay(slices);

		HttpCallbacks.ResultCallback callback = new HttpCallbacks.ResultCallback() {
			@Override
			public void onResult(int result) {
				waitingDialog.dismiss();
				if (ResponseUtils.isSuccess(result)) {
					Intent intent = new Intent();
					// The cast needs the list's runtime class to implement Serializable. The
					// caller reads the list back with getSerializableExtra.
					intent.putExtra("result", (Serializable) slices);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
				}
			}
		};
		DeviceApi.setSharingUser(deviceItem, null, scheduleType, schedule, callback);
	}
}
