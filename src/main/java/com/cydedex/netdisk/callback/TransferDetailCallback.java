/*
 * Transfer listener with per-file progress; unlike the other transfer callbacks, its cancellation
 * and error events also carry a name as a String.
 */
package com.cydedex.netdisk.callback;

import com.cydedex.netdisk.model.TransferState.TransferType;

import java.io.File;

public interface TransferDetailCallback {
    void onFileProgress(File filename, TransferType type, int progress);
    void onCancelled(String filename, TransferType type);
    void onFileError(String file, File filename, TransferType type);
    void onFileDone(File file, TransferType type);
}
