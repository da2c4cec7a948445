/*
 * Uploads one local file to a cloud disk in chunks, with the file-level server call and the
 * splitting running on one single-threaded executor. upload() hashes the file and calls
 * requestUploadInfo(), which sends the file metadata (plus a cover image for image files) and
 * reads back a fileId, a chunk layout and the indexes the server already holds. If the server
 * returns "ok", initChunkRanges() computes byte ranges and splitFile() copies each range to a temp
 * part file; startChunks() then feeds the parts one at a time through uploadNextChunk(). Every
 * stage reads and writes the instance fields of the shared singleton, so a new upload() overwrites
 * the state of one still running, and every outcome reaches the caller through
 * callback.onCancelled with a type and code.
 */
package com.cydedex.upload;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.cydedex.netdisk.callback.TransferListCallback;
import com.cydedex.netdisk.callback.TransferResultCallback;
import com.cydedex.media.MediaUtils;
import com.cydedex.netdisk.model.TransferProgress;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.netdisk.model.TransferState.TransferType;
import com.cydedex.cloud.transfer.CloudHttpClient;
import com.cydedex.cloud.transfer.ShareFileManager;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.HttpRequest;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.Logger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 调用上传接口，如果是秒传的情况。提示。  还有是上传的情况，都执行此方法
 */
public class FileUploader {
    private static FileUploader INSTANCE = new FileUploader();
    /**
     * One worker thread runs the queued tasks in order; the queue holds 64 tasks, and when it is
     * full the handler below drops the oldest queued task to admit the new one.
     */
    private ThreadPoolExecutor executor;
    /**
     * Replaced on each upload() call; the task, the response handling and the chunk loop all read
     * this field when they run, not the value passed at queue time.
     */
    private TransferResultCallback callback;
    private String dirId;
    private RejectedExecutionHandler rejectedHandler = new ThreadPoolExecutor.DiscardOldestPolicy();
    /**
     * Chunk indexes the server reported as already stored; chunks whose index is in this list are
     * counted without being sent.
     */
    ArrayList<Integer> uploadedChunks = new ArrayList<Integer>();
    String fileId;
    int chunkCount;
    /**
     * Read with getInt and widened, so a server value above Integer.MAX_VALUE cannot be
     * represented here.
     */
    long suggestChunkSize;
    File file;
    /**
     * Part files still waiting to upload; uploadNextChunk() removes them from the front, so they
     * go out in index order.
     */
    ArrayList<TransferProgress> pendingChunks;
    //完成分片的数量
    int completedCount = 0;
    /**
     * Byte ranges built by initChunkRanges() and read by SplitFileTask; the task must run after
     * the ranges are filled, which splitFile() ensures by being called right after.
     */
    ArrayList<ChunkRange> chunkRanges = new ArrayList<ChunkRange>();
    public static FileUploader getInstance() {
        return INSTANCE;
    }
    public FileUploader() {
        executor = new ThreadPoolExecutor(1,  1, 10, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(64),  rejectedHandler);
    }

