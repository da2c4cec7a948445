/*
 * Sends a list of files one at a time through FileUploader and reports each file to a
 * TransferCallback as Bulk. Non-media files are recorded in the backup database and skipped. For
 * the rest, FileUploader's onCancelled carries the final result and starts the next file, while
 * its other two callbacks are only forwarded. TransferState flags can halt the chain between
 * files.
 */
package com.cydedex.upload;

import android.util.Log;

import com.cydedex.CydedexApp;
import com.cydedex.netdisk.callback.TransferCallback;
import com.cydedex.netdisk.callback.TransferResultCallback;
import com.cydedex.netdisk.db.BackupDatabase;
import com.cydedex.netdisk.db.BackupRecord;
import com.cydedex.media.MediaUtils;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Uploads a list of files one at a time
 */
public class UploadDispatcher {

    private static UploadDispatcher sInstance = new UploadDispatcher();

    public static UploadDispatcher getInstance() {
        return sInstance;
    }

    private TransferCallback listener;
    private String dirId;
    private static BackupDatabase dao = new BackupDatabase(CydedexApp.getAppContext());
    private ArrayList<File> files;

    /**
     * The list reference is stored before the check; a null or empty list reports onCancelled at
     * once and never reaches uploadNext.
     */
    public void start(ArrayList<File> files, String dirId, TransferCallback callback) {
        this.dirId = dirId;
        this.files = files;
        listener = callback;
        if (files == null || files.isEmpty()) {
            listener.onCancelled(TransferState.TransferType.Bulk);
            return;
        }
        uploadNext();
    }

    /**
     * Same guard order as the common uploader: running or enabled returns silently, an empty list
     * reports onCancelled, and initialized clears the rest without a callback.
     */
    public void uploadNext() {

        if (TransferState.running) {
            return;
        }
        if (TransferState.enabled) {
            Log.e("aaa", "已经退出登陆 后台停止b");
            return;
        }
        if (files.isEmpty()) {
            listener.onCancelled(TransferState.TransferType.Bulk);
            return;
        }
        if (TransferState.initialized) {
            files.clear();
            return;
        }
        // Removing the head consumes the caller's list one file per call.
        File file = files.remove(0);
        // A file that is neither image nor video is recorded as backed up and reported as an
        // error, and the next file is started.
        if (!MediaUtils.isImageFile(file.getName()) && !MediaUtils.isVideoFile(file.getName())) {
            dao.insertBackup(new BackupRecord(CryptoUtil.md5(file.getAbsolutePath()),
                    file.getAbsolutePath(), "0", "0", "0"));
            listener.onFileError(file, TransferState.TransferType.Bulk);
            uploadNext();
            return;
        }
        // Only this callback's onCancelled moves on to the next file.
        FileUploader.getInstance().upload(file, dirId, new TransferResultCallback() {
            @Override
            public void onCancelled(TransferState.TransferType type, int i) {
                // Codes 3 and 6 are those BigFileUploader reports for a file already on the server
                // and for a chunk list finished with every chunk completed; only for these is a
                // backup record added, and only when none exists.
                if ((i == 3) || (i == 6)) {
                    if (dao.queryBackup(CryptoUtil.md5(file.getAbsolutePath())) == null) {
                        dao.insertBackup(new BackupRecord(CryptoUtil.md5(file.getAbsolutePath()),
                                file.getAbsolutePath(), "0", "0", "0"));
                    }
                }
                Log.e("aaa", "上传大文件   " + i);
                // Every code, success or not, is reported as onFileError before the next file
                // starts.
                listener.onFileError(file, TransferState.TransferType.Bulk);
                uploadNext();
            }

            @Override
            public void onFileDone(File file, TransferState.TransferType type) {
                Logger.logInfoWithTag("aaa", "上传单个分片失败   ######   第三层");
                listener.onFileDone(file, TransferState.TransferType.Bulk);
            }

            @Override
            public void onFileError(File file, TransferState.TransferType type) {
                Logger.logInfoWithTag("aaa", "上传单个分片成功   ######   第三层");
                listener.onFileError(file, TransferState.TransferType.Bulk);
            }
        });
    }
}
