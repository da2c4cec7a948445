/*
 * Keeps one Bluetooth LE GATT connection inside a bound service. Clients bind through LocalBinder,
 * call initialize to get the adapter, then call connect with a ConnectionListener that receives
 * every progress, failure and data status. Once connected, the GATT callback starts service
 * discovery, and discovery turns on notifications so device replies arrive in
 * onCharacteristicChanged. Outgoing bytes go to the write characteristic, either once through
 * sendSyncData or through startCommandQueue, which sends one command per 100 ms tick. Two-second
 * timers after connect and after a sync write report a delay status if the connection or the sync
 * reply has not come; bluetoothGatt, connectionState and syncSignalReceived are shared by these
 * calls and callbacks.
 */
package com.cydedex.ui.devadd.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.UUID;

public class BluetoothLeService extends Service {
	/**
	 * The notify and write characteristics are both looked up under serviceUuid, so a device
	 * without that service gets no notifications and accepts no writes.
	 */
	private static final UUID              serviceUuid                 = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID              notifyCharacteristicUuid    = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID              writeCharacteristicUuid     = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * onServicesDiscovered writes ENABLE_NOTIFICATION_VALUE to this descriptor on the notify
	 * characteristic.
	 */
	private final static UUID              clientConfigDescriptorUuid  = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Holds BluetoothProfile STATE_* values; the initial 0 equals STATE_DISCONNECTED, and
	 * isConnected is true only for STATE_CONNECTED.
	 */
	private int                            connectionState             = 0;
	private BluetoothManager               bluetoothManager;
	private BluetoothAdapter               bluetoothAdapter;
	private BluetoothGatt                  bluetoothGatt;
	/**
	 * Address of the last connectGatt call; connect compares against it to reuse bluetoothGatt
	 * instead of opening a new one.
	 */
	private String                         deviceAddress;
	/**
	 * Created by startCommandQueue and set to null by stopCommandQueue; the queue runnable treats
	 * a null handler as the signal to stop.
	 */
	private Handler                        handler;
	private Runnable                       commandRunnable;

	/**
	 * Pending commands; each tick sends the head and removes it.
	 */
	private ArrayList<BleCommand>          commandQueue                = new ArrayList<>();

	private ConnectionListener             connectionListener;

	/**
	 * Set when a notification starts with byte d0; the two-second check in sendSyncData reads it
	 * and then clears it.
	 */
	public boolean                         syncSignalReceived          = false;