    /**
     * 计算文件MD5值
     * @param file
     * @param dirId
     * @param callback
     */
    public void upload(final File file, final String dirId, final TransferResultCallback callback){
        this.dirId = dirId;
        this.callback = callback;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A null file reports Split code 0 and an empty hash reports Split code 1, in both
                // cases before any network call.
                if (file == null) {
                    Logger.logInfoWithTag("aaa", "第一步   获取MD5:  " + "文件为空" + "  ");
                    FileUploader.this.callback.onCancelled(TransferType.Split, 0);
                    return;
                }
                String MD5 = MediaUtils.md5Of(file);
                if (TextUtils.isEmpty(MD5)) {
                    FileUploader.this.callback.onCancelled(TransferType.Split, 1);
                    return;
                }

                Logger.logInfoWithTag("aaa", "第一步   获取MD5:  " + MD5 + "  " + file.getName());

                // Runs on the executor thread, so the blocking HTTP call below does not run on the
                // caller's thread.
                requestUploadInfo(MD5, file);
            }
        });
    }

    public void startChunks(ArrayList<TransferProgress> chunks) {
        pendingChunks = chunks;
        uploadNextChunk();
    }

    /**
     * 请求秒传或者上传
     * @param MD5
     * @param file
     */
    public void requestUploadInfo(final String MD5, final File file) {
        Log.e("aaa", "getUploadInfo=========================================================  AAA  " + file.getName());

        final HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.tryUploadByChunkPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("dirId", dirId);
        request.addParam("name", file.getName());

        request.addLongParam("size", file.length());
        request.addParam("MD5", MD5);
        request.addParam("mediaType", MediaUtils.getMimeType(file));
        // File times are sent in whole seconds: 12345 ms becomes 12.
        request.addLongParam("createTime", file.lastModified()/1000);
        request.addLongParam("lastModifyTime", file.lastModified() / 1000);

        this.file = file;

        Logger.logInfoWithTag("aaa", "获取上传信息   "+request.buildUrl()+"  "+request.rawParams());

        MultipartBody body = null;
        // Only image files get a cover: a frame at time 0 is scaled, saved under a
        // millisecond-timestamp name, and sent as the multipart part "cover"; otherwise body stays
        // null.
        if(MediaUtils.isImageFile(file.getName())){
            Bitmap frame = MediaUtils.extractFrame(file.getAbsolutePath(), 0L);
            if (frame != null) {
                Logger.logInfoWithTag("aaa", "封面大小   "+frame.getWidth()+"   "+frame.getHeight());
                frame = MediaUtils.scaleCover(frame);
                Logger.logInfoWithTag("aaa", "压缩大小   "+frame.getWidth()+"   "+frame.getHeight());
                File frame_file = MediaUtils.saveCover(frame, System.currentTimeMillis()+".jpg");
                Logger.logInfoWithTag("aaa", "文件路径   "+frame_file.getAbsolutePath());
                body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("cover", frame_file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), frame_file))
                        .build();
            }
        }
        try {
            String rawResponse = CloudHttpClient.getInstance().executeWithBody(request, body).body().string();
            Logger.logErrorTagged("aaa", "第二步   获取文件ID success:  "+ rawResponse);
            JSONObject json = new JSONObject(rawResponse);

            String result = json.getString("result");
            // Result "101500004" reports Bulk code 3 and uploads nothing.
            if(result.contentEquals("101500004")){
                Logger.logInfoWithTag("aaa", "文件以及上传过了  ");
                callback.onCancelled(TransferType.Bulk, 3);

            } else if (result.contentEquals("ok")) {
                JSONObject data = json.getJSONObject("data");

                fileId = data.getString("fileId");
                chunkCount = data.getInt("chunkCount");
                suggestChunkSize = data.getInt("suggestChunkSize");
                // A layout that fails the check is reported as Bulk code 2, the same code used for
                // other failed responses and exceptions.
                if (!isValidChunkLayout(file.length(), chunkCount, suggestChunkSize)) {
                    Logger.logInfoWithTag("aaa", "请求上传信息失败  ");
                    callback.onCancelled(TransferType.Bulk, 2);
                    return;
                }
                JSONArray uploadedList = data.getJSONArray("uploadedList");
                // Both counters are reset only on an "ok" response, right before this upload's
                // list of stored chunks is loaded.
                uploadedChunks.clear();
                completedCount = 0;
                for(int ii=0; ii<uploadedList.length(); ii++) {
                    JSONObject chunk = uploadedList.getJSONObject(ii);
                    int index = chunk.getInt("index");
                    uploadedChunks.add(index);
                }

                for (int index : uploadedChunks) {
                    Logger.logInfoWithTag("aaa", "已经上传的分片    "+index);
                }

                initChunkRanges(file, chunkCount, suggestChunkSize);

                splitFile();

            } else if (result.contentEquals("101500000")) {
                // For "101500000" the running state is reset and an event 427 is posted; no
                // callback method is called on this path.
                TransferState.resetRunning(true);
                PermissionResultPoster.postResult(new EventMessage(427));
            } else {
                Logger.logInfoWithTag("aaa", "请求上传信息失败  ");
                callback.onCancelled(TransferType.Bulk, 2);
            }
        } catch (Exception e) {
            Logger.logInfoWithTag("aaa", "请求上传信息失败   " + e.toString());
            callback.onCancelled(TransferType.Bulk, 2);
        }
    }

    /**
     * Rejects negative counts and sizes below 1 (which also prevents division by zero), then
     * requires the last chunk to start inside the file or at its end. Example: length 10, size 4
     * gives 10/4 = 2, so up to 3 chunks pass; 4 chunks fail because chunk 3 would start at byte
     * 12. A count of 0 passes, since -1 <= anything non-negative.
     */
    private static boolean isValidChunkLayout(long fileLength, int chunkCount, long chunkSize) {
        if (chunkCount < 0 || chunkSize < 1) {
            return false;
        }
        // Computed as a long so that chunkCount - 1 cannot overflow for any int count.
        return chunkCount - 1L <= fileLength / chunkSize;
    }

    /**
     * 从文件数组拿一个chunk去上传
     */
    public void uploadNextChunk() {
        // The chain ends only when the list is empty: Split code 5 if fewer chunks were counted
        // than chunkCount, otherwise Split code 6.
        if (pendingChunks.isEmpty()) {
            if (completedCount < chunkCount) {
                callback.onCancelled(TransferType.Split, 5);
            } else {
                callback.onCancelled(TransferType.Split, 6);
            }
            return;
        }

        TransferProgress chunk = pendingChunks.remove(0);
        if (uploadedChunks.contains(chunk.getProgress())) {
            Logger.logErrorTagged("aaa", "====>  分片 "+chunk.getProgress()+"已经上传");
            // A chunk the server already has is counted and the next one is taken at once, by
            // recursion, without queueing a task.
            completedCount++;
            uploadNextChunk();
            return;
        }

        // The next chunk is started only from inside this callback, so at most one chunk upload is
        // in flight at a time.
        executor.execute(new ChunkUploadTask(chunk, new TransferResultCallback() {
            @Override
            public void onFileDone(File key, TransferType type) {
                //上传分片文件失败
                //上传下一个分片
                Logger.logInfoWithTag("aaa", "上传分片文件失败   #####   第二层");
                uploadNextChunk();
            }

            @Override
            public void onFileError(File key, TransferType type) {
                //上传分片文件成功   计数后上传下一个分片
                Logger.logInfoWithTag("aaa", "上传分片文件成功   #####   第二层");
                // completedCount is increased only on this path; the onFileDone path above moves
                // on without counting.
                completedCount++;
                uploadNextChunk();
            }

            @Override
            public void onCancelled(TransferType type, int code) {

            }
        }));
    }

    public void initChunkRanges(File file, int chunkCount, long suggestChunkSize) {
        Log.e("aaa", "initSplitInfo=========================================================  BBB  " + file.getName());

        chunkRanges.clear();
        long fileLength = file.length();
        // The int count times the long size is evaluated in long arithmetic.
        long splitSize = chunkCount * suggestChunkSize;
        // Both branches give the same ranges: every chunk is suggestChunkSize long and the last
        // one ends at fileLength. Example: length 10, size 4, count 3 gives [0,4), [4,8), [8,10);
        // length 10, size 4, count 2 takes the second branch and gives [0,4), [4,10).
        if(splitSize >= fileLength) {
            Logger.logInfoWithTag("aaa", "第一种情况=====  AAA  "+"分片大小*分片数："+splitSize + "   分片数："+chunkCount + "   分片大小："+suggestChunkSize + "   文件大小："+fileLength);
            for(int ii=0; ii<chunkCount; ii++) {
                if(ii == (chunkCount-1)){
                    Logger.logInfoWithTag("aaa", "000");
                    // start plus (fileLength - start) reduces to fileLength, so the last range
                    // always ends at the end of the file.
                    chunkRanges.add(new ChunkRange(ii, suggestChunkSize*ii, suggestChunkSize*ii+(fileLength-suggestChunkSize*ii)));//最后一片分片结束字节数
                }else {
                    Logger.logInfoWithTag("aaa", "001");
                    chunkRanges.add(new ChunkRange(ii, suggestChunkSize*ii, suggestChunkSize*(ii+1)));
                }
            }
        } else {
            Logger.logInfoWithTag("aaa", "第二种情况=====  BBB  "+splitSize + "   "+chunkCount + "   "+suggestChunkSize + "   "+fileLength);
            for(int ii=0; ii<chunkCount; ii++) {
                if(ii == (chunkCount-1)) {
                    chunkRanges.add(new ChunkRange(ii, suggestChunkSize*ii, fileLength));//最后一片分片结束字节数
                }else {
                    chunkRanges.add(new ChunkRange(ii, suggestChunkSize*ii, suggestChunkSize*(ii+1)));
                }
            }
        }
    }

    /**
     * 分片文件，分片成功后开始上传分片
     */
    public void splitFile() {
        // Queued behind the task that is currently running requestUploadInfo(), so splitting
        // starts after that task returns.
        executor.execute(new SplitFileTask(file, new TransferListCallback() {
            @Override
            public void onListLoaded(ArrayList<TransferProgress> clips) {
                Log.e("aaa", "startSplitFile========================================================  CCC  " + file.getName());
                // A null list (split exception) or an empty list (no ranges) reports Split code 4.
                if (clips == null || clips.isEmpty()) {
                    callback.onCancelled(TransferType.Split, 4);
                } else {
                    startChunks(clips);
                }
            }
        }));
    }

    /**
     * 上传分片文件
     */
    class ChunkUploadTask implements Runnable {
        private TransferProgress chunk;
        private TransferResultCallback callback;

        public ChunkUploadTask(TransferProgress chunk, TransferResultCallback callback) {
            this.chunk = chunk;
            this.callback = callback;
        }

        @Override
        public void run() {
            HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.diskUploadFileChunkPath);
            File chunkFile = chunk.getFile();

            // Here getProgress() is used as the chunk index. In this branch only a log line is
            // written and the callback is never called, so no next chunk is started from this
            // task.
            if(uploadedChunks.contains(chunk.getProgress())){
                Log.e("aaa", "分片信息已经上传了    无需上传   "+chunk.getProgress());
                Logger.logInfoWithTag("aaa", "上传第"+chunk.getProgress()+"个分片"+"  Index:"+chunk.getProgress()+"  start:"+chunk.getTotalBytes()+"  size:"+chunk.getDoneBytes());
            }else {
                request.addParam("token", LoginManager.getToken());
                request.addIntParam("chunkIndex", chunk.getProgress());
                // getTotalBytes() is sent as the byte offset and getDoneBytes() as the size,
                // matching the start and part length SplitFileTask passed when it built the
                // TransferProgress.
                request.addLongParam("chunkOffset", chunk.getTotalBytes());
                request.addLongParam("chunkSize", chunk.getDoneBytes());
                request.addParam("fileId", fileId);
                request.addParam("chunkMD5", MediaUtils.md5Of(chunkFile));
                // The callback passed here is the one built in uploadNextChunk(), and it decides
                // which chunk goes next.
                ShareFileManager.getInstance().uploadSplitFile(request, FileUploader.this.file, chunkFile, callback);
                Logger.logInfoWithTag("aaa", "上传第"+chunk.getProgress()+"个分片"+"  Index:"+chunk.getProgress()+"  start:"+chunk.getTotalBytes()+"  size:"+chunk.getDoneBytes());
            }
        }
    }

    class ChunkRange {
        int index;
        long start;
        long end; //[start, end)

        public ChunkRange(int index, long start, long end) {
            this.index = index;
            this.start = start;
            this.end = end;
        }

        /**
         * Length of the half-open range; a range with start equal to end gives 0.
         */
        public long getLength() {
            return (end - start);
        }
    }

    /**
     * 文件分片
     */
    class SplitFileTask implements Runnable {
        private File source;
        private TransferListCallback listener;

        public SplitFileTask(File file, TransferListCallback listener) {
            source = file;
            this.listener = listener;
        }

        @Override
        public void run() {
            ArrayList<TransferProgress> chunks = new ArrayList<TransferProgress>();
            // Parts from an earlier split are deleted first, so the directory holds only this
            // file's parts; part names reuse the index, so old files would otherwise be
            // overwritten or left behind.
            File chunkDir = TransferState.splitDir;
            if (chunkDir.exists()==false) {
                chunkDir.mkdir();
            } else {
                File[] cacheFiles = chunkDir.listFiles();
                for (File temp : cacheFiles) {
                    temp.delete();
                }
            }

            try{
                for(ChunkRange range : chunkRanges){
                    byte[] temp = new byte[8192];
                    // A new reader is opened and closed for each range, seeking straight to that
                    // range's start.
                    RandomAccessFile raf = new RandomAccessFile(source, "r");
                    File chunk;
                    try {
                        raf.seek(range.start);
                        String name = "part"+range.index+".temp";
                        chunk = new File(chunkDir, name);
                        if(!chunk.exists()){
                            chunk.createNewFile();
                        }
                        FileOutputStream fos = new FileOutputStream(chunk);
                        try {
                            int len=0;
                            long total=0;
                            long length = range.getLength();
                            while(total < length
                                    && (len=raf.read(temp, 0, (int) Math.min(temp.length, length - total)))>0){
                                fos.write(temp, 0, len);
                                total += len;
                            }
                            Logger.logInfoWithTag("aaa", "分片大小Util  "+chunk.length()+"  "+chunk.getName());
                        } finally {
                            fos.close();
                        }
                    } finally {
                        raf.close();
                    }

                    // The stored length is the part file's actual size, which can be less than the
                    // range if the source file was shorter than expected.
                    TransferProgress clip = new TransferProgress(range.index, range.start, chunk.length(),
                            chunkRanges.size(), MediaUtils.md5Of(chunk), chunk);
                    chunks.add(clip);
                }
                // The listener is called once with all parts, or once with null if any part
                // failed, so a partial list is never delivered.
                listener.onListLoaded(chunks);
            }catch(Exception e){
                listener.onListLoaded(null);
                Logger.logInfoWithTag("aaa", "异常   "+e.toString());
            }
        }
    }
}
