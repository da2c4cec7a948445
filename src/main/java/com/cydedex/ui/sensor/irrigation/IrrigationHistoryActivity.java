/*
 * Opens the irrigation history for the device named in a push alarm, which arrives as the
 * alarm_info extra. initViewsAndEvents finds the device by the alarm's dev_id, picks the accessory
 * whose device_name equals the alarm's, and adds a history fragment to the container. It stops
 * early, leaving only the title and layout, when the extra, the device or its accessory list is
 * missing.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.DeviceManager;

import java.util.ArrayList;

public class IrrigationHistoryActivity extends BaseActivity {
    public String alarmInfoKey = "alarm_info";
    private PushAlarmInfo alarmInfo;
    private DeviceItem deviceItem;
    private AccessItem accessItem;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_irrigation_history);
        setTitle(getResources().getString(R.string.title_irrigation_history));

        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra(alarmInfoKey)) {
            return;
        }

        alarmInfo = (PushAlarmInfo) intent.getSerializableExtra(alarmInfoKey);
        deviceItem = DeviceManager.getInstance().getDevice(alarmInfo.dev_id);
        if (deviceItem == null) {
            return;
        }
        ArrayList<AccessItem> pasDevs = deviceItem.passive_device;
        if (pasDevs == null || pasDevs.isEmpty()) {
            return;
        }

        // If several accessories share the name, the last match wins. If none matches, accessItem
        // stays null and is still passed to the fragment.
        for (AccessItem item : pasDevs) {
            if (item.device_name.contentEquals(alarmInfo.device_name)) {
                accessItem = item;
            }
        }

        // On re-creation from saved state the fragment manager restores the fragment it already
        // holds, so adding another here would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showHistoryFragment(deviceItem, accessItem);
            }
        });
    }

    public void showHistoryFragment(DeviceItem deviceItem, AccessItem accessItem) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, IrrigationHistoryFragment.newInstance(deviceItem, accessItem));
        transaction.commit();
    }
}
