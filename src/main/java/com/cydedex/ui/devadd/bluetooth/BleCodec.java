package com.cydedex.ui.devadd.bluetooth;

/**
 * Hex conversion of the bytes written to and read from the GATT characteristics. Hex is written
 * in lower case, two digits a byte, as BluetoothLeService.byteToHex writes it.
 */
public class BleCodec {

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(BluetoothLeService.byteToHex(b));
        }
        return sb.toString();
    }

    /**
     * Every two digits give one byte; a last odd digit is dropped.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
