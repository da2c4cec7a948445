/*
 * Shows a screen where the user picks a wireless or wired kit path, marks any path already taken
 * as installed, and offers a Done action once either path is taken. The choice lives in
 * statusInfo.kit_type_bit: the click handlers set bit 1 for wireless and bit 2 for wired, then
 * pass the same statusInfo to the next screen. Done collects the devices the hosting
 * AddDeviceActivity holds as excluded and returns them. It may then open a cloud-service page
 * listing their ids, and it finishes the activity.
 */
package com.cydedex.ui.devadd.kit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;
import com.cydedex.ui.devadd.qrcode.TurnOffSilentFragment;
import com.cydedex.ui.devadd.lan.LanConnectTipFragment;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KitTypeFragment extends AddDeviceBaseFragment implements View.OnClickListener
{

	public static KitTypeFragment newInstance(StatusInfo info) {
		KitTypeFragment fragment = new KitTypeFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", info);
		fragment.setArguments(args);
		return fragment;
	}


	private View	wirelessItem;
	private ImageView wirelessIcon;
	private TextView wirelessText;

	private View	wiredItem;
	private ImageView wiredIcon;
	private TextView wiredText;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup mediaControlLayout) {
		// The layout is inflated with a null root, so mediaControlLayout gives the root view no
		// layout parameters.
		return inflater.inflate(R.layout.devadd_kit_select_add_type, null);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
	}

	@Override
	protected void initViews() {
		setTitleRes(R.string.txt_home_add_device);
		wirelessItem = findView(R.id.item_wireless_device);
		wirelessIcon = (ImageView)findView(R.id.iv_wireless_device);
		wirelessText = (TextView)findView(R.id.tv_wireless_device);
		wiredItem = findView(R.id.item_wired_device);
		wiredIcon = (ImageView)findView(R.id.iv_wired_device);
		wiredText = (TextView)findView(R.id.tv_wired_device);

		wirelessItem.setOnClickListener(this);
		wiredItem.setOnClickListener(this);

		// Bit 1 marks the wireless path and bit 2 the wired path; for example kit_type_bit 3
		// switches both rows to their installed icon and text.
		boolean wirelessInstalled = (statusInfo.kit_type_bit & 1) != 0;
		boolean wiredInstalled = (statusInfo.kit_type_bit & 2) != 0;
		if (wirelessInstalled) {
			wirelessIcon.setImageResource(R.drawable.icon_adddev_type_kit_installed);
			wirelessText.setText(R.string.txt_adddev_type_kit_select_add_type_wireless_installed);
			// Passing null for all four sides removes any drawable drawn beside the label, so an
			// installed row shows only the installed icon and its text.
			wirelessText.setCompoundDrawables(null, null, null, null);
		}
		if (wiredInstalled) {
			wiredIcon.setImageResource(R.drawable.icon_adddev_type_kit_installed);
			wiredText.setText(R.string.txt_adddev_type_kit_select_add_type_wired_installed);
			wiredText.setCompoundDrawables(null, null, null, null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment takes no part in the options menu, and the Done item
		// added below would never appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 15 is matched again in onOptionsItemSelected and onPrepareOptionsMenu, so a
		// change here must be made in all three places.
		MenuItem alertItem = menu.add(Menu.NONE, 15, 0, getString(R.string.done));
		alertItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pending messages are cleared first, then the device list is returned and the id page may
		// be opened, and finishing the activity is always the last step.
		if(item.getItemId() == 15) {
			((AddDeviceActivity)getActivity()).clearPendingMessages();
			List<DeviceItem> devList = buildDeviceList();
			returnAddedDevices(devList);
			if(allKitDevices())
				showDeviceIds();
			finishActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean wirelessInstalled = (statusInfo.kit_type_bit & 1) != 0;
		boolean wiredInstalled = (statusInfo.kit_type_bit & 2) != 0;
		// Done is shown only after at least one path has been chosen; with kit_type_bit 0 it stays
		// hidden.
		menu.findItem(15).setVisible(wirelessInstalled || wiredInstalled);
	}

	private void onWiredSelected() {
		// OR keeps any bit set earlier, so choosing wired after wireless leaves kit_type_bit at 3.
		statusInfo.kit_type_bit |= 2;
		navigateTo(LanConnectTipFragment.newInstance(statusInfo),true);
	}

	private void onWirelessSelected() {
		statusInfo.kit_type_bit |= 1;
		navigateTo(TurnOffSilentFragment.newInstance(statusInfo),true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_wireless_device:
			onWirelessSelected();
			break;
		case R.id.item_wired_device:
			onWiredSelected();
			break;
		}
	}

	private List<DeviceItem> buildDeviceList() {
		Logger.logInfoWithCaller();
		// Each entry of the activity's excluded-device map becomes one DeviceItem with its id,
		// type, model and channel count; an empty map gives an empty list.
		HashMap<String,AddDevInfo> devs = ((AddDeviceActivity)getActivity()).getExcludedDevices();
		List<DeviceItem> devList = new ArrayList<DeviceItem>();
		for(String id : devs.keySet()) {
			AddDevInfo addInfo = devs.get(id);
			DeviceItem pendingDevice = new DeviceItem(id,addInfo.devType);
			pendingDevice.device_model = addInfo.devModel;
			pendingDevice.device_channel = addInfo.channel_count;
			devList.add(pendingDevice);
		}
		return devList;
	}

	// true when the list is empty or holds a device whose type is not 30, 15 or 16
	private boolean allKitDevices() {
		// The list is rebuilt from the activity on each call. Devices of types 15 and 30 alone
		// give false, while a single device of type 5 returns true at once.
		List<DeviceItem> devList = buildDeviceList();
		if(!SystemUtils.isListEmpty(devList)) {
			for(DeviceItem item : devList) {
				if(item.type() != 30 &&
				   item.type() != 15 &&
				   item.type() != 16) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	private void showDeviceIds() {
		StringBuilder sb = new StringBuilder();
		HashMap<String, AddDevInfo> devMap = ((AddDeviceActivity)getActivity()).getExcludedDevices();
		if(devMap != null) {
			for(String id : devMap.keySet()) {
				// Ids are joined with a dash in the map's iteration order and the trailing dash is
				// removed, so ids A and B give "A-B"; with no ids nothing is opened.
				sb.append(id+"-");
			}
		}
		if(sb.length() > 0) {
			sb.deleteCharAt(sb.length()-1);
			BrowserLauncher.openCloudServiceFormatted(getContext(), sb.toString());
		}
	}

}
