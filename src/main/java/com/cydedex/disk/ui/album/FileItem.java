/*
 * One entry of the album grid: a date header with an empty path, or a media file, with dateTaken
 * shown as yyyy-MM-dd to group entries.
 */
package com.cydedex.disk.ui.album;

import com.cydedex.media.TimeFormatter;

public class FileItem {
    /**
     * 0 is bound as a full-width date header and 1 as a file cell by FileListAdapter.
     */
    int type=0;
    public long dateTaken;
    public String path="";

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getDateText(){
        return TimeFormatter.formatDate(""+dateTaken, "yyyy-MM-dd");
    }

    public FileItem(int type, String path, long dateTaken) {
        this.path = path;
        this.dateTaken = dateTaken;
        this.type = type;
    }

    public FileItem(int type, long dateTaken) {
        this.type = type;
        this.dateTaken = dateTaken;
    }
}
