/*
 * Shows the user's devices in a list and opens camera playback for the device that is tapped.
 * initViews first attaches an empty adapter, then asks DeviceManager for every device. The
 * callback refills the adapter with a filtered copy of the result and switches between the loading
 * spinner, the list and the no-device placeholder. filterDevices keeps items that pass capability
 * check 0 or are groups, and lets each group fill itself from the filtered list.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.media.playback.CameraPlayLauncher;
import com.cydedex.ui.room.RoomDeviceAdapter;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends BaseFragment2 {

	private View rootView;
	private View contentView;// 内容部分
	private View emptyView;// 无设备占位页
	private ProgressBar loadingProgress;// loading

	private ListView deviceList;
	private RoomDeviceAdapter deviceAdapter;

	private DeviceManager deviceManager;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_room_device_live_list, null);
		return rootView;
	}

	@Override
	protected void initViews() {
		setTitle(R.string.live);
		deviceManager = DeviceManager.getInstance();
		emptyView = rootView.findViewById(R.id.rl_device_empty);
		contentView = rootView.findViewById(R.id.ll_device_content);
		deviceList = (ListView) rootView.findViewById(R.id.device_list);
		loadingProgress = (ProgressBar) rootView.findViewById(R.id.progress_loading_device);

		// Creates and attaches the adapter with an empty list before the query runs, so the
		// callback can read deviceAdapter.getItems() without a null check.
		updateDeviceList(null);
		loadDevices();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	private void loadDevices() {
		deviceManager.queryAllDevices(new DeviceManager.DeviceItemsCallback() {

			@Override
			public void onResult(List<DeviceItem> items) {
				updateDeviceList(items);
				updateLoading(SystemUtils.isListEmpty(items));
				// The placeholder appears only when both the raw result and the filtered adapter
				// contents are empty. If the result has items but all are filtered out, the
				// content area stays visible with an empty list.
				updateEmptyView(SystemUtils.isListEmpty(items) && SystemUtils.isListEmpty(deviceAdapter.getItems()));
			}
		});
	}

	private void updateDeviceList(List<DeviceItem> devices)
	{
		if (deviceAdapter == null)
		{
			deviceAdapter = new RoomDeviceAdapter(context, true);
			deviceAdapter.setOnItemClickListener(itemClickListener);
			deviceList.setAdapter(deviceAdapter);
		}

		//需要对加进来的设备信息进行分类
		List<DeviceItem> devs = new ArrayList<DeviceItem>();

		// A null or empty input leaves devs empty, so the adapter is cleared rather than left with
		// old items.
		if (!SystemUtils.isListEmpty(devices))
		{
			for (DeviceItem item:devices)
			{
				devs.add(item);
			}
		}

		List<DeviceItem> list = filterDevices(devs);
		deviceAdapter.setItems(list);

		deviceAdapter.notifyDataSetChanged();
	}

	final RoomDeviceAdapter.ItemClickListener itemClickListener = new RoomDeviceAdapter.ItemClickListener() {

		@Override
		public void onItemClick(View convertView, DeviceItem device, int showType) {
			CameraPlayLauncher.playCamera(context, device, showType, 0, 0);
		}
	};

	/**
	 * Keeps the input order. Null input gives an empty list. Each group's fillDevices receives the
	 * whole filtered list, groups included, so group membership is built only from devices that
	 * passed the filter.
	 */
	private List<DeviceItem> filterDevices(List<DeviceItem> devices) {
		List<DeviceItem> result = new ArrayList<DeviceItem>();
		if (devices != null) {
			for (int i = 0; i < devices.size(); ++i) {
				DeviceItem item = devices.get(i);
				if (item.isFuncCapacityValid(0) || (item.isGroup())) {
					result.add(item);
				}
			}

			//subdevice 分类
			List<DeviceItem> tmpGroups = null;
			for (DeviceItem deviceItem:result)
			{
				if (deviceItem.isGroup())
				{
					if (tmpGroups == null)
						tmpGroups = new ArrayList<DeviceItem>();

					tmpGroups.add(deviceItem);
				}
			}

			if (tmpGroups != null)
			{
				for (DeviceItem item:tmpGroups) {
					item.fillDevices(result);
				}
			}

		}

		return result;
	}

	protected void updateEmptyView(boolean isDeviceListEmpty) {
		if (isDeviceListEmpty) {
			emptyView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Acts only on transitions. An empty result while the list is showing swaps it for the
	 * spinner. A non-empty result while the list is hidden swaps back. Any other call changes
	 * nothing.
	 */
	protected void updateLoading(boolean isListEmpty) {
		if (deviceList == null) return;
		if (isListEmpty && deviceList.getVisibility() == View.VISIBLE) {
			loadingProgress.setVisibility(View.VISIBLE);
			deviceList.setVisibility(View.GONE);
		} else if (!isListEmpty && deviceList.getVisibility() != View.VISIBLE) {
			loadingProgress.setVisibility(View.GONE);
			deviceList.setVisibility(View.VISIBLE);
		}
	}
}