	public boolean                         commandQueueIdle            = false;
	//蓝牙事件回调
	private final BluetoothGattCallback    gattCallback                = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The listener hears CONNECT_SUCCEED before discoverServices runs, so notification
			// setup happens after success is reported.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connectionState = BluetoothProfile.STATE_CONNECTED;
				Logger.logInfoWithTag("ble", "连接成功   =============    ");
				connectionListener.onConnectProgress(BleStatus.BleStatusCode.CONNECT_SUCCEED);
				// 连接成功，启动服务发现
				bluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// After the listener is told, closeGatt nulls bluetoothGatt, so the next connect
				// to the same address takes the connectGatt path rather than reconnecting.
				connectionListener.onConnectFailed(BleStatus.BleStatusCode.DISCONNECT);
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				Logger.logInfoWithTag("ble", "连接断开   =============    ");
				closeGatt();
			}
		}

		//服务发现
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Each lookup returns quietly when it fails, so a failed discovery or a missing
			// service, characteristic or descriptor leaves notifications off and sends nothing to
			// the listener.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			BluetoothGattService service = gatt.getService(serviceUuid);
			if (service == null) {
				return;
			}
			BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(notifyCharacteristicUuid);
			if (gattCharacteristic == null) {
				return;
			}
			BluetoothGattDescriptor clientConfig = gattCharacteristic.getDescriptor(clientConfigDescriptorUuid);
			if (clientConfig == null) {
				return;
			}
			// Both steps are needed: the descriptor write asks the remote side to notify, and
			// setCharacteristicNotification makes the local stack deliver those notifications to
			// onCharacteristicChanged.
			clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(clientConfig);
			bluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Logger.logInfoWithTag("ble", "回调   =======================================================   onCharacteristicRead    读取消息    =============");
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			Logger.logInfoWithTag("ble", "收到数据" + "  " + BleCodec.bytesToHex(data));
			// Dispatches on the first byte as two lowercase hex digits from byteToHex; "d0" marks
			// the sync reply, "d1" forwards DATA_INFO_SUCCED, and any other leading byte is only
			// logged.
			String startStr = byteToHex(data[0]);
			switch (startStr) {
				case "d0":
					syncSignalReceived = true;
					Logger.logInfoWithTag("ble", "收到回包----同步信号");
					break;
				case "d1":
					Logger.logInfoWithTag("ble", "收到回包-----接受完成");
					connectionListener.onDataResult(BleStatus.BleStatusCode.DATA_INFO_SUCCED);
					break;
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
			super.onDescriptorWrite(gatt, bluetoothGattDescriptor, status);
		}
	};
	// 服务连接 绑定
	private final IBinder                  binder                      = new LocalBinder();

	//启动指令队列
	public synchronized void startCommandQueue(ArrayList<BleCommand> commands) {
		// Replaces any pending commands instead of appending to them.
		commandQueueIdle = false;
		commandQueue.clear();
		commandQueue.addAll(commands);
		if (handler == null) {
			// The no-argument Handler binds to the calling thread's Looper, so every queue tick
			// runs on that thread.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
				}
			};
		}
		if (commandRunnable == null) {
			commandRunnable = new Runnable() {
				@Override
				public void run () {
					if (handler != null) {
						// The runnable reposts itself before sending, so the pace stays at one
						// command per 100 ms. For example, three commands go out near 100, 200 and
						// 300 ms, and the 400 ms tick finds the queue empty and calls
						// stopCommandQueue, which cancels the repost.
						handler.postDelayed(this, 100);
						if (!commandQueue.isEmpty()) {
							Logger.logInfoWithTag("ble", "发送一条CMD" + "  ---   " + commandQueue.get(0).toString());
							//发送指令
							writeCommand(commandQueue.get(0));
							commandQueue.remove(0);
						}else {
							stopCommandQueue();
						}
					}else{
						stopCommandQueue();
					}
				}
			};
		}
		// The first command goes out 100 ms after this call, not at once.
		handler.postDelayed(commandRunnable, 100);
	}

	//停止指令队列
	public void stopCommandQueue() {
		// removeCallbacksAndMessages(null) drops every pending post, including the self-repost;
		// nulling handler and commandRunnable makes the next startCommandQueue build fresh ones.
		commandQueue.clear();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		commandRunnable = null;
	}

	//连接
	public boolean connect(final String address, ConnectionListener connectionListener) {
		// The listener is stored before any check, so even early failures reach it, and the GATT
		// callbacks and timers use this same instance.
		this.connectionListener = connectionListener;
		if (bluetoothAdapter == null || address == null) {
			connectionListener.onConnectFailed(BleStatus.BleStatusCode.CONNECT_FAILED);
			return false;
		}

		// Same address with a live GATT object: reconnect through bluetoothGatt.connect() instead
		// of creating a new connection.
		if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
			if (bluetoothGatt.connect()) {
				connectionState = BluetoothProfile.STATE_CONNECTING;
				connectionListener.onConnectProgress(BleStatus.BleStatusCode.CONNECTING);
				return true;
			} else {
				connectionListener.onConnectFailed(BleStatus.BleStatusCode.CONNECT_FAILED);
				return false;
			}
		}

		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			connectionListener.onConnectFailed(BleStatus.BleStatusCode.CONNECT_FAILED);
			return false;
		}
		// autoConnect is false, so this is a direct attempt; the outcome arrives later in
		// onConnectionStateChange.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);

		deviceAddress = address;
		connectionState = BluetoothProfile.STATE_CONNECTING;
		// After 2000 ms, anything other than STATE_CONNECTED is reported as CONNECT_DELAY; the
		// attempt itself is not cancelled.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isConnected()){
					BluetoothLeService.this.connectionListener.onConnectFailed(BleStatus.BleStatusCode.CONNECT_DELAY);
				}
			}
		},2000);
		return true;
	}

	//断开连接
	public void disconnect() {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			return;
		}
		// The state is marked disconnected at once; the actual drop comes later through
		// onConnectionStateChange, which notifies the listener and closes the GATT object.
		connectionState = BluetoothProfile.STATE_DISCONNECTED;
		bluetoothGatt.disconnect();
	}

	//获取蓝牙适配器
	public boolean initialize() {
		if (bluetoothManager == null) {
			// The manager is cached but the adapter is fetched again on each call; if it is null,
			// connect reports CONNECT_FAILED.
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		return bluetoothAdapter != null;
	}
	//查询蓝牙连接状态
	public boolean isConnected() {
		return connectionState == BluetoothProfile.STATE_CONNECTED;
	}
	//发送同步信息
	public void sendSyncData(String data) {
		// Each missing piece is reported as DATA_SYNC_FAILED, whereas writeCommand returns without
		// telling anyone.
		if (bluetoothGatt == null) {
			connectionListener.onDataResult(BleStatus.BleStatusCode.DATA_SYNC_FAILED);
			return;
		}
		BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
		if (service == null) {
			connectionListener.onDataResult(BleStatus.BleStatusCode.DATA_SYNC_FAILED);
			return;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(writeCharacteristicUuid);
		if (characteristic == null) {
			connectionListener.onDataResult(BleStatus.BleStatusCode.DATA_SYNC_FAILED);
			return;
		}
		//发送同步信息
		characteristic.setValue(BleCodec.hexToBytes(data));
		bluetoothGatt.writeCharacteristic(characteristic);

		// Cleared after the write is issued and checked 2000 ms later: a d0 reply in that window
		// gives DATA_SYNC_SUCCED, otherwise DATA_SYNC_DELAY. It is cleared again so the next sync
		// starts fresh.
		syncSignalReceived = false;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (syncSignalReceived) {
					connectionListener.onDataResult(BleStatus.BleStatusCode.DATA_SYNC_SUCCED);
				} else {
					connectionListener.onDataResult(BleStatus.BleStatusCode.DATA_SYNC_DELAY);
				}
				syncSignalReceived = false;
			}
		},2000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	//断开连接
	@Override
	public boolean onUnbind(Intent intent) {
		// Releases the GATT connection when clients unbind and marks the state disconnected.
		closeGatt();
		return super.onUnbind(intent);
	}

	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can get the service instance from the
		 * binder.
		 */
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * Returns early if the GATT object is already closed, so repeated calls do nothing.
	 */
	public void closeGatt() {
		if (bluetoothGatt == null) {
			return;
		}
		connectionState = BluetoothProfile.STATE_DISCONNECTED;
		bluetoothGatt.close();
		bluetoothGatt = null;
	}

	//写数据
	public void writeCommand(BleCommand command) {
		if (bluetoothGatt == null) {
			return;
		}
		BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
		if (service == null) {
			return;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(writeCharacteristicUuid);
		if (characteristic == null) {
			return;
		}
		// Uses the same lookup chain as sendSyncData; the queue runnable calls it once per command
		// with the command's hex payload.
		characteristic.setValue(BleCodec.hexToBytes(command.getPayload()));
		bluetoothGatt.writeCharacteristic(characteristic);
	}

	//byte 转 Hex
	public static String byteToHex(byte b) {
		// b & 0xFF maps the signed byte to 0..255 so negative bytes do not sign-extend. For
		// example, (byte)0xD0 is -48 and becomes "d0", while 5 gives "5", padded to "05".
		String hex = Integer.toHexString(b & 0xFF);
		if (hex.length() == 1) {
			hex = '0' + hex;
		}
		return hex;
	}

}
