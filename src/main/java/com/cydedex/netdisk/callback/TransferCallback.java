/*
 * Listener for per-file completion and errors, with cancellation reported per transfer type.
 */
package com.cydedex.netdisk.callback;

import com.cydedex.netdisk.model.TransferState.TransferType;

import java.io.File;

public interface TransferCallback {
    void onFileDone(File file, TransferType type);
    void onCancelled(TransferType type);
    void onFileError(File file, TransferType type);
}
