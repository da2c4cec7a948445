/*
 * Lets the user pick a buzz duration from 10 to 120 in steps of 10 with a NumberPicker, and saves
 * it from the toolbar's right button. The value goes to DeviceApi.setHubSubDevices as a
 * one-element JSON array. On success it posts EventMessage 10 carrying the chosen String and pops
 * back; BuzzerAlarmFragment then updates its label and accessItem.buzzer_last. On failure it shows
 * a toast and stays on this screen.
 */
package com.cydedex.ui.devset.buzzer2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuzzerTimeFragment extends ToolbarFragment {

	/**
	 * Filled in initViews so that index i holds (i + 1) * 10: index 0 is "10" and index 11 is
	 * "120". Picker positions index this array directly.
	 */
	private String[] timeOptions = new String[12];
	private DeviceItem deviceItem;
	private AccessItem accessItem;
	private NumberPicker picker;
	private TextTextItemView lastForView;

	public static BuzzerTimeFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
		BuzzerTimeFragment buzzerTimeFragment = new BuzzerTimeFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		bundle.putSerializable("access_item", accessItem);
		buzzerTimeFragment.setArguments(bundle);
		return buzzerTimeFragment;
	}

	@Override
	protected void onLeftClick() {

		popFragment();
	}

	@Override
	protected void onRightClick() {

		// The picker value is an index, so it is mapped back to its label; for example, value 2
		// saves "30".
		saveBuzzerTime(timeOptions[picker.getValue()]);
	}

	private void saveBuzzerTime(final String time) {

		DeviceApi.setHubSubDevices(deviceItem, buildTimeJson(accessItem, time), new HttpCallbacks.ResultCallback() {

				@Override
				public void onResult(int result) {

					if(ResponseUtils.isSuccess(result)){

						// time is posted as a String, which BuzzerAlarmFragment's case 10 casts
						// and parses.
						PermissionResultPoster.postResult(new EventMessage(10, time));
						popFragment();
					}else{

						AppUtils.showShortToastRes(R.string.errcode_100100107);
					}
				}
			});
	}

	/**
	 * For time "30" this yields an array holding one object with the item's physical_id and
	 * buzzer_last 30 as a number. If a put throws JSONException, the error is only printed and the
	 * array may be sent empty.
	 */
	private String buildTimeJson(final AccessItem accessItem, final String time){
	
		JSONArray timeSetJson = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("physical_id", accessItem.physical_id);
			jsonObject.put("buzzer_last", Integer.valueOf(time));
			timeSetJson.put(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.logInfoWithTag("buzzer_time","timeSetJson = " + timeSetJson.toString());
		return timeSetJson.toString();
	}

	@Override
	protected void initViews() {

		setTitle(R.string.alarm_settings);
		for(int i=0;i<timeOptions.length;i++){
			timeOptions[i]=String.valueOf((i + 1) * 10);
		}

		picker = (NumberPicker)findView(R.id.number_picker);
		lastForView = (TextTextItemView)findView(R.id.ittv_buzzing_last_for);

		picker.setDisplayedValues(timeOptions);
		// Blocking descendant focus keeps the picker's inner text field from taking focus, so
		// values are chosen by scrolling only.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);  
		picker.setMinValue(0);
		// With min 0 and max 11, the range matches the 12 displayed labels one to one.
		picker.setMaxValue(timeOptions.length - 1);
		// Inverse of the label formula: buzzer_last 30 gives index 2. Values between steps round
		// down, so 35 also gives 2.
		picker.setValue((accessItem.buzzer_last/10)-1);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					
					// picker.getValue() equals newVal here, so the label follows the scroll before
					// anything is saved.
					lastForView.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, timeOptions[picker.getValue()]));					
				}
			});

		// Shows the stored value as it is, before any scroll.
		lastForView.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, String.valueOf(accessItem.buzzer_last)));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem)serializeFromArguments("device_item");
		accessItem = (AccessItem)serializeFromArguments("access_item");
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {

		return inflater.inflate(R.layout.fragment_sound_light_time, null);
	}

}
