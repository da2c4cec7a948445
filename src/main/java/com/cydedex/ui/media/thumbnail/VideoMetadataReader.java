/*
 * Opens a local video file with MediaMetadataRetriever to read its duration. The constructor
 * throws a RuntimeException for an empty path or a missing file. If setDataSource fails, it
 * releases the retriever before rethrowing.
 */
package com.cydedex.ui.media.thumbnail;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;

public class VideoMetadataReader {

    private MediaMetadataRetriever retriever;
    private long duration = 0;

    public VideoMetadataReader(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (!file.exists()) {
                throw new RuntimeException("path file   not exists !");
            }
            retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
            } catch (RuntimeException e) {
                release();
                throw e;
            }
        } else {
            throw new RuntimeException("path must be not null !");
        }
    }

    public String readDuration() {
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // An empty or null metadata value gives 0; otherwise the string is parsed, so "12500"
        // caches 12500. The raw string is returned unchanged.
        this.duration = TextUtils.isEmpty(duration) ? 0 : Long.valueOf(duration);
        return duration;
    }

    /**
     * Releases the native retriever; the reader must not be used afterwards.
     */
    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            // Nulling the field makes a second release call a no-op.
            retriever = null;
        }
    }
}
