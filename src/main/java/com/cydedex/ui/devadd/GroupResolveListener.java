/*
 * Handles the list of all account devices that DeviceManager returns after a wireless or EZ-link
 * add of two or more devices. If any existing device is an NVR or a group, no bind is made and the
 * added items are shown. Otherwise the new physical ids are bound into a group with the default
 * name, and AddRetryListener shows the items.
 */
package com.cydedex.ui.devadd;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.SystemUtils;

import java.util.List;

import org.json.JSONArray;

class GroupResolveListener implements DeviceManager.DeviceItemsCallback {
	
	final NameDevicesFragment fragment;
	
	final List<DeviceItem> items;
	
	final JSONArray physicalIds;

	GroupResolveListener(NameDevicesFragment fragment, List<DeviceItem> items,
			JSONArray physicalIds) {
		super();
		this.fragment = fragment;
		this.items = items;
		this.physicalIds = physicalIds;
	}

	public void onResult(List<DeviceItem> results) {
		boolean hasNvr = false;
		if (!SystemUtils.isListEmpty(results)) {
			for (DeviceItem di : results) {
				if (di.isNvr() || di.isGroup()) {
					hasNvr = true;
					break;
				}
			}
		}
		
		if (hasNvr) {
			fragment.showCvrDevicesAndFinish(items);
		} else {
			// The manager is fetched lazily and cached on the fragment. If it is still null, the
			// items are shown without binding.
			if (fragment.deviceManager == null) {
				fragment.deviceManager = DeviceManager.getInstance();
			}
			
			DeviceManager dm = fragment.deviceManager;
			if (dm == null) {
				fragment.showCvrDevicesAndFinish(items);
			} else {
				dm.bindDevice(
						fragment.statusInfo.is_new_platform_dev,
						fragment.getString(R.string.txt_default_group_name),
						physicalIds.toString(), new AddRetryListener(this));
			}
		}
	}

}
