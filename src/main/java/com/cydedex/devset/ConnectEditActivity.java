/*
 * Edits which access items are connected to a device and saves the selection through ChartApi. The
 * device and the starting list arrive as extras, and the list goes into an editing
 * AccessListFragment. On confirm, the fragment's list is turned into JSON and passed to
 * saveAccess, with a loading dialog and a SaveCallback.
 */
package com.cydedex.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.cydedex.R;
import com.cydedex.activity.SaveCancelActivity;
import com.cydedex.data.AccessItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.request.ChartApi;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.NetworkUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectEditActivity extends SaveCancelActivity {
	protected AccessListFragment fragment;
	private DeviceItem deviceItem;
	
	private void showAccessFragment(List<AccessItem> list) {
		fragment = AccessListFragment.newInstance(deviceItem, true);
		fragment.setAccessList(list);
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.replace(R.id.fragment_container, fragment);
		trans.commit();
	}
	
	/**
	 * Builds one object per item holding only its physicalId; for example, two items give
	 * [{"physical_id":a},{"physical_id":b}]. A failure inside the loop ends it, and the array
	 * built up to that point is still returned.
	 */
	private static String accessListToJson(List<AccessItem> list) {
		JSONArray array = new JSONArray();
		try {
			for (AccessItem item : list) {
				JSONObject obj = new JSONObject();
				obj.put("physical_id", item.physicalId);
				array.put(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array.toString();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_water);
		setTitle(R.string.access_connect);
		setRightButtonText(R.string.confirm);
		deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
		Intent intent = getIntent();
		// Unchecked cast: the "access_list" extra is expected to be a List of AccessItem.
		List<AccessItem> list = (List<AccessItem>) intent.getSerializableExtra("access_list");
		showAccessFragment(list);
	}
	@Override
	protected void onRBtnPressed(View v) {
		List<AccessItem> list = fragment.getAccessList(true);
		// An empty selection saves nothing and just closes the screen.
		if (!NetworkUtils.isEmpty(list)) {
			Dialog dialog = DialogUtils.showLoading(this);
			ChartApi.saveAccess(deviceItem, accessListToJson(list), new SaveCallback(this, dialog));
		} else {
			finish();
		}
	}
}
