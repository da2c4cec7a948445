/*
 * Runs on the UI thread after a picture download finishes. It broadcasts the saved file's URI to
 * the media scanner, then persists the file's media item through the owning fragment. Any
 * exception from these steps is swallowed.
 */
package com.cydedex.ui.discovery;

import android.content.Intent;
import android.net.Uri;

/**
 * 相册扫描处理
 *
 */
/*package*/ class MediaScanRunnable implements Runnable {
    final SaveResultListener listener;

    MediaScanRunnable(SaveResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            Uri data = Uri.parse("file://" + listener.filePath);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data);
            listener.fragment.hostActivity.sendBroadcast(intent);
            listener.fragment.refreshMediaItem(listener.item);
        } catch (Exception e) {
            // Just ignore exception here
        }
    }
}
