/*
 * Uploads one file to the cloud disk in chunks and reports each outcome through onCancelled with
 * an integer code. startUpload hashes the file on a single-thread executor. requestUploadInfo then
 * gets the file id, chunk count, suggested chunk size and the indexes the server already stores.
 * initChunkRanges turns these into byte ranges, and splitFile queues a task that copies each range
 * into a temp file. uploadNextChunk sends the parts one at a time and queues the next only from
 * the previous part's callback. Every step reads and writes the singleton's fields, so only one
 * upload should run at a time.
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
import okhttp3.Response;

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

public class BigFileUploader {

    private static BigFileUploader sInstance = new BigFileUploader();

    public static BigFileUploader getInstance() {
        return sInstance;
    }

    /**
     * When the 64-slot queue is full, the oldest waiting task is dropped to admit the new one, and
     * no callback reports the dropped step.
     */
    private RejectedExecutionHandler rejectedHandler = new ThreadPoolExecutor.DiscardOldestPolicy(); // 拒绝策略：丢弃最旧的任务
    /**
     * One core and one maximum thread, so hashing, the info request, splitting and each chunk run
     * strictly one after another in submission order.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(64), rejectedHandler);

    /**
     * Chunk indexes the server reports as already stored; requestUploadInfo refills this list, and
     * it is checked before each chunk is sent.
     */
    ArrayList<Integer> uploadedIndexes = new ArrayList<>();
    /**
     * Counts chunks skipped as already stored plus those whose callback came back through
     * onFileError; it is compared with chunkCount once the chunk list is empty.
     */
    int completedChunks = 0;
    /**
     * Byte ranges built by initChunkRanges and read by FileSplitTask to cut the temp parts.
     */
    ArrayList<FileChunk> fileChunks = new ArrayList<>();

    private String dirId;
    private TransferResultCallback listener;
    
    /**
     * Parts still to send; uploadNextChunk removes from the front, so the list handed to
     * uploadChunks is consumed.
     */
    ArrayList<TransferProgress> chunks;
    File file;
    /**
     * Server-assigned id sent with every chunk request; chunkCount and chunkSize below come from
     * the same response.
     */
    String fileId;
    int chunkCount;
    long chunkSize;
    
    /**
     * dirId and the callback go into shared fields before the task is queued, so a second call
     * replaces them for an upload still in progress; the actual work happens on the executor
     * thread.
     */
    public void startUpload(File file, String dirId, TransferResultCallback callback) {
        this.dirId = dirId;
        listener = callback;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A null file ends the upload with Split code 0 before any server call.
                if (file == null) {
                    Logger.logInfoWithTag("aaa", "第一步   获取MD5:  " + "文件为空" + "  ");
                    listener.onCancelled(TransferState.TransferType.Split, 0);
                    return;
                }

                // Hashing runs on the executor thread, so a large file does not block the caller;
                // an empty hash ends the upload with Split code 1.
                String md5 = MediaUtils.md5Of(file);
                if (TextUtils.isEmpty(md5)) {
                    listener.onCancelled(TransferState.TransferType.Split, 1);
                    return;
                }

                Logger.logInfoWithTag("aaa", "第一步   获取MD5:  " + md5 + "  " + file.getName());
                requestUploadInfo(md5, file);
            }
        });
    }

    /**
     * Entry point once splitting is done; it starts the send loop with the first part.
     */
    public void uploadChunks(ArrayList<TransferProgress> chunks) {
        this.chunks = chunks;
        uploadNextChunk();
    }

    /**
     * Runs on the executor thread started by startUpload and blocks on the server call; on success
     * it goes straight into initChunkRanges and then splitFile.
     */
    public void requestUploadInfo(String md5, File file) {
        Log.e("aaa", "getUploadInfo=========================================================  AAA  " + file.getName());

        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.tryUploadByChunkPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("dirId", dirId);
        request.addParam("name", file.getName());
        request.addLongParam("size", file.length());
        request.addParam("MD5", md5);
        request.addParam("mediaType", MediaUtils.getMimeType(file));
        // Timestamps are sent in whole seconds, so 12,345 ms since the epoch becomes 12.
        request.addLongParam("createTime", file.lastModified() / 1000);
        request.addLongParam("lastModifyTime", file.lastModified() / 1000);
        // Saved for the later steps: FileSplitTask is built from this field, and each
        // ChunkUploadTask passes it to the upload call.
        this.file = file;

        Logger.logInfoWithTag("aaa", "获取上传信息   " + request.buildUrl());

        // Stays null unless the file is a video and a frame could be extracted, in which case a
        // scaled cover JPEG is attached as the "cover" part.
        MultipartBody multipartBody = null;
        if (MediaUtils.isVideoFile(file.getName())) {
            Bitmap bitmap = MediaUtils.extractFrame(file.getAbsolutePath(), 0L);
            if (bitmap != null) {
                Logger.logInfoWithTag("aaa", "封面大小   " + bitmap.getWidth() + "   " + bitmap.getHeight());
                Bitmap compressedBitmap = MediaUtils.scaleCover(bitmap);
                Logger.logInfoWithTag("aaa", "压缩大小   " + compressedBitmap.getWidth() + "   " + compressedBitmap.getHeight());
                File coverFile = MediaUtils.saveCover(compressedBitmap, System.currentTimeMillis() + ".jpg");
                Logger.logInfoWithTag("aaa", "文件路径   " + coverFile.getAbsolutePath());
                multipartBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("cover", coverFile.getName(),
                                RequestBody.create(MediaType.parse("application/octet-stream"), coverFile))
                        .build();
            }
        }

        Response response = null;
        JSONObject json;
        JSONArray array;
        String body, result;
        // Any exception here, including a JSON parse failure, reports Bulk code 2 to the
        // listener.
        try {
            // Synchronous call carrying the request parameters plus the optional cover body.
            response = CloudHttpClient.getInstance().executeWithBody(request, multipartBody);
            body = response.body().string();
            Logger.logInfoWithTag("aaa", "第二步   获取文件ID success:  " + body);
            json = new JSONObject(body);
            result = json.getString("result");
            // "101500004" ends with Bulk code 3, "101500000" resets TransferState and posts event
            // 427 without calling the listener, and any result other than "ok" ends with Bulk code
            // 2.
            if (result.contentEquals("101500004")) {
                //文件已以及上传过了
                Logger.logInfoWithTag("aaa", "文件以及上传过了  ");
                listener.onCancelled(TransferState.TransferType.Bulk, 3);
                return;
            }
            if (result.contentEquals("101500000")) {
                TransferState.resetRunning(true);
                PermissionResultPoster.postResult(new EventMessage(427));
                return;
            }
            if (!result.contentEquals("ok")) {
                Logger.logInfoWithTag("aaa", "请求上传信息失败  ");
                listener.onCancelled(TransferState.TransferType.Bulk, 2);
                return;
            }


            json = json.getJSONObject("data");
            fileId = json.getString("fileId");
            chunkCount = json.getInt("chunkCount");
            // The suggested size is read as an int and widened into the long field.
            chunkSize = json.getInt("suggestChunkSize");
            array = json.getJSONArray("uploadedList");

            JSONObject jsonObject;
            // Cleared and reset before filling, so indexes and counts from an earlier upload are
            // not carried over.
            uploadedIndexes.clear();
            completedChunks = 0;
            for (int i = 0; i < array.length(); i++) {
                jsonObject = array.getJSONObject(i);
                uploadedIndexes.add(jsonObject.getInt("index"));
            }

            for (Integer i : uploadedIndexes) {
                Logger.logInfoWithTag("aaa", "已经上传的分片    " + i);
            }

            // Ranges must exist before splitFile, whose task reads fileChunks; that task is queued
            // behind this one on the single thread, so it starts only after this method returns.
            initChunkRanges(file, chunkCount, chunkSize);

            splitFile();
        } catch (Exception e) {
            Logger.logInfoWithTag("aaa", "请求上传信息失败  " + e.toString());
            listener.onCancelled(TransferState.TransferType.Bulk, 2);
        }
    }

    /**
     * Drives the chunk loop: each call takes one part and skips it if the server already holds its
     * index; otherwise it queues a ChunkUploadTask whose callback calls this method again.
     */
    public void uploadNextChunk() {
        // With no parts left, the result depends on the count: chunkCount 4 with 3 completed
        // reports Split code 5, while 4 of 4 reports code 6.
        if (chunks.isEmpty()) {
            if (completedChunks < chunkCount)
                listener.onCancelled(TransferState.TransferType.Split, 5);
            else
                listener.onCancelled(TransferState.TransferType.Split, 6);
            return;
        }
        // getProgress is what ChunkUploadTask sends as the chunk index, so it is the value matched
        // against the server's stored indexes.
        TransferProgress chunk = chunks.remove(0);
        // An already stored chunk counts as completed, and the loop recurses straight to the next
        // part, one stack frame per consecutive skipped chunk.
        if (uploadedIndexes.contains(chunk.getProgress())) {
            Logger.logErrorTagged("aaa", "====>  分片 " + chunk.getProgress() + "已经上传");
            completedChunks++;
            uploadNextChunk();
            return;
        }
        // The next part is requested only from this callback, so parts go out one after another;
        // onCancelled does nothing here, so only the other two methods advance the loop.
        executor.execute(new ChunkUploadTask(chunk, new TransferResultCallback() {
            @Override
            public void onCancelled(TransferState.TransferType type, int i) {
            }

            @Override
            public void onFileDone(File file, TransferState.TransferType type) {
                Logger.logInfoWithTag("aaa", "上传分片文件失败   #####   第二层");
                uploadNextChunk();
            }

            @Override
            public void onFileError(File file, TransferState.TransferType type) {
                Logger.logInfoWithTag("aaa", "上传分片文件成功   #####   第二层");
                completedChunks++;
                uploadNextChunk();
            }
        }));
    }

    /**
     * Sends one part; uploadNextChunk builds and queues it and hears back through the wrapped
     * callback.
     */
    class ChunkUploadTask implements Runnable {

        private TransferProgress chunk;
        private TransferResultCallback listener;

        public ChunkUploadTask(TransferProgress chunk, TransferResultCallback callback) {
            this.chunk = chunk;
            listener = callback;
        }

        @Override
        public void run() {
            HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.diskUploadFileChunkPath);
            File chunkFile = chunk.getFile();

            // Repeats the check already made in uploadNextChunk; on a match the task returns
            // without calling the listener.
            if (uploadedIndexes.contains(chunk.getProgress())) {
                Log.e("aaa", "分片信息已经上传了    无需上传   " + chunk.getProgress());
                Logger.logInfoWithTag("aaa", "上传第" + chunk.getProgress()
                        + "个分片"
                        + "  Index:" + chunk.getProgress()
                        + "  start:" + chunk.getTotalBytes()
                        + "  size:" + chunk.getDoneBytes());
                return;
            }

            request.addParam("token", LoginManager.getToken());
            // Index, offset in the source and byte length are read from the TransferProgress that
            // FileSplitTask built for this part.
            request.addIntParam("chunkIndex", chunk.getProgress());
            request.addLongParam("chunkOffset", chunk.getTotalBytes());
            request.addLongParam("chunkSize", chunk.getDoneBytes());
            request.addParam("fileId", fileId);
            // MD5 of the temp part only, not of the whole file.
            request.addParam("chunkMD5", MediaUtils.md5Of(chunkFile));

            // Uploads the part; the callback passed here is what calls uploadNextChunk for the
            // following part.
            ShareFileManager.getInstance().uploadSplitFile(request, file, chunkFile, listener);

            Logger.logInfoWithTag("aaa", "上传第" + chunk.getProgress()
                    + "个分片"
                    + "  Index:" + chunk.getProgress()
                    + "  start:" + chunk.getTotalBytes()
                    + "  size:" + chunk.getDoneBytes());
        }
    }

    /**
     * Splits the file into chunkCount consecutive ranges of chunkSize bytes, and the last range
     * always ends at the file length; a chunkCount of 0 gives no ranges.
     */
    public void initChunkRanges(File file, int chunkCount, long chunkSize) {

        Log.e("aaa", "initSplitInfo=========================================================  BBB  " + file.getName());

        fileChunks.clear();
        long length = file.length();                               //文件大小
        // chunkSize is a long, so the product is computed in long arithmetic.
        long total = chunkCount * chunkSize;    //  总大小
        // The chunks cover the file: for length 10,000, chunkSize 4,096 and chunkCount 3, the
        // product is 12,288 and the ranges are 0-4,096, 4,096-8,192 and 8,192-10,000.
        if (total >= length) {
            Logger.logInfoWithTag("aaa",
                    "第一种情况=====" + "  AAA" + "  " + "分片大小*分片数："
                            + total + "   " + "分片数：" + chunkCount + "   " + "分片大小："
                            + chunkSize + "   " + "文件大小：" + length);

            for (int i = 0; i < chunkCount; i++) {
                long start, end;
                if (i == (chunkCount - 1)) {
                    Logger.logInfoWithTag("aaa", "000");
                    start = i * chunkSize;
                    // start plus (length minus start) equals length, so the last range is trimmed
                    // to the end of the file.
                    long lastSize = length - start;
                    end = start + lastSize;
                    fileChunks.add(new FileChunk(i, start, end));
                } else {
                    Logger.logInfoWithTag("aaa", "001");
                    start = i * chunkSize;
                    end = (i + 1) * chunkSize;
                    fileChunks.add(new FileChunk(i, start, end));
                }
            }
        } else {
            // The chunks fall short: for length 10,000, chunkSize 4,096 and chunkCount 2, the
            // ranges are 0-4,096 and 4,096-10,000, so the last range absorbs the remaining 5,904
            // bytes.
            Logger.logInfoWithTag("aaa",
                    "第二种情况=====" + "  BBB" + "  " + total + "   "
                            + chunkCount + "   " + chunkSize + "   " + length);

            for (int i = 0; i < chunkCount; i++) {
                long start, end;
                if (i == (chunkCount - 1)) {
                    start = i * chunkSize;
                    end = length;
                    fileChunks.add(new FileChunk(i, start, end));
                } else {
                    start = i * chunkSize;
                    end = (i + 1) * chunkSize;
                    fileChunks.add(new FileChunk(i, start, end));
                }
            }
        }

    }

    /**
     * One range of the source with an exclusive end, so getSize is end minus start.
     */
    class FileChunk {

        int index;
        long start;
        long end;

        public FileChunk(int index, long start, long end) {
            this.index = index;
            this.start = start;
            this.end = end;
        }

        public long getSize() {
            return end - start;
        }
    }

    /**
     * Queues the split behind the current task; its callback runs on the executor thread after the
     * parts are written. A null or empty list ends with Split code 4; otherwise the chunk loop
     * starts.
     */
    public void splitFile() {
        executor.execute(new FileSplitTask(file, new TransferListCallback() {
            @Override
            public void onListLoaded(ArrayList<TransferProgress> progresses) {
                Log.e("aaa", "startSplitFile========================================================  CCC  " + file.getName());
                if (progresses == null || progresses.isEmpty()) {
                    listener.onCancelled(TransferState.TransferType.Split, 4);
                    return;
                }
                uploadChunks(progresses);
            }
        }));

    }

    /**
     * Copies each range in fileChunks from the source into its own temp file and passes the
     * resulting parts, in range order, to the callback.
     */
    class FileSplitTask implements Runnable {

        private File source;
        private TransferListCallback callback;

        public FileSplitTask(File source, TransferListCallback callback) {
            this.source = source;
            this.callback = callback;
        }

        @Override
        public void run() {
            ArrayList<TransferProgress> progresses = new ArrayList<>();
            // The shared split directory is created if missing; otherwise the files in it are
            // deleted, so parts of a previous file are removed before new ones are written.
            File splitFileDir = TransferState.splitDir;
            if (!splitFileDir.exists()) {
                splitFileDir.mkdir();
            } else {
                File[] files = splitFileDir.listFiles();
                for (File file : files) {
                    file.delete();
                }
            }
            try {
                for (FileChunk chunk : fileChunks) {
                    int len = 0;
                    // The buffer holds the whole chunk, so memory per step equals the chunk size.
                    byte[] buffer = new byte[(int) (chunk.end - chunk.start)];
                    //随机访问
                    RandomAccessFile accessFile = new RandomAccessFile(source, "r");
                    // Both streams are opened per chunk and closed in the finally block, the
                    // output stream first.
                    FileOutputStream os = null;
                    File child;
                    try {
                        //seek访问文件起始
                        accessFile.seek(chunk.start);
                        // Named part<index>.temp; an existing file with that name is overwritten
                        // by the output stream.
                        String name = "part" + chunk.index + ".temp";
                        //保存分片
                        child = new File(splitFileDir, name);
                        if (!child.exists()) {
                            child.createNewFile();
                        }
                        os = new FileOutputStream(child);
                        int total = 0;
                        // Copies until the running total equals the chunk size or the read returns
                        // no more bytes.
                        while ((len = accessFile.read(buffer)) > 0) {
                            os.write(buffer, 0, len);
                            total += len;
                            if (total == chunk.getSize()) {
                                break;
                            }
                        }
                        Logger.logInfoWithTag("aaa", "分片大小Util  " + child.length() + "  " + child.getName());
                    } finally {
                        try {
                            if (os != null) {
                                os.close();
                            }
                        } finally {
                            accessFile.close();
                        }
                    }
                    // Holds index, start offset, the part's written length, chunk count, part MD5
                    // and the part file; ChunkUploadTask sends getProgress, getTotalBytes and
                    // getDoneBytes from it as index, offset and size.
                    progresses.add(new TransferProgress(chunk.index,
                            chunk.start,
                            child.length(),
                            fileChunks.size(),
                            MediaUtils.md5Of(child),
                            child));
                }
                callback.onListLoaded(progresses);
            } catch (Exception e) {
                // Any failure while writing parts delivers null, which splitFile turns into Split
                // code 4.
                callback.onListLoaded(null);
                Logger.logInfoWithTag("aaa", "异常   " + e.toString());
            }
        }
    }
}
