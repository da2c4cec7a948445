/*
 * Lists the accessories attached to a device, except device_type 17 and 18, each with a switch
 * that sets whether it triggers the given accessory. initData sends two separate requests: one for
 * the accessory list, filtered into accessItems, and one for the accessory's settings, parsed into
 * triggerStates. Each ends with notifyDataSetChanged, so rows are drawn from whatever has arrived
 * so far. Types 11, 12 and 13 are shown on and locked; toggling any other row calls
 * setTriggerOnAccess and, on success, records the status in the item and in triggerStates.
 */
package com.cydedex.ui.devset.buzzer2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriggerDevicesFragment extends BaseFragment2 {
	private DeviceItem deviceItem;
	private TriggerDevicesAdapter adapter;
	private   ListView listView;
	private   TextView tipsView;
	private View noTriggerView;
	/**
	 * Its physical_id selects the settings that are read, and it is passed along with each listed
	 * item to setTriggerOnAccess.
	 */
	AccessItem accessItem;
	/**
	 * Maps a listed item's physical_id to its untrigger value; an item with no entry shows its
	 * switch off.
	 */
	HashMap<String, Integer> triggerStates;
	private List<AccessItem> accessItems = null;
	private Dialog loadingDialog = null;

	private void dismissLoadingDialog() {
		if ((loadingDialog != null) && (loadingDialog.isShowing()))
			loadingDialog.dismiss();
	}

	@Override
	protected void onViewReady(Bundle savedInstanceState) {
		setTitle(R.string.sound_light_setting_trigger_dev_title);
	}

	public static TriggerDevicesFragment newInstance(DeviceItem device, AccessItem accessItem) {
		TriggerDevicesFragment fragment = new TriggerDevicesFragment();
		Bundle b = new Bundle();
		b.putSerializable("device_item", device);
		b.putSerializable("access_item", accessItem);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	protected void initViews() {
		 listView = (ListView)findView(R.id.lv_trigger_devices_list);
		 tipsView = (TextView)findView(R.id.tv_trigger_devices_tips);
		 noTriggerView = findView(R.id.container_no_trigger_dev);
		 initData();
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_sound_light_trigger_devices, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = serializeFromArguments("device_item");
		accessItem = serializeFromArguments("access_item");
	}

	/**
	 * Collects trigger_physical_id to untrigger pairs from the data array and skips entries that
	 * lack either key; a JSON error prints the stack trace and returns the pairs read before it.
	 */
	private HashMap<String, Integer> parseTriggerStates(JSONObject response) {
		HashMap<String, Integer> states = new HashMap<>();

		try {
			JSONArray dataArray = response.getJSONArray("data");
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject data = dataArray.getJSONObject(i);
				if (data.has("trigger_physical_id") && data.has("untrigger")) {
					String triggerPhysicalId = data.getString("trigger_physical_id");
					int untrigger = data.getInt("untrigger");
					states.put(triggerPhysicalId, untrigger);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return states;
	}

	/**
	 * The map and the list are created before the requests go out, so callbacks and getView find
	 * them already in place.
	 */
	private void initData() {
		triggerStates = new HashMap<>();
		accessItems = new ArrayList<>();
		adapter = new TriggerDevicesAdapter();
		listView.setAdapter(adapter);
		loadingDialog = DialogHelper.createDefaultLoadingDialog(getActivity());
		DeviceApi.getAccessList(deviceItem, new HttpCallbacks.ListResultCallback<AccessItem>() {
			@Override
			public void onResult(int resultCode, List<AccessItem> items) {
				// A response that arrives after the fragment is no longer active is ignored, so it
				// touches no views.
				if (!isFragmentActive())
					return;

				dismissLoadingDialog();

				if (ResponseUtils.isSuccess(resultCode)) {
					accessItems.clear();
					// Every accessory is listed except those with device_type 17 or 18.
					for (AccessItem item : items) {
						if ((item.device_type != 17)
								&& (item.device_type != 18)) {
							accessItems.add(item);
						}
					}
					adapter.notifyDataSetChanged();
					// An empty result hides both the list and the tips and shows the no-trigger
					// view instead.
					if ((accessItems == null) || (accessItems.size() <= 0)) {
						listView.setVisibility(View.GONE);
						tipsView.setVisibility(View.GONE);
						noTriggerView.setVisibility(View.VISIBLE);
					}
				} else {
					AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
				}
			}
		});
		DeviceApi.getDeviceSettings(accessItem.physical_id, new RequestManager.HttpResultListener() {
			@Override
			public void onHttpResult(int httpStatus, JSONObject response) {
				if (ResponseUtils.isSuccess(httpStatus)) {
					// Replaces the whole map with the server's values, so the switches are redrawn
					// from this response alone.
					triggerStates = parseTriggerStates(response);
					adapter.notifyDataSetChanged();
				} else {
					AppUtils.showShortToast(ResponseUtils.getErrorMessage(httpStatus));
				}
			}
		});
	}
	public class TriggerDevicesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return accessItems != null ? accessItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return accessItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.item_trigger_devices, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_device_icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
				holder.contentView = (TextView) convertView.findViewById(R.id.tv_device_trigger_content);
				holder.switchView = (LoadingSwitch) convertView.findViewById(R.id.item_iv_switch);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final AccessItem item = accessItems.get(position);

			// Sets a local icon chosen by device_type first, then asks ImageLoader to load the
			// model's icon URL into the same view.
			holder.icon.setImageResource(AccessItem.getAccIcon(item.device_type));
			ImageLoader.setViewImage(holder.icon, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(item.device_model)));

			holder.nameView.setText(item.device_name);
			holder.contentView.setText("ID:" + item.physical_id);

			// Only a stored value of 1 shows on; a missing id or any other value shows off, so
			// untrigger 0 and 2 both give off.
			boolean isTriggered = triggerStates.containsKey(item.physical_id) ? (triggerStates.get(item.physical_id) == 1) : false;
			holder.switchView.setSwitchState(isTriggered ? 1 : 0);

			// Overrides the state set just above: types 11 to 13 show on whatever triggerStates
			// holds, and the disabled switch accepts no toggles.
			if (isUnsupportedType(item.device_type)) {
				holder.switchView.setSwitchState(1);
				holder.switchView.setEnabled(false);
			} else {
				holder.switchView.setEnabled(true);
				// A new listener is set on each bind, so it refers to the item now shown in this
				// row.
				holder.switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
					@Override
					public void onCheckedChanged(View view, final int status) {
						holder.switchView.setLoading(true);
						DeviceApi.setTriggerOnAccess(accessItem, item, status, new HttpCallbacks.ResultCallback() {

							@Override
							public void onResult(int resultCode) {
								// Loading is cleared on both outcomes; a failure only shows a
								// toast and leaves the stored state unchanged.
								holder.switchView.setLoading(false);
								if (ResponseUtils.isSuccess(resultCode)) {
									// Updates both the item and the map, so a later bind of this
									// row shows the new status.
									item.buzzer_trigger = status;
									triggerStates.put(item.physical_id, status);
								} else {
									AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
								}
							}
						});
					}
				});
			}
			return convertView;
		}

		// these accessory types are always on and cannot be toggled
		private boolean isUnsupportedType(int deviceType) {
			switch (deviceType) {
				case 11:
				case 12:
				case 13:
					return true;
				default:
					return false;
			}
		}

		class ViewHolder {
			ImageView icon;
			TextView nameView;
			TextView contentView;
			LoadingSwitch switchView;
		}
	}
}
