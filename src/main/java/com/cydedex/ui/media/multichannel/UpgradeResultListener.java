/*
 * Receives the result of the upgrade request started by UpgradeConfirmListener and reaches the
 * fragment and device through it. On success it clears the fragment's shared dialog and opens the
 * update page; on failure it shows the error message.
 */
package com.cydedex.ui.media.multichannel;

import com.cydedex.api.HttpCallbacks;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AppUtils;

/**
 * 升级提醒弹窗中开始升级请求的结果监听器。
 *
 * 成功则关闭弹窗并打开设备升级页，失败
 * 则弹Toast提示错误信息。
 */
class UpgradeResultListener implements HttpCallbacks.ResultCallback {

    /** 绑定到的升级确认监听器（用于访问Fragment与设备对象）。 */
    final UpgradeConfirmListener confirmListener;

    UpgradeResultListener(UpgradeConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * 升级请求结果回调。
     *
     * @param errorCode 服务端返回的错误码，成功由 {@link ResponseUtils#isSuccess} 判定。
     */
    @Override
    public void onResult(int errorCode) {
        if (ResponseUtils.isSuccess(errorCode)) {
            // The fragment's shared field is cleared so that later checks, such as
            // showForceUpgradeDialog's isShowing guard, see no open dialog.
            if (confirmListener.fragment.dialog != null) {
                confirmListener.fragment.dialog.dismiss();
                confirmListener.fragment.dialog = null;
            }

            confirmListener.fragment.openUpdateActivity(confirmListener.deviceItem);
        } else {
            AppUtils.showShortToast(ResponseUtils.getErrorMessage(errorCode));
        }
    }
}
