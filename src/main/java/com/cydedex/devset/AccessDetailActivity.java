/*
 * Shows the detail of one access item that belongs to a device, under a custom action bar with
 * back, item and right buttons. onCreate resolves the device through DeviceManager and the access
 * item from the intent, falling back to saved state for each, then hosts an AccessDetailFragment
 * built from both. onSaveInstanceState writes the same two keys back. The item button opens
 * StandardActivity around AccessItemFragment, and the right button opens AlarmEditActivity with
 * the fragment's current alarm list.
 */
package com.cydedex.devset;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.activity.ActbarActivity;
import com.cydedex.activity.AlarmEditActivity;
import com.cydedex.activity.StandardActivity;
import com.cydedex.data.AccessItem;
import com.cydedex.data.AccessParams;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.fragment.AccessDetailFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.NetworkUtils;

import java.io.Serializable;
import java.util.List;

public class AccessDetailActivity extends ActbarActivity implements OnClickListener {
	private TextView titleView;
	private View leftButton, itemView, rightButton;
	private AccessItem accessItem = null;
	private DeviceItem deviceItem = null;
	private AccessDetailFragment contentFragment;

	/**
	 * Wraps device and item in one AccessParams for the fragment; replace() swaps out any fragment
	 * already in the container.
	 */
	private void showFragment() {
		AccessParams params = new AccessParams(deviceItem);
		params.accessItem = accessItem;
		contentFragment = AccessDetailFragment.newInstance(params);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, contentFragment).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_back_btn:
			onBackBtnPressed(v);
			break;

		case R.id.nav_item_btn:
			// Nothing opens while accessItem is null. The extras carry the device's physicalId and
			// the item itself.
			if (accessItem != null) {
				Intent intent = new Intent(this, StandardActivity.class);
				intent.putExtra("extra_fragment", AccessItemFragment.class);
				intent.putExtra("device_id", deviceItem.physicalId);
				intent.putExtra("access_item", accessItem);
				startActivity(intent);
			}
			break;
		case R.id.nav_right_btn:
			if (contentFragment != null) {
				List<AlarmItem> list = contentFragment.getAlarmList();
				// The editor opens only with alarms to edit; when NetworkUtils.isEmpty reports the
				// list as empty, the click does nothing.
				if (!NetworkUtils.isEmpty(list)) {
					Intent intent = new Intent(this, AlarmEditActivity.class);
					// The cast lets the list go in as a Serializable extra. It holds only if the
					// fragment's list implementation is Serializable.
					intent.putExtra("alarm_list", (Serializable) list);
					intent.putExtra("device_id", deviceItem.physicalId);
					startActivity(intent);
				}
			}
			break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_water);
		// The DeviceManager lookup comes first. The copy saved under
		// "savedInstanceState_deviceitem" is used only when that lookup returns null.
		deviceItem = DeviceManager.getDevice(getIntentExtraId());
		if (deviceItem == null && savedInstanceState != null) {
			deviceItem = (DeviceItem) savedInstanceState.getSerializable("savedInstanceState_deviceitem");
		}
		Intent intent = getIntent();
		// The intent's item is read only once a device was found. Without a device the activity
		// finishes below in any case.
		if (deviceItem != null && intent.hasExtra("access_item")) {
			accessItem = (AccessItem) intent.getSerializableExtra("access_item");
		}
		if (accessItem == null && savedInstanceState != null) {
			accessItem = (AccessItem) savedInstanceState.getSerializable("access_item");
		}
		// Both objects are required; if either is missing the activity closes without adding a
		// fragment.
		if (deviceItem == null || accessItem == null) {
			finish();
		} else {
			setTitle(R.string.connect_detail);
			showFragment();
		}
	}

	@Override
	protected View onCreateActionBar(LayoutInflater inflater, ViewGroup container) {
		View actionbar = inflater.inflate(R.layout.actionbar_settings, container, false);
		actionbar.setBackgroundColor(getResources().getColor(R.color.color_main_white));
		leftButton = actionbar.findViewById(R.id.nav_back_btn);
		itemView = actionbar.findViewById(R.id.nav_item_btn);
		rightButton = actionbar.findViewById(R.id.nav_right_btn);
		titleView = (TextView) actionbar.findViewById(R.id.nav_title);

		leftButton.setOnClickListener(this);
		itemView.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		leftButton.setBackgroundResource(R.drawable.button_nav_back);
		rightButton.setBackgroundResource(R.drawable.button_nav_right);
		return actionbar;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("savedInstanceState_deviceitem", deviceItem);
		outState.putSerializable("access_item", accessItem);
	}

	/**
	 * These overrides send title and right-button changes to views found in onCreateActionBar, so
	 * they rely on that method having run first.
	 */
	@Override
	public void setRBtnDrawable(int resId) {
		rightButton.setBackgroundResource(resId);
	}

	@Override
	public void setRBtnEnabled(boolean enabled) {
		rightButton.setEnabled(enabled);
	}

	@Override
	public void setRBtnVisibility(int visibility) {
		rightButton.setVisibility(visibility);
	}

	@Override
	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}
}
