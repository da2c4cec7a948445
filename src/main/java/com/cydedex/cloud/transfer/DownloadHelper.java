package com.cydedex.cloud.transfer;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.cydedex.CydedexApp;

/**
 * Thin wrapper over the system DownloadManager; the system carries out the transfer even if the
 * app stops.
 */
public class DownloadHelper {

    /**
     * Created when the class is first used, so the app context must already exist at that point.
     */
    private  static DownloadHelper instance = new DownloadHelper();

    public static DownloadHelper getInstance() {
        return instance;
    }

    private DownloadManager downloadManager;
    public  DownloadHelper(){
        downloadManager = (DownloadManager) CydedexApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Returns the DownloadManager id for the queued download. fileName is used as given, both as
     * the notification title and under the public Downloads dir.
     */
    public long enqueueDownload(String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // Set the title of the download notification
        request.setTitle(fileName);
        request.setDescription("Download File");

        // Allow the download to go over a roaming network
        request.setAllowedOverRoaming(true);
        //在系统下载界面中可见
        request.setVisibleInDownloadsUi(true);

        // Show the download in the notification bar, also after completion
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Allow media scanner to scan the file so it appears in the gallery
        //设置可用被媒体扫描器找到
        request.allowScanningByMediaScanner();

        // Set the destination directory and file name
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                fileName);

        // Enqueue the download and get a reference to the download ID
        long downloadId = downloadManager.enqueue(request);

        return downloadId;
    }
}
