/*
 * Starts a device update when a dialog button is pressed. The fragment's deviceEngine gets the
 * stored item and a DeviceOperateResultCallback built on this listener, which later reads both
 * fields back.
 */
package com.cydedex.ui.media.multichannel;

import android.content.DialogInterface;

import com.cydedex.data.device.DeviceItem;

class DeviceOperateClickListener implements DialogInterface.OnClickListener
{
    final SingleLivePlayFragment fragment;
    final DeviceItem item;

    DeviceOperateClickListener(SingleLivePlayFragment _fragment, DeviceItem _item) {
        fragment = _fragment;
        item = _item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without an engine the press does nothing.
        if (fragment.deviceEngine != null) {
            fragment.deviceEngine.startUpdate(item, new DeviceOperateResultCallback(this));
        }
    }
}
