/*
 * Builds the list of devices to share from the launching intent and shows it in ShareWithFragment.
 * The extras are checked in order, and the first one present wins. extra_device_id loads one
 * device asynchronously, device_list is used as given, and device_item is wrapped in a one-element
 * list.
 */
package com.cydedex.ui.devset.shared;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

public class ShareDeviceActivity extends StandardActivity {

    protected List<DeviceItem> deviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadDevices();
    }

    private void setupList() {
        showFragment(new ShareWithFragment(deviceList), true);
    }

    protected void loadDevices() {
        Intent intent = getIntent();
        // If the id lookup returns no device the activity finishes; with no matching extra, or no
        // DeviceManager instance, no fragment is shown.
        if (intent != null && intent.hasExtra("extra_device_id"))
        {
            String deviceId = intent.getStringExtra("extra_device_id");
            DeviceManager mgr = DeviceManager.getInstance();
            if(mgr != null) {
                mgr.getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem deviceItem) {
                        if(deviceItem != null) {
                            deviceList = new ArrayList<DeviceItem>();
                            deviceList.add(deviceItem);
                            setupList();
                        } else {
                            finish();
                        }
                    }
                });
            }

        } else if( intent != null && intent.hasExtra("device_list")){
            // The size is logged at once, so this path needs the extra to hold a list, not null.
            deviceList = (List<DeviceItem>) intent.getSerializableExtra("device_list");
            Logger.logInfoWithTag("ShareDeviceActivity","mDeviceList size:"+deviceList.size());

            setupList();
        } else if(intent != null && intent.hasExtra("device_item")) {
            DeviceItem deviceItem = (DeviceItem) intent.getSerializableExtra("device_item");
            deviceList = new ArrayList<DeviceItem>();
            deviceList.add(deviceItem);
            setupList();
        }
    }
}
