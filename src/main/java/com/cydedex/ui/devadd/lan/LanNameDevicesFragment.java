/*
 * Lets the user name each device found by the LAN search, optionally enter a device password, and
 * submit all names in one batch request. The device list arrives as a parcelable argument, and
 * each device is wrapped in a DeviceNameItem whose name its row's EditText updates through a
 * per-item text watcher. loadData fetches time zones and keeps the one matching the phone's
 * default, which is sent with every device. On success the devices are added to the activity's
 * excluded set, and the flow goes to the kit-type screen if either kit bit is set, otherwise to
 * the finish screen.
 */
package com.cydedex.ui.devadd.lan;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.session.TimeZoneCache;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;
import com.cydedex.ui.devadd.kit.KitTypeFragment;
import com.cydedex.ui.devadd.qrcode.FinishFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanNameDevicesFragment extends AddDeviceBaseFragment implements View.OnClickListener {

	/**
	 * Pairs a found device with the name typed for it; name stays null until its watcher sees a
	 * text change.
	 */
	public static class DeviceNameItem {
		public AddDevInfo info;
		public String name = null;
		public DeviceNameItem(AddDevInfo addInfo) {
			info = addInfo;
		}
	}

	private class NameAdapter extends LayoutListAdapter<DeviceNameItem> {
		public NameAdapter(Context context, List<DeviceNameItem> items) {
			super(context, items, R.layout.devadd_item_name_lan_ipc);
		}

		/**
		 * DeviceNameItem does not override equals or hashCode, so watchers are cached by object
		 * identity, one per item.
		 */
		final HashMap<DeviceNameItem, NameTextWatcher> watchers = new HashMap<DeviceNameItem, NameTextWatcher>();

		/**
		 * Returns null for a null item; otherwise returns the cached watcher, or creates and
		 * stores one.
		 */
		private NameTextWatcher getWatcher(DeviceNameItem item) {
			NameTextWatcher tw = null;
			if(item != null) {
				if(watchers.containsKey(item)) {
					tw = watchers.get(item);
				} else {
					tw = new NameTextWatcher(item);
					watchers.put(item, tw);
				}
			}
			return tw;
		}

		private void bindIcon(SimpleDraweeView iconView, AddDevInfo addInfo) {
			// A built-in icon for NVR, DVR or other devices is set before the remote image is
			// requested; the device's own picture URL is used when present, else
			// addInfo.iconUrl().
			if(addInfo.isNvr()) {
				iconView.setActualImageResource(R.drawable.dev_icon_nvr);
			} else if(addInfo.isDvr()) {
				iconView.setActualImageResource(R.drawable.dev_icon_dvr);
			} else {
				iconView.setActualImageResource(R.drawable.dev_icon_ipc);
			}
			String devPicUrl = addInfo.devPicUrl;
			if(devPicUrl != null) {
				ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(devPicUrl), iconView);
			} else {
				ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(addInfo.iconUrl()), iconView);
			}
		}

		@Override
		public void bindView(ViewHolder holder, DeviceNameItem item, DeviceNameItem next) {
			// Binding is skipped when item and next are the same object.
			if (item != next) {
				SimpleDraweeView iconView = (SimpleDraweeView)holder.findView(R.id.iv_dev_icon);
				EditText nameEditText = (EditText)holder.findView(R.id.edit_name);
				bindIcon(iconView, item.info);
				nameEditText.setHint(getString(R.string.txt_adddev_devid_prefix, item.info.device_id));
				NameTextWatcher twNext = getWatcher(item);
				// A reused EditText may still carry another item's watcher in its tag. Removing
				// that watcher before setText keeps setText from writing this name into the other
				// item. Adding the new watcher only after setText stops it from re-storing the
				// name it already holds.
				NameTextWatcher twOld = (NameTextWatcher)nameEditText.getTag();
				if(twOld != null)
					nameEditText.removeTextChangedListener(twOld);
				nameEditText.setTag(twNext);
				nameEditText.setText(item.name);
				nameEditText.addTextChangedListener(twNext);
			}
		}
	}


	public static LanNameDevicesFragment newInstance(StatusInfo info,ArrayList<AddDevInfo> addDevs) {
		LanNameDevicesFragment fragment = new LanNameDevicesFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", info);
		args.putParcelableArrayList("extra_add_info_list", addDevs);
		fragment.setArguments(args);
		return fragment;
	}

	private ArrayList<AddDevInfo> addInfoList = null;

	private View nextButton;
	private ScrollableListView deviceList;
	private EditText passwordInput;

	private TimeZoneItem timeZone = null;

	private NameAdapter adapter;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup mediaControlLayout) {
		return inflater.inflate(R.layout.devadd_lan_name_devices, null);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
		// The callback can arrive after the fragment is gone, hence the isAlive check. If loading
		// fails, timeZone stays null and an empty time_zone string is sent.
		TimeZoneCache.loadTimeZones(new TimeZoneCache.TimeZoneListCallback() {
			@Override
			public void onResult(int resultCode, List<TimeZoneItem> items) {
				if(!isAlive())
					return;
				if(ResponseUtils.isSuccess(resultCode) && items != null) {
					timeZone = TimeZoneCache.findTimeZoneItem(items, TimeZone.getDefault());
				}
			}
		});
	}

	@Override
	protected void initViews() {
		setTitleRes(R.string.txt_home_add_device);
		deviceList = (ScrollableListView)findView(R.id.lv_device_list);
		passwordInput = (EditText)findView(R.id.edit_device_password);
		nextButton = findView(R.id.tv_next);
		nextButton.setOnClickListener(this);
		List<DeviceNameItem> items = new ArrayList<DeviceNameItem>();
		// With an empty argument list the adapter starts empty, and allNamesFilled then returns
		// true.
		if(!SystemUtils.isListEmpty(addInfoList)) {
			for(AddDevInfo addInfo : addInfoList) {
				DeviceNameItem item = new DeviceNameItem(addInfo);
				items.add(item);
			}
		}
		adapter = new NameAdapter(context, items);
		deviceList.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tv_next) {
			onNextClicked();
		}
	}

	private void onNextClicked() {
		// Every row needs a non-empty trimmed name; a name of only spaces is trimmed to empty by
		// the watcher and blocks the submit with a toast.
		if(!allNamesFilled()) {
			AppUtils.showShortToastRes(R.string.txt_adddev_device_name_empty);
			return;
		}
		submitDeviceNames();
	}

	private void submitDeviceNames() {
		String json = buildDeviceJson();
		DeviceManager dm = DeviceManager.getInstance();
		// With no DeviceManager instance nothing is sent and no dialog is shown.
		if(dm != null) {
			final Dialog dialog = DialogHelper.createDefaultLoadingDialog(context);
			dm.batchQueryDevices(true, json, new DeviceManager.DeviceBatchCallback() {
				@Override
				public void onBatchResult(int resultCode, List<DeviceManager.DeviceResult> list, JSONObject jsonObject) {
					if(!isAlive()) return;
					dialog.dismiss();
					// On failure the error message for resultCode is shown and the user stays on
					// this screen and can tap Next again.
					if(ResponseUtils.isSuccess(resultCode)) {
						goToNext();
					} else {
						AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
					}
				}
			});
		}
	}

	private boolean allNamesFilled() {
		for(DeviceNameItem nameItem: adapter.getItems()) {
			if(TextUtils.isEmpty(nameItem.name)) {
				return false;
			}
		}
		return true;
	}

	private String buildDeviceJson() {
		JSONArray deviceArray = new JSONArray();
		// The password value is computed once and shared by every device entry.
		String local_pwd = getLocalPassword();
		try {
			for(DeviceNameItem nameItem : adapter.getItems()) {
				// onNextClicked has already checked every name before this runs.
				if(TextUtils.isEmpty(nameItem.name)) {
					return null;
				}
				JSONObject deviceObject = new JSONObject();
				// Each device becomes an object with physical_id, device_name, time_zone and
				// local_pwd, plus device_mac only when the MAC is non-empty. An exception stops
				// adding entries, but the array built so far is still returned.
				deviceObject.put("physical_id", nameItem.info.device_id);
				deviceObject.put("device_name", nameItem.name);
				deviceObject.put("time_zone", getTimeZoneName());
				deviceObject.put("local_pwd", local_pwd);
				if(!TextUtils.isEmpty(nameItem.info.device_mac))
					deviceObject.put("device_mac", nameItem.info.device_mac);
				deviceArray.put(deviceObject);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return deviceArray.toString();
	}

	private String getTimeZoneName() {
		return timeZone == null ? "" : timeZone.getTimezone();
	}

	private String getLocalPassword() {
		// An empty field falls back to the password LoginManager returns; otherwise the typed text
		// is passed through CryptoUtil.md5 before sending.
		String pwd = passwordInput.getText().toString();
		if(TextUtils.isEmpty(pwd))
			return LoginManager.getPassword();
		else
			return CryptoUtil.md5(pwd);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before the view is built, so addInfoList is already set when initViews
		// creates the rows from it.
		addInfoList = parcelableArrayListFromArguments("extra_add_info_list");
	}

	private void saveAddInfo() {
		((AddDeviceActivity)getActivity()).addExcludedDevices(addInfoList);
	}

	private void goToNext() {
		saveAddInfo();
		// Either kit bit leads back to the kit-type screen, where the user can add the other path
		// or press Done; with kit_type_bit 0 the flow ends at FinishFragment.
		if( (statusInfo.kit_type_bit & 1) != 0 ||
			(statusInfo.kit_type_bit & 2) != 0) {
			navigateTo(KitTypeFragment.newInstance(statusInfo),true);
		} else {
			navigateTo(FinishFragment.newInstance(statusInfo),true);
		}
	}

	static class NameTextWatcher implements TextWatcher {
		private DeviceNameItem item = null;
		public NameTextWatcher(DeviceNameItem item) {
			this.item = item;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void afterTextChanged(Editable s) {
			String name = s.toString();
			// The trimmed text is stored, so "  Cam  " becomes "Cam" while the field itself keeps
			// the spaces.
			item.name = name.trim();
		}
	}

}
