/*
 * Snapshot of one transfer: a progress value, total and done byte counts, a status code, a name
 * and the file, all set in the constructor. Getters cover progress, file and the byte counts,
 * while status and name can be read only inside the package.
 */
package com.cydedex.netdisk.model;

import java.io.File;

public class TransferProgress {
    int progress;
    long totalBytes;
    long doneBytes;
    int status;
    String name;
    File file;

    public TransferProgress(int progress, long totalBytes, long doneBytes, int status, String name, File file) {
        this.progress = progress;
        this.totalBytes = totalBytes;
        this.doneBytes = doneBytes;
        this.status = status;
        this.name = name;
        this.file = file;
    }

    public int getProgress() {
        return progress;
    }

    public File getFile() {
        return file;
    }

    public long getDoneBytes() {
        return doneBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
