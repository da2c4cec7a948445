/*
 * Listener that reports an outcome as a success or failure message.
 */
package com.cydedex.netdisk.callback;

public interface MessageCallback {
    public void onSuccess(String message);
    public void onFailure(String message);
}
