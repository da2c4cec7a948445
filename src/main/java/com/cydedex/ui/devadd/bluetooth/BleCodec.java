package com.cydedex.ui.devadd.bluetooth;

/**
 * Hex text to and from the bytes written to and read from the device's characteristics.
 */
public class BleCodec {

	public static String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		if (data != null) {
			for (byte b : data) {
				sb.append(BluetoothLeService.byteToHex(b));
			}
		}
		return sb.toString();
	}

	/** Two hex digits a byte; an odd last digit is dropped. */
	public static byte[] hexToBytes(String hex) {
		int len = hex == null ? 0 : hex.length() / 2;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
