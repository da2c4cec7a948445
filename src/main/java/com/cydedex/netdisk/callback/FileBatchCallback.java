/*
 * Listener told when a batch command ends, with done and failed files listed separately.
 */
package com.cydedex.netdisk.callback;

import java.io.File;
import java.util.ArrayList;

public interface FileBatchCallback {
    void onBatchDone(int command, ArrayList<File> done, ArrayList<File> failed);
}
