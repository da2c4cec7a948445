package com.cydedex.ui.devadd.bluetooth;

/**
 * Receives the connect, sync and data results of BluetoothLeService.
 */
public interface ConnectionListener {

    void onConnectProgress(BleStatus.BleStatusCode code);

    void onConnectFailed(BleStatus.BleStatusCode code);

    void onDataResult(BleStatus.BleStatusCode code);
}
