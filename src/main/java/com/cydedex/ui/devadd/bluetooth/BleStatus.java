package com.cydedex.ui.devadd.bluetooth;

/**
 * Status codes that BluetoothLeService reports to its ConnectionListener.
 */
public class BleStatus {

	public enum BleStatusCode {
		CONNECTING, CONNECT_SUCCEED, CONNECT_FAILED, CONNECT_DELAY, DISCONNECT,
		DATA_SYNC_SUCCED, DATA_SYNC_FAILED, DATA_SYNC_DELAY, DATA_INFO_SUCCED
	}
}
