/*
 * Immutable value for one tablealbum row, identified by folder and path, with a count string and
 * int progress and status. BackupDatabase builds it from query results and reads it for inserts
 * and updates, and toString shows only folder, path and status.
 */
package com.cydedex.netdisk.db;

public class AlbumTask {
    public AlbumTask(String folder, String path, int progress, int status, String count) {
        this.folder = folder;
        this.path = path;
        this.progress = progress;
        this.status = status;
        this.count = count;
    }

    public String getCount() {
        return count;
    }

    private String count;

    public String getPath() {
        return path;
    }

    public String getFolder() {
        return folder;
    }

    public int getProgress() {
        return progress;
    }

    public int getStatus() {
        return status;
    }

    private String folder;

    private String path;

    private int progress;

    private int status;

    @Override
    public String toString() {
        return "Task{" +
                "folder='" + folder + '\'' +
                ", path='" + path + '\'' +
                ", status=" + status +
                '}';
    }
}
