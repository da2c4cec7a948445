/*
 * Uploads a batch of files into one cloud folder as two chains that run side by side. Files under
 * 128 MiB are posted whole, one at a time, on a single-thread executor, and larger ones go one at
 * a time to BigFileUploader. Each chain takes its next file only after the previous one reports
 * back, and it stops scheduling while TransferState.running or enabled is set. Event 426 posts the
 * finished and total counts. The chain that empties second triggers onCancelled with
 * TransferType.All. startUpload must run first, because it sets the callback, the database and
 * both lists.
 */
package com.cydedex.upload;

import android.util.Log;

import com.cydedex.netdisk.db.AlbumTask;
import com.cydedex.netdisk.db.BackupDatabase;
import com.cydedex.netdisk.callback.TransferDetailCallback;
import com.cydedex.netdisk.callback.TransferResultCallback;
import com.cydedex.media.MediaUtils;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.cloud.transfer.CloudHttpClient;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.HttpRequest;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.Logger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UploadTask {
    //上传目标文件夹id
    private String folderId;

    //普通文件使用单线程上传
    private RejectedExecutionHandler rejectedHandler = new ThreadPoolExecutor.DiscardOldestPolicy();
    /**
     * One worker with a queue of 1024. Each task schedules its successor from its own finally
     * block, so at most one small upload waits behind the running one. The worker thread exits
     * after five idle minutes.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.MINUTES,new LinkedBlockingQueue<Runnable>(1024), rejectedHandler);
    private ArrayList<File> largeFiles;     //大文件列表
    private ArrayList<File> smallFiles;     //小文件列表

    private TransferDetailCallback uploadCallback;
    /**
     * The BackupDatabase passed to startUpload. Each file's AlbumTask row is written through it.
     */
    BackupDatabase progressListener;

    boolean smallFilesDone = false;         //小文件上传完成标识
    boolean largeFilesDone = false;         //大文件上传完成标识

    private int totalCount =0;//总任务条数
    private int finishedCount = 0;//完成任务数

    public UploadTask(String folderId) {
        this.folderId = folderId;
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Marks one chain finished and returns true only when both are marked. For example, if the
     * small list empties first this returns false, and the large chain's later call returns true.
     */
    private synchronized boolean markDone(boolean small) {
        if (small) {
            smallFilesDone = true;
        } else {
            largeFilesDone = true;
        }
        return smallFilesDone && largeFilesDone;
    }

    /**
     * Synchronized because both chains call it, and small uploads run on the executor thread.
     */
    private synchronized int incrementFinished() {
        return ++finishedCount;
    }

    public void uploadNextSmall(){
        // Returns without scheduling anything, which leaves this chain stalled until the method is
        // called again.
        if(TransferState.running){
            return;
        }
        if(TransferState.enabled){
            Log.e("aaa","已经退出登录1");
            return;
        }
        if(smallFiles.isEmpty()){
            Logger.logInfoWithTag("aaa","上传普通文件完成   #####   第一层");
            if (markDone(true)) {
                Log.e("aaa","callback(4)");
                uploadCallback.onCancelled(folderId, TransferState.TransferType.All);
            }
            return;
        }

        // Takes the head of the list, so small files are uploaded in list order.
        executor.execute(new FileUploadTask(smallFiles.remove(0), folderId));
    }

    class FileUploadTask implements Runnable{

        private File file;
        private String folderId;

        public FileUploadTask(File file, String folderId){
            this.file=file;
            this.folderId=folderId;
        }

        @Override
        public void run(){
            // Files that are neither images nor videos are counted as finished and skipped, and
            // the chain continues with the next small file.
            if (!(MediaUtils.isImageFile(file.getName()) || MediaUtils.isVideoFile(file.getName()))) {
                uploadCallback.onFileError(folderId, file, TransferState.TransferType.Common);
                PermissionResultPoster.postResult(new EventMessage(426, incrementFinished(), totalCount));
                uploadNextSmall();
                return;
            }
            //将文件状态改成上传中
            AlbumTask syncTask = new AlbumTask(folderId, file.getPath(), 0, 1, "");
            // Updates the row when queryAlbumTask finds one and inserts otherwise. Status 1 is
            // written before the upload and status 2 after a successful result.
            if (progressListener.queryAlbumTask(syncTask) != null) {
                progressListener.updateAlbumTask(syncTask);
            } else {
                progressListener.insertAlbumTask(syncTask);
            }

            HttpRequest httpRequest = new HttpRequest(ApiUrls.HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.diskUploadFilePath);
            httpRequest.addParam("token",LoginManager.getToken());
            httpRequest.addParam("dirId",folderId);
            httpRequest.addParam("MD5", CryptoUtil.fileMd5(file.getAbsolutePath()));
            httpRequest.addLongParam("size",file.length());
            httpRequest.addParam("name",file.getName());
            httpRequest.addParam("mediaType",MediaUtils.getMimeType(file));
            // Milliseconds are converted to epoch seconds, so 5000 ms gives 5. Both time fields
            // send the last-modified time.
            httpRequest.addLongParam("createTime",file.lastModified()/1000);
            httpRequest.addLongParam("lastModifyTime",file.lastModified()/1000);
            String filetype = MediaUtils.isImageFile(file.getAbsolutePath())?"image":(MediaUtils.isVideoFile(file.getAbsolutePath())?"video":"file");
            MultipartBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(filetype,
                            file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"),file)).build();
            try{
                // Blocks the executor thread until the reply arrives, which keeps small uploads
                // strictly one after another.
                Response response = CloudHttpClient.getInstance().executeWithBody(httpRequest,formBody);
                String rawJson = response.body().string();
                String result = new JSONObject(rawJson).getString("result");

                // ok and 101500004 both store status 2 and call onFileError. 101500000 resets
                // TransferState and posts event 427. Any other result or exception calls
                // onFileDone.
                if(result.contentEquals("ok")){
                    //完成
                    Logger.logErrorTagged("aaa","上传普通文件成功a   ");
                    uploadCallback.onFileError(folderId, file, TransferState.TransferType.Common);
                    AlbumTask doneTask = new AlbumTask(folderId, file.getPath(), 0, 2, "");
                    if (progressListener.queryAlbumTask(doneTask) != null) {
                        progressListener.updateAlbumTask(doneTask);
                    } else {
                        progressListener.insertAlbumTask(doneTask);
                    }
                }else if(result.contentEquals("101500004")){
                    Log.e("aaa","文件已经存在x");
                    uploadCallback.onFileError(folderId, file, TransferState.TransferType.Common);
                    AlbumTask doneTask = new AlbumTask(folderId, file.getPath(), 0, 2, "");
                    if (progressListener.queryAlbumTask(doneTask) != null) {
                        progressListener.updateAlbumTask(doneTask);
                    } else {
                        progressListener.insertAlbumTask(doneTask);
                    }
                }else if(result.contentEquals("101500000")){
                    Logger.logErrorTagged("aaa","上传普通文件失败0   ."+rawJson);
                    TransferState.resetRunning(true);
                    uploadCallback.onFileDone(file, TransferState.TransferType.Common);
                    PermissionResultPoster.postResult(new EventMessage(427));
                }else{
                    Logger.logErrorTagged("aaa","上传普通文件失败1   ."+rawJson);
                    uploadCallback.onFileDone(file, TransferState.TransferType.Common);
                }
            }catch (Exception e){
                Logger.logErrorTagged("aaa","上传普通文件失败2"+e.toString());
                uploadCallback.onFileDone(file, TransferState.TransferType.Common);
            }finally {
                // Runs on every path through the try. The next file is queued first, then the
                // finished count is incremented and posted.
                uploadNextSmall();
                PermissionResultPoster.postResult(new EventMessage(426, incrementFinished(), totalCount));
            }
        }
    }

    public void uploadLargeFiles(ArrayList<File> files) {
        Log.e("aaa","上传大文件   "+files.size());
        largeFiles= files;
        uploadNextLarge();
    }

    public void uploadNextLarge(){
        // Has the same guards as uploadNextSmall. It is first called from startUpload on the
        // caller's thread, then from BigFileUploader's onCancelled.
        if(TransferState.running){
            return;
        }
        if(TransferState.enabled){
            Log.e("aaa","已经退出登录2");
            return;
        }
        if (largeFiles.isEmpty()) {
            if (markDone(false)) {
                Log.e("aaa","callback(4)");
                Log.e("bbb","上传完成=========="+"onAllFinished(folderId, NetConstants.FileType.All "+" "+"000");
                uploadCallback.onCancelled(folderId, TransferState.TransferType.All);
            }
            return;
        }
        final File largeFile = largeFiles.remove(0);
        // A non-media file is removed from the list without updating the counters, and the next
        // large file is scheduled.
        if (!(MediaUtils.isImageFile(largeFile.getName()) || MediaUtils.isVideoFile(largeFile.getName()))) {
            uploadNextLarge();
            return;
        }
        AlbumTask syncTask = new AlbumTask(folderId, largeFile.getPath(), 0, 1, "");
        if (progressListener.queryAlbumTask(syncTask) != null) {
            progressListener.updateAlbumTask(syncTask);
        } else {
            progressListener.insertAlbumTask(syncTask);
        }
        // Only onCancelled counts the file and moves the chain on. onFileDone and onFileError from
        // BigFileUploader leave the chain waiting.
        BigFileUploader.getInstance().startUpload(largeFile, folderId, new TransferResultCallback() {
            @Override
            public void onFileDone(File file, TransferState.TransferType bulk) {
                Logger.logInfoWithTag("aaa","上传单个分片失败   ######   第三层");
                uploadCallback.onFileDone(file, TransferState.TransferType.Bulk);
            }

            @Override
            public void onCancelled(TransferState.TransferType type, final int status) {
                // Only status 6 rewrites the row with status 2. Any other status leaves it at 1
                // but still counts the file and continues.
                if (status == 6) {
                    AlbumTask syncTask = new AlbumTask(folderId, largeFile.getPath(), 0, 2, "");
                    if (progressListener.queryAlbumTask(syncTask) != null) {
                        progressListener.updateAlbumTask(syncTask);
                    } else {
                        progressListener.insertAlbumTask(syncTask);
                    }
                }
                uploadCallback.onFileError(folderId, largeFile, TransferState.TransferType.Bulk);
                uploadNextLarge();
                PermissionResultPoster.postResult(new EventMessage(426, incrementFinished(), totalCount));
            }

            @Override
            public void onFileError(File file, TransferState.TransferType type) {
                Logger.logInfoWithTag("aaa","上传单个分片成功   ######   第三层");
            }
        });
    }

    public void uploadSmallFiles(ArrayList<File> files) {
        Log.e("aaa","上传小文件   "+files.size());
        smallFiles = files;
        uploadNextSmall();
    }


    public void startUpload(ArrayList<File> files, final BackupDatabase completeListener, final TransferDetailCallback uploadCallback) {

        // Resets the done flags and stores the callbacks for a new batch. It then splits the files
        // by size before starting both chains.
        totalCount = files.size();
        smallFilesDone = false;
        largeFilesDone = false;
        this.uploadCallback = uploadCallback;
        this.progressListener = completeListener;

        ArrayList<File> smallfiles = new ArrayList<>();
        ArrayList<File> largeFiles = new ArrayList<>();

        for (File file : files) {
            // 134217728 bytes is 128 MiB. A 127 MiB file goes to the small chain, and one of
            // exactly 128 MiB goes to the large chain.
            if (file.length() < 134217728L) {//小于128M
                smallfiles.add(file);
            } else {
                //大文件
                Log.e("aaa","大文件加入队列   -------------  A   ");
                largeFiles.add(file);
            }
        }

        if (smallfiles.size() + largeFiles.size() == 0) {
            Log.e("bbb","上传完成=========="+"onAllFinished(folderId, NetConstants.FileType.All  001");
            // With no files, neither chain starts and the final callback is called directly.
            uploadCallback.onCancelled(folderId, TransferState.TransferType.All);
            return;
        }

        // The small chain starts first, but its first task is only queued, so the large chain
        // starts right after on this thread.
        uploadSmallFiles(smallfiles);
        uploadLargeFiles(largeFiles);
    }
}
