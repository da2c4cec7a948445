/*
 * Adds to the base callbacks the deliveries of raw bytes, media frames with a JPEG payload and
 * timestamp, time values, int arrays, data blocks and int results.
 */
package com.cydedex.callback;

public interface ExtendedCallback extends BaseCallback {

    public void onBytes(byte[] data, int len);

    public void onMediaData(byte[] frameTag, byte[] frameHeader, byte[] jpeg, int timeStamp);

    public void OnAbsoluteTime(int value);

    public void onIntArray(int[] value, int size);

    public void onDataBlock(byte[] rtData, int reqId, int len);

    public void onIntResult(int result, int reqID);
}
