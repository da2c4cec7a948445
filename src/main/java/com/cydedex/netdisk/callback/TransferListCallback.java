/*
 * Listener that receives the loaded list of TransferProgress entries.
 */
package com.cydedex.netdisk.callback;

import com.cydedex.netdisk.model.TransferProgress;

import java.util.ArrayList;

public interface TransferListCallback {
    void onListLoaded(ArrayList<TransferProgress> list);
}
