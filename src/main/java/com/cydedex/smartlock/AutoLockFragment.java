/*
 * Shows a hub lock's auto-lock switch and, while auto-lock is on, a row with the lock delay in
 * seconds. onCreate reads the DeviceItem from the fragment arguments, and initViews builds the
 * switch and row from it. Flipping the switch sends the new auto_lock value to the server through
 * setHubDeviceList. On success the local item is updated and event 415 is posted so other pages
 * refresh. Tapping the delay row opens AutoLockSettingFragment inside StandardActivity2, and a 415
 * event received here replaces the device item and refreshes the delay text.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch.OnCheckedChangedListener;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setting page for autolock
 */
public class AutoLockFragment extends BaseFragment2 implements OnClickListener {

	private TextTextItemView autoLockAfterItem;

	private TextTextItemView autoLockSwitch;

	/**
	 * Shared between updateAutoLock and its response callback: created only when a request is
	 * accepted, dismissed and cleared when the reply arrives.
	 */
	Dialog loadingDialog = null;

	/* DeviceItem for this hublock */
	private DeviceItem deviceItem;

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitle("Auto Locking");
	}

	@Override
	protected void initViews() {
		autoLockSwitch = (TextTextItemView) findView(R.id.item_auto_lock);
		autoLockAfterItem = (TextTextItemView) findView(R.id.item_auto_lockafter);
		autoLockAfterItem.setOnClickListener(this);
		// deviceItem comes from the arguments read in onCreate; the switch starts from the stored
		// auto_lock value.
		autoLockSwitch.getLoadingSwitchView().setState(deviceItem.auto_lock);
		// The delay row is shown only for a positive auto_lock; 0 hides it.
		autoLockAfterItem.setVisibility(deviceItem.auto_lock > 0 ? View.VISIBLE
				: View.GONE);
		// A duration of 0 is treated as unset and replaced by 20 in the local item, so the row
		// reads "20 seconds".
		if (deviceItem.lock_duration == 0) {
			deviceItem.lock_duration = 20;
		}
		autoLockAfterItem.setValueText(deviceItem.lock_duration + " seconds");

		autoLockSwitch.getLoadingSwitchView().setOnCheckedChangedListener(
				new OnCheckedChangedListener() {

					@Override
					public void onCheckedChanged(View view,
							final int autoLock) {
						updateAutoLock(autoLock);
					}
				});
	}

	/**
	 * Sends a one-element array such as [{"physical_id":…, "auto_lock":1}] for this device; local
	 * state changes only after the server confirms.
	 */
	private void updateAutoLock(final int autoLock) {
		JSONArray array = new JSONArray();
		JSONObject obj = new JSONObject();
		try {
			obj.put("physical_id", deviceItem.physical_id);
			obj.put("auto_lock", autoLock);
			array.put(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// setHubDeviceList reports whether the request was started; the loading dialog is created
		// only in that case.
		if (DeviceApi.setHubDeviceList(deviceItem, array.toString(),
				new HttpResultListener() {

					@Override
					public void onHttpResult(int requestId, JSONObject response) {
						// Dismissed and cleared on success and failure alike, so the next toggle
						// builds a fresh dialog.
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						loadingDialog = null;
						// On failure the stored auto_lock and the delay row visibility keep their
						// old values.
						if (ResponseUtils.isSuccess(requestId)) {
							autoLockAfterItem.setVisibility(autoLock > 0 ? View.VISIBLE
									: View.GONE);
							deviceItem.auto_lock = autoLock;
							// Tell the other pages that this device changed
							EventMessage eventMessage = new EventMessage();
							// 415 is the device-changed code that onEventReceived also handles.
							eventMessage.what = 415;
							eventMessage.obj = deviceItem;
							PermissionResultPoster.postResult(eventMessage);
						}
					}
				})) {
			if (loadingDialog == null) {
				loadingDialog = DialogHelper.createDefaultLoadingDialog(getContext());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The intent is built for every click but launched only for the delay row.
		Intent i = new Intent(activity, StandardActivity2.class);
		switch (v.getId()) {
		case R.id.item_auto_lockafter:
			i.putExtra("extra_fragment",
					AutoLockSettingFragment.class);
			i.putExtra("device_item", deviceItem);
			activity.startActivity(i);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup containerView) {
		return inflater.inflate(R.layout.fragment_smarklock_setting_autolock,
				containerView, false);
	}

	@Override
	protected boolean isBindEventBusHere() {
		return true;
	}

	@Override
	protected void onEventReceived(EventMessage msg) {
		super.onEventReceived(msg);
		switch (msg.what) {
		case 415:
			// The item carried by the event replaces this page's copy; only the delay text is
			// refreshed, not the switch.
			deviceItem = (DeviceItem) msg.obj;
			autoLockAfterItem.setValueText(deviceItem.lock_duration
					+ " seconds");
			Logger.logInfoWithTag("tester", "------autolock-----" + deviceItem.lock_duration);
			break;

		default:
			break;
		}
	}
}
