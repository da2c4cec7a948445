/*
 * Downloads a list of shared files one after another and hands the collected files to a
 * FileListCallback. withQueue stores the list in a static field, and shareAll starts the chain by
 * taking the first item from the list it is given. Each download callback then pops the next item
 * from the static list, so withQueue must be called before any download completes. Passing the
 * same list to both calls keeps them in step.
 */
package com.cydedex.upload;

import android.util.Log;

import com.cydedex.netdisk.callback.FileListCallback;
import com.cydedex.netdisk.callback.FileStateCallback;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.cloud.transfer.ShareFileManager;

import java.io.File;
import java.util.ArrayList;

public class ShareManager {

    private static ShareManager instance = new ShareManager();
    private static ArrayList<ShareInfo> queue;
    /**
     * This list is static and shared by every run. It is cleared at the start of each shareAll,
     * and the same list object is what the listener receives.
     */
    private static ArrayList<File> sharedFiles = new ArrayList<>();

    public static ShareManager withQueue(ArrayList<ShareInfo> sharePaths) {
        queue = sharePaths;
        return instance;
    }

    public void shareAll(ArrayList<ShareInfo> queue, FileListCallback listener) {
        // A null or empty queue answers at once with a new empty list rather than the shared one.
        if (queue == null || queue.isEmpty()) {
            listener.onFilesLoaded(new ArrayList<File>());
            return;
        }
        sharedFiles.clear();

        ShareInfo one = queue.remove(0);
        shareItem(one, listener);
    }

    public void shareItem(ShareInfo item, FileListCallback listener) {
        ShareFileManager.getInstance().downloadShareFile(item.location, item.name, item.size, new FileStateCallback() {
            @Override
            public void onFileReady(File of) {
                // A ready file is added and the next item is started. On the last item, the
                // listener is called only while TransferState.syncing is false; otherwise the
                // collected files are not delivered.
                if (!queue.isEmpty()) {
                    Log.e("aaa", "分享------002");
                    sharedFiles.add(of);
                    shareItem(queue.remove(0), listener);
                } else {
                    if (!TransferState.syncing) {
                        Log.e("aaa", "分享------003");
                        sharedFiles.add(of);
                        listener.onFilesLoaded(sharedFiles);
                    }else
                        Log.e("aaa", "用户取消分享---取消下载2" );
                }
            }

            @Override
            public void onDone() {
                // Completion without a file moves on to the next item without adding anything, so
                // sharedFiles can hold fewer entries than were queued.
                if (!queue.isEmpty()) {
                    Log.e("aaa", "分享------000");
                    shareItem(queue.remove(0), listener);
                }else {
                    if (!TransferState.syncing) {
                        Log.e("aaa", "分享------001");
                        listener.onFilesLoaded(sharedFiles);
                    }else
                        Log.e("aaa", "用户取消分享---取消下载1" );
                }

            }
        });
    }

    /**
     * Holds the location, name and size passed to the download call. toString leaves out size.
     */
    public static class ShareInfo {
        String name;
        String location;
        long size;

        public ShareInfo(String location, String name, long size) {
            this.location = location;
            this.name = name;
            this.size = size;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("DownloadInfo{");
            sb.append("location='").append(location).append('\'');
            sb.append(", name='").append(name).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

}
