/*
 * Transfer listener whose cancellation also reports an int count, named tmpDeleted, with the
 * transfer type.
 */
package com.cydedex.netdisk.callback;

import com.cydedex.netdisk.model.TransferState.TransferType;

import java.io.File;

public interface TransferResultCallback {
    void onFileDone(File file, TransferType type);
    void onCancelled(TransferType type, int tmpDeleted);
    void onFileError(File file, TransferType type);
}
