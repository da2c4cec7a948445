/*
 * Starts album backup sessions and refreshes the stored share size. startUpload hands
 * TransferState.splitName as the directory id, plus an internal listener, to UploadSession; that
 * listener only logs completions by transfer type. refreshStatus reads data.size from the
 * share-info response into TransferState.lastSize. Parse errors and request failures leave the old
 * value unchanged.
 */
package com.cydedex.upload;

import android.util.Log;

import com.cydedex.CydedexApp;
import com.cydedex.netdisk.callback.MessageCallback;
import com.cydedex.netdisk.callback.TransferDetailCallback;
import com.cydedex.netdisk.db.BackupDatabase;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.cloud.transfer.ShareFileManager;
import com.cydedex.support.util.Logger;

import java.io.File;

import org.json.JSONObject;

public class UploadController {

    private static UploadController instance = new UploadController();
    /**
     * Built when the singleton is first initialised, so the application context must already be
     * available at that point.
     */
    private BackupDatabase cache = new BackupDatabase(CydedexApp.getAppContext());
    /**
     * Only onCancelled acts, logging which group (Common, Bulk or All) has finished. The
     * file-level events are received and ignored.
     */
    private TransferDetailCallback listener = new TransferDetailCallback() {

        @Override
        public void onFileDone(File file, TransferState.TransferType type) {

        }

        @Override
        public void onCancelled(String cloudId, TransferState.TransferType type) {
            switch (type) {
                case Common:
                    Logger.logInfoWithTag ( "aaa", "上传全部普通文件   ########   第三层" );
                    break;
                case Bulk:
                    Logger.logInfoWithTag ( "aaa", "上传全部大文件    ########   第五层" );
                    break;
                case All:
                    Logger.logInfoWithTag ( "aaa", "上传全部文件      ########   第六层" );
                    break;
            }
        }

        @Override
        public void onFileError(String cloudId, File file, TransferState.TransferType type) {

        }

        @Override
        public void onFileProgress(File file, TransferState.TransferType type, int percent) {
        }
    };

    public static UploadController getInstance() {
        return instance;
    }


    /**
     * Package-private and true by default; when it is false, startUpload does nothing.
     */
    boolean enabled = true;
    public void startUpload(boolean autoBackup) {
        if (enabled) {
            // autoBackup becomes the session's running flag, and scanAndUpload sets
            // TransferState.stopped to its inverse.
            UploadSession.getInstance().startUploadSession(autoBackup, TransferState.splitName, listener);

        }

    }

    public void refreshStatus() {
        ShareFileManager.getInstance().requestShareInfo(new MessageCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    // Expects a response shaped like {"data":{"size":123}}. A missing key or bad
                    // JSON throws, and the catch leaves lastSize unchanged.
                    TransferState.lastSize = new JSONObject(json).getJSONObject("data").getLong("size");
                    Log.e("aaa", "------ 刷新状态   " + TransferState.lastSize);
                }catch (Exception e) {

                }
            }
            @Override
            public void onFailure(String desc) {

            }
        });
    }
}
