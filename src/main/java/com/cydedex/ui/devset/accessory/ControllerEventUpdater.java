package com.cydedex.ui.devset.accessory;

import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.DeviceManager;

/**
 * Receives the hub that CustomButtonFragment.toggleEmergency looked up through DeviceManager. When
 * the hub is found, it sends the fragment's one-entry controller_event request for the accessory
 * and hands the reply to ControllerEventResultListener; when the hub is null, nothing is sent.
 */
class ControllerEventUpdater implements DeviceManager.DeviceItemCallback {
	final int controllerEvent;
	final CustomButtonFragment fragment;
	ControllerEventUpdater(CustomButtonFragment fragment,int controllerEvent) {
		this.fragment = fragment;
		this.controllerEvent =controllerEvent;
	}
		
	@Override
	public void onDeviceLoaded(DeviceItem deviceItem) {
		if (deviceItem != null) {
			String controlRequest = fragment.buildControlRequest(fragment.accessItem, controllerEvent);
			DeviceApi.setHubSubDevices(deviceItem, controlRequest, new ControllerEventResultListener(this));
		}
	}

}
