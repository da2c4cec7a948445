/*
 * Holds one saved thumbnail's file path and its time in milliseconds, sent as a Handler message
 * payload.
 */
package com.cydedex.ui.media.thumbnail;

import java.io.Serializable;

public class VideoEditInfo implements Serializable {
    public String path;
    public long time;

    @Override
    public String toString() {
        return "VideoEditInfo{" +
                "path='" + path + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
