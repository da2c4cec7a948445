/*
 * Scans the album, receives the files split into small and large, and uploads each group with a
 * different uploader. Per-file events are forwarded to the stored TransferDetailCallback, tagged
 * Common or Bulk. The commonDone and bulkDone flags record each group's completion, and once both
 * are set, All is reported through onCancelled. startUploadSession must run first, because it
 * resets the flags and stores the listener that every callback dereferences.
 */
package com.cydedex.upload;

import android.util.Log;

import com.cydedex.netdisk.callback.FileBatchCallback;
import com.cydedex.netdisk.callback.TransferCallback;
import com.cydedex.netdisk.callback.TransferDetailCallback;
import com.cydedex.netdisk.callback.TransferProgressCallback;
import com.cydedex.media.MediaUtils;
import com.cydedex.netdisk.model.TransferState;

import java.io.File;
import java.util.ArrayList;

public class UploadSession {


    private static UploadSession instance = new UploadSession();
    private TransferDetailCallback listener;
    /**
     * The running flag is package-private. Both done flags are reset at the start of each session,
     * so a previous run's completion cannot trigger All.
     */
    boolean running, commonDone, bulkDone;

    public UploadSession() {
        commonDone = false;
        bulkDone = false;
    }

    public static UploadSession getInstance() {
        return instance;
    }

    public void startUploadSession(boolean running, String dirId, TransferDetailCallback listener) {
        this.running = running;
        this.listener = listener;
        commonDone = false;
        bulkDone = false;

        // When MediaUtils.canDownload returns false, the session is marked stopped and no scan
        // starts, so the listener gets no callback.
        if (!MediaUtils.canDownload()) {
            Log.e("aaa", "------------------------  005  " + TransferState.paused +"   " + TransferState.cancelled);
            TransferState.stopped = true;
            return;
        }

        Log.e("aaa", "------------------------  006  "+ TransferState.paused +"   " + TransferState.cancelled);

        scanAndUpload(running, dirId);
    }

    public void scanAndUpload(boolean running, String dirId) {
        // Inverse of running: a session started with running false is marked stopped before the
        // scan begins.
        TransferState.stopped = !running;
        Log.e("aaa", "------------------------  007  isStop  " + TransferState.stopped);
        AlbumScanner.getInstance().startScan(new FileBatchCallback() {
            @Override
            public void onBatchDone(int count, ArrayList<File> smallFiles, ArrayList<File> largeFiles) {
                Log.e("aaa", "------------------------  009" );
                int len = smallFiles.size() + largeFiles.size();
                // With no files, neither uploader starts and the done flags stay false, so the
                // listener never receives All.
                if(len == 0) {
                    Log.e("aaa", "所有文件上传完成了===============");
                    return;
                }

                // Both uploads start back to back, and whichever finishes second reports All. If
                // small files finish first, only Common is reported at that point; All follows
                // when the large-file batch sets bulkDone.
                uploadSmallFiles(dirId, smallFiles);
                uploadLargeFiles(dirId, largeFiles);

            }
        });
    }

    public void uploadSmallFiles(String dirId, ArrayList<File> files) {
        Log.e("aaa", "上传小文件   " + files.size());
        CommonFileUploader.withFiles(files).start(dirId, new TransferProgressCallback() {
            @Override
            public void onFileProgress(File file, TransferState.TransferType type, int percent) {
                // The reported type is replaced with Common whatever the uploader passed in.
                listener.onFileProgress(file, TransferState.TransferType.Common, percent);
            }

            @Override
            public void onCancelled(TransferState.TransferType type) {
                Log.e("aaa", "上传普通文件完成   ######   第二层" );
                // Here the done flags are set from the type this uploader reports. The
                // large-file callback sets bulkDone when its batch finishes.
                switch (type) {
                    case Common:
                        commonDone = true;
                        break;
                    case Bulk:
                        bulkDone = true;
                        break;
                }

                // Common completion is forwarded every time, whichever type set the flag.
                listener.onCancelled(dirId, TransferState.TransferType.Common);
                if (UploadSession.this.commonDone && UploadSession.this.bulkDone) {
                    listener.onCancelled(dirId, TransferState.TransferType.All);
                }

            }

            @Override
            public void onFileError(File file, TransferState.TransferType type) {
                listener.onFileError(dirId, file, TransferState.TransferType.Common);
            }

            @Override
            public void onFileDone(File file, TransferState.TransferType type) {
                listener.onFileError(dirId, file, TransferState.TransferType.Common);
            }
        });
    }

    public void uploadLargeFiles(String dirId, ArrayList<File> files) {
        Log.e("aaa", "上传大文件   " + files.size());
        UploadDispatcher.getInstance().start(files, dirId, new TransferCallback() {
            @Override
            public void onFileDone(File file, TransferState.TransferType type) {
                Log.e("aaa", "上传单个大文件   #######   第四层" );
                listener.onFileDone(file, TransferState.TransferType.Bulk);
            }

            @Override
            public void onCancelled(TransferState.TransferType type) {
                Log.e("aaa", "上传全部大文件   #######   第四层" );
                // Set unconditionally when the large batch ends. Unlike the small-file path, no
                // separate Bulk completion is forwarded; only All is sent, and only if commonDone
                // is already true.
                bulkDone = true;
                if (commonDone && bulkDone) {
                    listener.onCancelled(dirId, TransferState.TransferType.All);
                }

            }

            @Override
            public void onFileError(File file, TransferState.TransferType type) {
                Log.e("aaa", "上传单个大文件   #####   第四层" );
                listener.onFileError(dirId, file, TransferState.TransferType.Bulk);
            }
        });
    }


}
