/*
 * Receives the update request's result code. Success closes the fragment's open dialog and opens
 * the update screen for the listener's item. Any other code shows the matching error message as a
 * short toast.
 */
package com.cydedex.ui.media.multichannel;

import com.cydedex.api.HttpCallbacks;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AppUtils;

class DeviceOperateResultCallback implements HttpCallbacks.ResultCallback
{
	final DeviceOperateClickListener clickListener;
	
	DeviceOperateResultCallback(DeviceOperateClickListener _click) {
		clickListener = _click;
	}
	
	@Override
	public void onResult(int resultCode) {
		
		if (ResponseUtils.isSuccess(resultCode)) {
			if (clickListener.fragment.dialog != null) {
				clickListener.fragment.dialog.dismiss();
				// Nulling the field marks that no dialog is open.
				clickListener.fragment.dialog = null;
			}
			clickListener.fragment.openUpdateActivity(clickListener.item);
			return;
		}
		AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
	}
}
