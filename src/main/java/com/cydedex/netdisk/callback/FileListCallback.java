/*
 * Listener that receives a loaded list of files.
 */
package com.cydedex.netdisk.callback;

import java.io.File;
import java.util.ArrayList;

public interface FileListCallback {
    void onFilesLoaded(ArrayList<File> list);
}
