/*
 * Immutable value for one tablebackup row, passed to insertBackup and built by queryBackup. The
 * time field is stored in and read from the status column, and length maps to the len column.
 * toString lists all five fields.
 */
package com.cydedex.netdisk.db;

public class BackupRecord {
    public BackupRecord(String id, String path, String time, String len, String point) {
        super();
        this.id = id;
        this.path = path;
        this.time = time;
        this.length = len;
        this.point = point;
    }

    public String getId() {
        return id;
    }

    private String id;

    private String path;

    private String time;

    private String length;

    private String point;

    public String getPath() {
        return path;
    }

    public String getLength() {
        return length;
    }

    public String getPoint() {
        return point;
    }

    @Override
    public String toString() {
        return "Bean{" +
                "id='" + id + '\'' +
                ", path='" + path + '\'' +
                ", time='" + time + '\'' +
                ", len='" + length + '\'' +
                ", point='" + point + '\'' +
                '}';
    }

    public String getTime() {
        return time;
    }
}
