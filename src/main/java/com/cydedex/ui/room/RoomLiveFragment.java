/*
 * Shows the live or playback list for all devices, or for the ids passed in the launching intent.
 * initViews reads the intent, creates the adapter through an empty updateDeviceList and subscribes
 * to DeviceManager. Each result is filtered by the playback rules when in playback mode, then
 * passed through filterDevices, which also records the online devices, and handed to
 * RoomDeviceAdapter. While resumed, a 30000 ms timer sends the online devices as JSON to
 * ImageCache for snapshots and redraws the list when they change. A tap demands a forced upgrade,
 * opens device settings or starts CameraPlayLauncher, loading the hub first for type 31 channels.
 */
package com.cydedex.ui.room;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.data.ImageItem;
import com.cydedex.data.base.SerializableItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.ImageCache;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.DeviceSettingNvrFragment;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.shared.SharedDeviceSettingFragment;
import com.cydedex.ui.media.playback.CameraPlayLauncher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomLiveFragment extends BaseFragment2 {

	/**
	 * Runs refreshTask. Its timer is added in onResume, removed in onPause and cleared in
	 * onDestroyView.
	 */
	private final CountdownTimer scheduler = new CountdownTimer();

	private View rootView;
	
	private View emptyView;
	
	private View contentView;

	/**
	 * 全部设备
	 */
	private boolean allDevices;

	private ListView deviceListView;

	private RoomDeviceAdapter adapter;

	private DeviceManager deviceManager;

	private ImageCache imageManager;

	/**
	 * Null makes subscribeDevices query every device, which also happens when all_device is false
	 * but no id list was passed.
	 */
	private ArrayList<String> selectedIds;
	
	/**
	 * Rebuilt by filterDevices from the online non-group devices; it is the source of the snapshot
	 * request JSON.
	 */
	private final List<OnlineDevice> onlineDevices =  new ArrayList<OnlineDevice>();
	
	/**
	 * Cache for buildOnlineDevicesJson. filterDevices sets it to null so the JSON is rebuilt from
	 * the new list.
	 */
	private String onlineDevicesJson = null;
	
	private ProgressBar loadingProgress;

	/**
	 * 设备回放模式标记
	 */
	private boolean playBackMode = false;

	/** 是否显示设置菜单 */
	private boolean showSettingMenu = false;

	/** 需要设置的Hub设备 */
	private DeviceItem hubDevice = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The item exists only when the intent asked for it and carried a hub device;
		// onOptionsItemSelected checks the same condition.
		if (showSettingMenu && hubDevice != null) {
			// 注册设置菜单
			menu.add(0, Menu.FIRST + 4, 0, getString(R.string.txt_title_device_setting_general))
					.setIcon(R.drawable.menu_icon_setting)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_room_device_live_list, null);
		return rootView;
	}

	@Override
	protected void onAfterCreate(Bundle savedInstanceState) {

	}

	@Override
	protected void initViews() {
		// Without these extras the fragment runs in live mode over all devices.
		playBackMode = booleanFromArguments("is_play_back", false);
		if (playBackMode)
			setTitleRes(R.string.room_item_play_back);
		else
			setTitleRes(R.string.txt_home_function_mode_live);

		Intent ii = activity.getIntent();
		showSettingMenu = ii.getBooleanExtra("extra_show_setting", false);
		hubDevice = (DeviceItem) ii.getSerializableExtra("extra_hub_device");
		// allDevices is also passed to the adapter as hideHubChildren, so hub children are hidden
		// only in the all-devices view.
		allDevices = ii.getBooleanExtra("all_device", true);
		if (!allDevices) {
			selectedIds = ii.getStringArrayListExtra("extra_id_list");
			String title = ii.getStringExtra("extra_title");
			setTitle(title);
		}
		deviceManager = DeviceManager.getInstance();
		imageManager = ImageCache.getInstance();
		emptyView = rootView.findViewById(R.id.rl_device_empty);
		contentView = rootView.findViewById(R.id.ll_device_content);
		deviceListView = (ListView) rootView.findViewById(R.id.device_list);
		loadingProgress = (ProgressBar) rootView.findViewById(R.id.progress_loading_device);
		// Called with null before subscribing, so the adapter is already attached when the first
		// result arrives; deviceListCallback reads adapter.getItems().
		updateDeviceList(null);
		subscribeDevices();
	}

	DeviceManager.DeviceItemsCallback deviceListCallback = new DeviceManager.DeviceItemsCallback() {
		@Override
		public void onResult(List<DeviceItem> items) {
			// Results that arrive after onDestroyView has nulled the list are ignored.
			if (deviceListView == null)
				return;

			if (playBackMode) {
				List<DeviceItem> list = new ArrayList<DeviceItem>();
				if (!SystemUtils.isListEmpty(items)) {
					for (DeviceItem item : items) {
						// Playback keeps devices with support_cvr 1 or type 1 or 2, plus those
						// with extend 17 valid unless their type is 3 or 8.
						if (item.support_cvr == 1 || item.type() == 1 || item.type() == 2) {
							list.add(item);
						} else if (item.isExtendValid(17, false) && (item.type() != 3 && item.type() != 8)) {
							list.add(item);
						}
					}
				}
				updateDeviceList(list);
				// The spinner replaces the list while the result is empty. The empty view appears
				// only when the result is empty and the adapter, already updated, holds nothing
				// either.
				showLoading(SystemUtils.isListEmpty(list));
				showEmptyView(SystemUtils.isListEmpty(list) && SystemUtils.isListEmpty(adapter.getItems()));
			} else {
				if (items != null)
					Logger.logInfo("size = " + items.size());
				updateDeviceList(items);
				showLoading(SystemUtils.isListEmpty(items));
				showEmptyView(SystemUtils.isListEmpty(items) && SystemUtils.isListEmpty(adapter.getItems()));
			}
		}
	};
	
	protected void showEmptyView(boolean show) {
		Logger.logInfo("show = " + show);
		if (show) {
			emptyView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		}else {
			emptyView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Switches only on a change. The list's own visibility records whether the spinner is showing,
	 * so repeating the same value does nothing.
	 */
	protected void showLoading(boolean show) {
		if (deviceListView != null) {
			if (show && deviceListView.getVisibility() == View.VISIBLE) {
				loadingProgress.setVisibility(View.VISIBLE);
				deviceListView.setVisibility(View.GONE);
			} else if (!show && deviceListView.getVisibility() != View.VISIBLE) {
				loadingProgress.setVisibility(View.GONE);
				deviceListView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Keeps groups and devices whose function capacity 0 is valid. It then rebuilds onlineDevices
	 * from the online non-group survivors and hands each group the whole filtered list through
	 * fillDevices. That second pass runs only after the first one finishes, so every group
	 * receives the complete list. A null list returns empty and leaves onlineDevices untouched.
	 */
	private List<DeviceItem> filterDevices(List<DeviceItem> items) {
		List<DeviceItem> result = new ArrayList<DeviceItem>();
		if (items != null) {
			for (int i = 0; i < items.size(); ++i) {
				DeviceItem item = items.get(i);
				if (item.isFuncCapacityValid(0) || item.isGroup()) {
					result.add(item);
				}
			}

			onlineDevicesJson = null;
			onlineDevices.clear();
			List<DeviceItem> groups = null;
			for (DeviceItem item : result) {
				if (item.isOnline() && !item.isGroup()) {
					onlineDevices.add(new OnlineDevice(item));
				}
				if (item.isGroup()) {
					if (groups == null)
						groups = new ArrayList<DeviceItem>();
					groups.add(item);
				}
			}
			if (groups != null) {
				for (DeviceItem item : groups) {
					item.fillDevices(result);
				}
			}
		}
		return result;
	}

	/**
	 * Called from both initViews and onResume, so each resume subscribes again with the same
	 * callback.
	 */
	private void subscribeDevices() {
		DeviceManager dm = DeviceManager.getInstance();
		if (selectedIds == null) {
			dm.queryAllDevices(deviceListCallback);
		} else {
			dm.selectByPhysicalIds(selectedIds, deviceListCallback);
		}
	}

	/**
	 * The adapter is created and attached on the first call. Null input becomes an empty list, so
	 * filterDevices still clears onlineDevices and the cached JSON.
	 */
	private void updateDeviceList(List<DeviceItem> items) {
		if (adapter == null) {
			adapter = new RoomDeviceAdapter(activity, allDevices);
			adapter.setOnItemClickListener(itemClickListener);
			deviceListView.setAdapter(adapter);
		}
		List<DeviceItem> list = new ArrayList<DeviceItem>();
		if (!SystemUtils.isListEmpty(items)) {
			for (DeviceItem item : items) {
				list.add(item);
			}
		}
		adapter.setItems(filterDevices(list));
		adapter.notifyDataSetChanged();
	}

	private String buildOnlineDevicesJson() {
		// Builds the JSON once per device list. For example, two online devices give an array of
		// two objects, each with physical_id and dev_type. It returns null when no device is
		// online or when building threw, and in the latter case the next call tries again.
		if (onlineDevicesJson == null && onlineDevices.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			try {
				for (OnlineDevice item : onlineDevices) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("physical_id", item.physical_id);
					jsonObj.put("dev_type", item.type());
					jsonArray.put(jsonObj);
				}
				onlineDevicesJson = jsonArray.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return onlineDevicesJson;
	}

	final ImageCache.ImageListCallback imageListCallback = new ImageCache.ImageListCallback() {
		@Override
		public void onImageList(int rc, boolean changed, List<ImageItem> items) {
			// Drops results that arrive once the fragment is no longer active; the list is redrawn
			// only on success with changed images.
			if (!isFragmentActive())
				return;

			if (ResponseUtils.isSuccess(rc) && changed) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	private void loadSnapshots() {
		String json = buildOnlineDevicesJson();
		// No request is made while no device is online.
		if (!TextUtils.isEmpty(json)) {
			imageManager.fetchImageList(json, imageListCallback);
		}
	}
	
	@Override
	public void onDestroyView() {
		// Nulling the list and adapter makes later device results return early, and it lets
		// updateDeviceList create a fresh adapter for a new view.
		scheduler.clearTimers();
		deviceListView = null;
		adapter = null;
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (showSettingMenu && hubDevice != null) {
			switch (item.getItemId()) {
			// channelCount is passed as the channel, so a hub with channels opens NVR settings and
			// one without opens general settings.
			case Menu.FIRST + 4: // 设备设置菜单设置
				startDeviceActivity(hubDevice, hubDevice.channelCount());
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public final RoomDeviceAdapter.ItemClickListener itemClickListener = new RoomDeviceAdapter.ItemClickListener() {
		@Override
		public void onItemClick(View view, final DeviceItem device, int channel) {
			// Taps are rejected without a network before any device handling.
			if (!SystemUtils.isNetworkAvailable(activity)) {
				AppUtils.showCenteredToastRes(R.string.tip_network_unavailable);
				return;
			}

			if (device.type() != 31) {
				// A forced upgrade blocks playback only for online devices that can upgrade;
				// offline ones go straight to the player.
				if (device.isOnline() && device.canUpgrade() && device.isForceUpgrade()) {
					showForceUpgradeDialog(device);
				}
				else {
					// Mode 0 is live. In playback mode, devices with support_cvr 1 use mode 2 and
					// the others use mode 1.
					int mode = 0;
					if (playBackMode)
						mode = device.support_cvr == 1 ? 2 : 1;

					// A type 30 device with no channels opens its general settings instead of the
					// player.
					if(device.type() == 30 && device.channelCount() < 1) {
						openDevice(device);
						return;
					}

					CameraPlayLauncher.playCamera(activity, device, channel, mode, 0L);
				}

			} else {
				// the hub's own item is loaded and takes this channel's name and battery level
				deviceManager.getDeviceAsync(device.hub_id, new DeviceManager.DeviceItemCallback() {
					@Override
					public void onDeviceLoaded(DeviceItem item) {
						// A null hub result drops the tap. When several passive_device entries
						// share the channel_id, the last one wins. Playback here always starts in
						// mode 0, even in playback mode.
						if (item != null) {
							DeviceItem devItem = (DeviceItem) item.copy();
							devItem.channel_id = device.channel_id;
							devItem.device_name = devItem.real_name = device.device_name;
							devItem.physical_id = device.hub_id;
							devItem.device_type = device.hub_type;
							int i = 0;
							while (item.passive_device != null && i < item.passive_device.size()) {
								AccessItem ai = item.passive_device.get(i);
								if (ai.channel_id == device.channel_id) {
									devItem.battery_level = ai.battery_level;
								}
								++i;
							}
							CameraPlayLauncher.playCamera(activity, devItem, devItem.channel_id, 0, 0L);
						}
					}
				});
			}
		}
	};

	/**
	 * Confirming opens UpdateDeviceActivity for this device's physical id with request code 6.
	 */
	protected void showForceUpgradeDialog(final DeviceItem device) {
		DialogHelper.createDialogNoTitle(activity,
				String.format(activity.getString(R.string.dlg_force_upgrade_content), device.device_name),
				activity.getString(R.string.dlg_force_upgrade_now), false, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity, UpdateDeviceActivity.class);
						intent.putExtra("extra_device_id", device.physical_id);
						startActivityForResult(intent, 6);
					}
				});
	}

	private void openDevice(DeviceItem item) {
		
		startDeviceActivity(item, 0);
	
	}

	/**
	 * A channel of 0 or less selects general settings, passed by physical id for owned devices and
	 * as the whole item for shared ones. A positive channel selects NVR settings starting at
	 * channel 0 for owned devices, or shared settings otherwise. FLAG_ACTIVITY_NEW_TASK is added
	 * on every path.
	 */
	private void startDeviceActivity(DeviceItem item, int channel) {
		Logger.logInfoWithCaller();
		Intent intent = new Intent(activity, StandardActivity2.class);
		if (channel <= 0) {
			if (item.isOwned()) {
				intent.putExtra("extra_fragment", DeviceSettingFragment.class);
				intent.putExtra("extra_physical_id", item.physical_id);
			} else {
				intent.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
				intent.putExtra("device_item", item);
			}
		} else {
			if(item.isOwned()) {
				intent.putExtra("extra_fragment", DeviceSettingNvrFragment.class);
				intent.putExtra("device_item", item);
				intent.putExtra("extra_selected_channel", 0);
			} else {
				intent.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
				intent.putExtra("device_item", item);
			}
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	final CountdownTimer.TimerListener refreshTask = new CountdownTimer.TimerListener() {
		@Override
		public void onTimer(int id) {
			loadSnapshots();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		subscribeDevices();
		// Each resume subscribes again and registers the 30000 ms snapshot timer; onPause removes
		// it, so snapshots are not fetched while paused.
		scheduler.addTimer(refreshTask, 30000L);
	}

	@Override
	public void onPause() {
		scheduler.removeTimer(refreshTask);
		super.onPause();
	}

	@Override
	public void onStart() {
		// The flag is true from onStart until onStop, and it is written before each superclass
		// call.
		CommonPrefs.putBoolean("action_refresh_devlist", true);
		super.onStart();
	}

	@Override
	public void onStop() {
		CommonPrefs.putBoolean("action_refresh_devlist", false);
		super.onStop();
	}
	
	/**
	 * Holds a device's id and type for the snapshot request. A null item leaves physical_id null
	 * and device_type 0.
	 */
	private class OnlineDevice extends SerializableItem {
		
		private static final long serialVersionUID = 1L;

		public String physical_id;
		
		protected int device_type;
		
		public OnlineDevice(DeviceItem item) {
			if(item != null) {
				physical_id  = item.physical_id;
				device_type = item.type();
			} 
		}

		@Override
		public boolean fromJsonObj(JSONObject root) {
			try {
				physical_id = root.getString("physical_id");
				device_type = root.getInt("device_type");
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		public int type() {
			return device_type;
		}
		
	}

}
