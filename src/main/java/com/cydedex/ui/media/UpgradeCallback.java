/*
 * Receives the result of the update started by ConfirmUpgradeListener: on success it closes and
 * clears the owner fragment's tracked dialog, then opens the upgrade page for that device; on
 * failure it shows the server's error as a toast and leaves the dialog open.
 */
package com.cydedex.ui.media;

import com.cydedex.api.HttpCallbacks;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AppUtils;

class UpgradeCallback implements HttpCallbacks.ResultCallback{
    final ConfirmUpgradeListener confirmListener;

    UpgradeCallback(ConfirmUpgradeListener care){
        confirmListener = care;
    }

    @Override
    public void onResult(int code) {
        if (ResponseUtils.isSuccess(code)) {
            if (confirmListener.owner.dialog != null) {
                confirmListener.owner.dialog.dismiss();
                confirmListener.owner.dialog = null;
            }
            confirmListener.owner.openUpdateActivity(confirmListener.device);
        } else {
            AppUtils.showShortToast(ResponseUtils.getErrorMessage(code));
        }
    }
}
