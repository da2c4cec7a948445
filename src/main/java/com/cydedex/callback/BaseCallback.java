/*
 * Declares the callbacks for status changes, error messages and request code results.
 */
package com.cydedex.callback;

public interface BaseCallback {
    public void onStatusChanged(int modelType, boolean modelStatus, String flag);

    public void onErrorMessage(int type, String msg);

    public void onCodeResult(int reqID, int UID);
}
