package com.cydedex.ui.devadd.bluetooth;

/**
 * One command of BluetoothLeService's queue: its payload is the hex text written to the device.
 */
public class BleCommand {

	private final String payload;

	public BleCommand(String payload) {
		this.payload = payload;
	}

	public String getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		return payload;
	}
}
