/*
 * Once the default-group bind finishes, it shows the fragment's added device list and finishes the
 * add, whatever the result code.
 */
package com.cydedex.ui.devadd;

import com.cydedex.api.HttpCallbacks;

class AddRetryListener implements HttpCallbacks.ResultCallback {
	
	final GroupResolveListener listener;

	AddRetryListener(GroupResolveListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void onResult(int result) {
		listener.fragment.showCvrDevicesAndFinish(listener.items);
	}

}
