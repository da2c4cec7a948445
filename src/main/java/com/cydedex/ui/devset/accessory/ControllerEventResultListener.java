package com.cydedex.ui.devset.accessory;

import com.cydedex.api.HttpCallbacks;
import com.cydedex.http.ResponseUtils;

/**
 * Handles the server's reply to a controller-event change. On success, it stores the updater's
 * event value in the fragment's accessory item and flips the fragment's emergency switch through
 * toggleSelect.
 */
class ControllerEventResultListener implements HttpCallbacks.ResultCallback {
	final ControllerEventUpdater updater;
	ControllerEventResultListener(ControllerEventUpdater updater) {
		this.updater = updater;
	}
	
	@Override
	public void onResult(int requestCode) {
		if (ResponseUtils.isSuccess(requestCode)) {
			updater.fragment.accessItem.controller_event = updater.controllerEvent;
			updater.fragment.toggleSelect();
		}else {
			ResponseUtils.getErrorMessage(requestCode);
		}
	}
	
}
