/*
 * Handles the start-upgrade button of the dialog built in showUpgradeDialog. It asks the
 * fragment's DeviceManager to start the update and passes the outcome to an UpgradeResultListener
 * holding this listener.
 */
package com.cydedex.ui.media.multichannel;

import android.content.DialogInterface;

import com.cydedex.data.device.DeviceItem;

/**
 * 升级提醒弹窗中开始升级按钮的监听器。
 *
 * 点击后请求设备开始升级，结果交由 {@link UpgradeResultListener} 处理。
 */
class UpgradeConfirmListener implements DialogInterface.OnClickListener {

    /** 所属的实时预览Fragment，用于获取设备管理器以发起升级请求。 */
    final SimpleCameraPlayLiveFragment fragment;
    /** 待升级的目标设备。 */
    final DeviceItem deviceItem;

    UpgradeConfirmListener(SimpleCameraPlayLiveFragment fragment, DeviceItem deviceItem) {
        this.fragment = fragment;
        this.deviceItem = deviceItem;
    }

    /**
     * 设备管理器存在时请求设备开始升级。
     *
     * @param dialog 触发此动作的弹窗。
     * @param which 点击的按钮。
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // When the manager is null, the click does nothing and the dialog stays open.
        if (fragment.deviceController != null) {
            fragment.deviceController.startUpdate(deviceItem, new UpgradeResultListener(this));
        }
    }
}
