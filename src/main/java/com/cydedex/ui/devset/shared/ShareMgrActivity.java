/*
 * Loads the device named by the intent's id asynchronously and shows SharingMgrFragment for it,
 * with false as the second argument. If DeviceManager is missing or no device is found, no
 * fragment is shown.
 */
package com.cydedex.ui.devset.shared;

import android.os.Bundle;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.DeviceManager;
import com.cydedex.ui.activity.StandardActivity;

public class ShareMgrActivity extends StandardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceManager mgr = DeviceManager.getInstance();
        if(mgr != null) {
            mgr.getDeviceAsync(getIntentExtraId(), new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem deviceItem) {
                    if(deviceItem != null) {
                        showFragment(SharingMgrFragment.newInstance(deviceItem, false), true);
                    }
                }
            });
        }

    }

}
