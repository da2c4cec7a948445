/*
 * Opens the owner's or the shared user's settings fragment for one device, chosen by
 * deviceItem.isOwner(). The device comes from DeviceManager by the intent's id, and falls back to
 * the copy saved in onSaveInstanceState when recreated.
 */
package com.cydedex.devset;

import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.activity.StandardActivity;
import com.cydedex.data.DeviceItem;
import com.cydedex.manager.DeviceManager;

/**
 * 设置
 */

public class SettingActivity extends StandardActivity {

    protected DeviceItem deviceItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tab_setting);

        deviceItem = DeviceManager.getDevice(getIntentExtraId());
        if (deviceItem == null && savedInstanceState != null)
            deviceItem = (DeviceItem) savedInstanceState.getSerializable("savedInstanceState_deviceitem");
        // deviceItem is dereferenced here, so the lookup or the saved state has to have produced a
        // device.
        if (deviceItem.isOwner()) {
            setFragment(OwnerSettingFragment.newInstance(deviceItem));
        } else {
            setFragment(SharedSettingFragment.newInstance(deviceItem));
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("savedInstanceState_deviceitem", deviceItem);
    }

}
