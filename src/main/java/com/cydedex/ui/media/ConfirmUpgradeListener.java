/*
 * Handles the confirm button of the two-button upgrade prompt in LiveCruiseFragment by asking the
 * owner's DeviceManager to start the device update, with an UpgradeCallback receiving the result.
 */
package com.cydedex.ui.media;

import android.content.DialogInterface;

import com.cydedex.data.device.DeviceItem;

class ConfirmUpgradeListener implements DialogInterface.OnClickListener{
    final LiveCruiseFragment owner;
    final DeviceItem device;

    ConfirmUpgradeListener(LiveCruiseFragment find, DeviceItem item){
        owner = find;
        device = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.deviceEngine != null) {
            owner.deviceEngine.startUpdate(device, new UpgradeCallback(this));
        }
    }
}
