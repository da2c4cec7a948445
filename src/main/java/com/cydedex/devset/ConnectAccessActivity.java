/*
 * Lists the access items connected to a device in a non-editing AccessListFragment. The right
 * button opens ConnectEditActivity to change them. The device comes from DeviceManager, or from
 * saved state when that lookup fails, and the fragment is created even if it is still null.
 */
package com.cydedex.devset;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.activity.StandardActivity;
import com.cydedex.data.AccessItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.NetworkUtils;

import java.io.Serializable;
import java.util.List;

public class ConnectAccessActivity extends StandardActivity {

	protected DeviceItem deviceItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The action bar style is set before super.onCreate runs.
		setActbarStyle(16);
		super.onCreate(savedInstanceState);
		setRBtnDrawable(R.drawable.button_nav_right);
		deviceItem = DeviceManager.getDevice(getIntentExtraId());
		if (deviceItem == null && savedInstanceState != null) {
			deviceItem = (DeviceItem) savedInstanceState.getSerializable("savedInstanceState_deviceitem");
		}
		
		setFragment(AccessListFragment.newInstance(deviceItem, false));
		setTitle(R.string.access_connect);
	}
	
	@Override
	protected void onRBtnPressed(View v) {
		AccessListFragment fragment = (AccessListFragment) getCurrentFragment();
		List<AccessItem> list = fragment.getAccessList(false);
		// Only a non-empty list opens the editor, started for a result with request code 1.
		if (!NetworkUtils.isEmpty(list)) {
			Intent intent = new Intent(this, ConnectEditActivity.class);
			intent.putExtra("device_item", deviceItem);
			intent.putExtra("access_list", (Serializable) list);
			startActivityForResult(intent, 1);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("savedInstanceState_deviceitem", deviceItem);
	}
}
