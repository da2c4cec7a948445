/*
 * Lists one device's shares in a ShareFragment in view mode. The add button opens
 * ShareEditActivity with the device and the current share list under request code 1. The device
 * comes from DeviceManager by the intent's id, with the copy saved in onSaveInstanceState as the
 * fallback when the activity is recreated.
 */
package com.cydedex.devset;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.activity.StandardActivity;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.ShareInfo;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.utils.NetworkUtils;

import java.io.Serializable;
import java.util.List;

public class ShareMgrActivity extends StandardActivity {

    protected DeviceItem deviceItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActbarStyle(16);
        super.onCreate(savedInstanceState);
        setRBtnDrawable(R.drawable.img_add);

        deviceItem = DeviceManager.getDevice(getIntentExtraId());
        if (deviceItem == null && savedInstanceState != null)
            deviceItem = (DeviceItem) savedInstanceState.getSerializable("savedInstanceState_deviceitem");
        setFragment(ShareFragment.newInstance(deviceItem, false));
        setTitle(R.string.device_share);
    }

    @Override
    protected void onRBtnPressed(View v) {
        ShareFragment f = (ShareFragment) getCurrentFragment();
        List<ShareInfo> list = f.getShareList(false);
        // An empty share list leaves nothing to edit, so the button does nothing.
        if (NetworkUtils.isEmpty(list)) {
            return;
        }
        Intent i = new Intent(this, ShareEditActivity.class);
        i.putExtra("device_item", deviceItem);
        i.putExtra("shared_list", (Serializable) list);
        startActivityForResult(i, 1);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("savedInstanceState_deviceitem", deviceItem);
    }

}
