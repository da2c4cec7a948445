/*
 * Listener given ready files through onFileReady and a separate completion signal through onDone.
 */
package com.cydedex.netdisk.callback;

import java.io.File;

public interface FileStateCallback {
    void onFileReady(File file);
    void onDone();
}
