/*
 * Shows the emergency switch for one accessory and changes its controller_event on the hub. A tap
 * asks for the opposite of the switch's current state. toggleEmergency looks up the hub by
 * deviceId with a ControllerEventUpdater, which posts the JSON from buildControlRequest.
 * ControllerEventResultListener flips the switch and stores the new value in accessItem only after
 * the server reports success.
 */
package com.cydedex.ui.devset.accessory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *自定义按钮
 */
public class CustomButtonFragment extends BaseFragment2 implements View.OnClickListener{

	private TextTextItemView  emergencyView  ;
	private String deviceId;
	AccessItem accessItem;
	
	public static CustomButtonFragment newInstance(String deviceId,AccessItem accessItem) {
		CustomButtonFragment fragment = new CustomButtonFragment();
		
		Bundle bundle = new Bundle();
		bundle.putString("extra_device_id", deviceId);
		bundle.putSerializable("extra_accessory_item",accessItem);
		fragment.setArguments(bundle);
		
		return fragment;
	}

	private void toggleEmergency() {
		// A checked switch requests 0 and an unchecked one requests 1. The switch itself stays as
		// it is until success arrives.
		int controllerEvent =   emergencyView.getCheckStatus() ?0:1;
		DeviceManager manager = DeviceManager.getInstance();
		// Without a DeviceManager instance, the tap does nothing.
		if(manager != null)
		{
			manager.getDeviceAsync(deviceId, new ControllerEventUpdater(this,controllerEvent));
		}
	}

	/**
	 * Produces a one-entry array such as [{"physical_id":"<id>","controller_event":1}].
	 */
	final String buildControlRequest(AccessItem accessItem,int controllerEvent) {
		JSONObject  jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonObject.put("physical_id", accessItem.physical_id);
			jsonObject.put("controller_event", controllerEvent);
			jsonArray.put(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonEvent = jsonArray.toString();
		return jsonEvent;	
	}
	
	final void toggleSelect() {
		if (emergencyView.getCheckStatus()) {
			emergencyView.setSelect(false);
		}else {
			emergencyView.setSelect(true);
		}
	}
	
	@Override
	protected void setupViews(Bundle savedInstanceState) {
		
	}
	
	@Override
	protected void bindViews() {
		setTitle(R.string.custom_button_title);
		emergencyView =(TextTextItemView) findViewById(R.id.ittv_itemview_emergency);
		// Relies on onCreate having set accessItem. The switch starts selected only when
		// controller_event is 1.
		emergencyView.setSelect(accessItem.controller_event == 1);
		emergencyView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ittv_itemview_emergency:
			toggleEmergency();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// deviceId is the hub's id, not the accessory's. The keys match those written in
		// newInstance.
		deviceId = stringFromArguments("extra_device_id");
		accessItem = (AccessItem)serializeFromArguments("extra_accessory_item");
	}

	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_remote_custom_button, null);
	}

}
