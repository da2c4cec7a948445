/*
 * Transfer listener that adds an int progress value, named total, to the completion, error and
 * cancellation events.
 */
package com.cydedex.netdisk.callback;

import com.cydedex.netdisk.model.TransferState.TransferType;

import java.io.File;

public interface TransferProgressCallback {
    void onFileProgress(File file, TransferType type, int total);
    void onCancelled(TransferType type);
    void onFileError(File file, TransferType type);
    void onFileDone(File file, TransferType type);
}
