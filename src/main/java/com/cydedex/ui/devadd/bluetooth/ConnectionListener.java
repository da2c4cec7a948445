package com.cydedex.ui.devadd.bluetooth;

/**
 * Receives BluetoothLeService's connect, sync and data results.
 */
public interface ConnectionListener {
	void onConnectProgress(BleStatus.BleStatusCode code);

	void onConnectFailed(BleStatus.BleStatusCode code);

	void onDataResult(BleStatus.BleStatusCode code);
}
