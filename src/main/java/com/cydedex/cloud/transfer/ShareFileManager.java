/*
 * Runs cloud-disk share transfers. It posts a file chunk and maps the JSON result code to a
 * TransferResultCallback, hands download URLs to the system download manager through
 * DownloadHelper, resumes a shared file into the app cache and copies it to the gallery, and
 * fetches share info as raw text. Network work uses the shared CloudHttpClient, so callbacks run
 * on OkHttp worker threads. TransferState.syncing aborts a running download.
 */
package com.cydedex.cloud.transfer;

import android.util.Log;

import com.cydedex.CydedexApp;
import com.cydedex.browser.BrowserFragment2;
import com.cydedex.netdisk.callback.FileStateCallback;
import com.cydedex.netdisk.callback.MessageCallback;
import com.cydedex.netdisk.callback.TransferResultCallback;
import com.cydedex.media.MediaUtils;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.HttpRequest;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.json.JSONObject;

public class ShareFileManager {

    private static ShareFileManager instance =new ShareFileManager();

    public static ShareFileManager getInstance() {
        return instance;
    }

    /**
     * Results ok and 101500004 call onFileError. 101500000 calls TransferState.resetRunning(true),
     * then onFileDone, then posts event 427. Any other result, an unparsable body or a network
     * failure calls onFileDone.
     */
    public void uploadSplitFile(HttpRequest httpRequest,File uploadFile,File chunkFile,final TransferResultCallback callback){
        CloudHttpClient.getInstance().uploadFile(httpRequest,chunkFile, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("aaa","上传分片文件失败   #####   第一层");
                callback.onFileDone(uploadFile, TransferState.TransferType.Split);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try{
                    // string() reads the whole body. A body without a result key throws
                    // JSONException, and the catch turns that into onFileDone.
                    String rawJson = response.body().string();
                    String result = new JSONObject(rawJson).getString("result");
                    if(result.contentEquals("ok")){
                        callback.onFileError(uploadFile, TransferState.TransferType.Split);
                    }else if(result.contentEquals("101500004")){
                        //文件存在
                        Logger.logInfoWithTag("aaa","文件以及上传过了  ");
                        callback.onFileError(uploadFile, TransferState.TransferType.Split);
                    }else if(result.contentEquals("101500000")){
                        TransferState.resetRunning(true);
                        callback.onFileDone(uploadFile, TransferState.TransferType.Split);
                        PermissionResultPoster.postResult(new EventMessage(427));
                    }else{
                        Log.e("aaa","上传失败  uploadSplit   "+rawJson);
                        callback.onFileDone(uploadFile, TransferState.TransferType.Split);
                    }
                }catch (Exception e){
                    callback.onFileDone(uploadFile, TransferState.TransferType.Split);
                }
            }
        });
    }

    /**
     * The token travels in the query because the DownloadManager request gets no Authorization
     * header. The returned download id is not kept.
     */
    public void downloadByUrl(String url,String name){
        HttpRequest httpRequest = new HttpRequest(ApiUrls.HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.diskDownloadFilePath);
        httpRequest.addParam("token",LoginManager.getToken());
        httpRequest.addParam("url",url);
        String downloadUrl = httpRequest.buildUrl()+"?"+httpRequest.rawParams();
        DownloadHelper.getInstance().enqueueDownload(downloadUrl,name);
    }

    public  void downloadFiles(ArrayList<BrowserFragment2.DownloadItem> downloadItems){
        for (BrowserFragment2.DownloadItem downloadItem:downloadItems) {
            HttpRequest httpRequest = new HttpRequest(ApiUrls.HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.diskDownloadFilePath);
            httpRequest.addParam("token", LoginManager.getToken());
            httpRequest.addParam("url", downloadItem.url);
            httpRequest.addParam("name", downloadItem.name);
            String downloadUrl = httpRequest.buildUrl() + "?" + httpRequest.rawParams();
            DownloadHelper.getInstance().enqueueDownload(downloadUrl,downloadItem.name);
        }
    }

    /**
     * 下载分享的文件
     * */
    public void downloadShareFile(final String url, String name, final long filesize, final FileStateCallback callback){
        HttpRequest httpRequest = new HttpRequest(ApiUrls.HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.diskDownloadFilePath);
        httpRequest.addParam("token",LoginManager.getToken());
        httpRequest.addParam("url",url);
        httpRequest.addParam("name",name);
        String cacheFilePath = CydedexApp.getAppContext().getApplicationContext()
                .getCacheDir()
                .getAbsolutePath();
        final File file = new File(cacheFilePath,name);
        // A name that resolves outside the cache directory, such as '../x', ends the call with
        // onDone and sends no request.
        if(!isInsideDir(new File(cacheFilePath), file)){
            Log.e("aaa","文件名无效   "+name);
            callback.onDone();
            return;
        }
        // A failed create is only logged. The length is then 0, so the whole file is requested.
        if(!file.exists()){
            try{
                file.createNewFile();
            }catch (IOException e){
                Log.e("aaa","文件创建失败   "+e.toString());
            }
        }else{
            // A cached file whose length equals filesize counts as complete: it is copied to the
            // gallery again and reported ready with no network call. Any other length is resumed.
            if(filesize==file.length()){
                //下载过  直接回调成功  不需要再次下载
                if(MediaUtils.isImageFile(file.getAbsolutePath())){
                    Log.e("aaa","copyPic  ");
                    CacheFileUtils.saveImageToGallery(file.getAbsolutePath());
                }else{
                    Log.e("aaa","copyVideo  ");
                    CacheFileUtils.saveVideoToGallery(file.getAbsolutePath());
                }
                callback.onFileReady(file);
                Log.e("aaa","分享文件已经下载了   "+file.getAbsolutePath());
                return;
            }
        }
        // The current length is both the Range start and the seek offset, so new bytes are
        // appended after those already on disk. For example, 3000 cached bytes resume at byte
        // 3000.
        final long loaded = file.length();
        Log.e("aaa","已经下载的文件长度   "+loaded);
        CloudHttpClient.getInstance().downloadRange(httpRequest, loaded, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("aaa","下载异常 c   "+e.toString());
                callback.onDone();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                RandomAccessFile fs = new RandomAccessFile(file,"rw");
                InputStream in = null;
                try{
                    fs.seek(loaded);
                    in = response.body().byteStream();
                    // A 10 MiB buffer is allocated for each response. A read returning 0 or -1
                    // ends the loop.
                    byte[] btBuffer = new byte[10*1024*1024];
                    int count = 0;
                    while((count = in.read(btBuffer))>0){
                        // Cancellation is checked before each write. Returning here calls no
                        // callback, but finally still closes the stream, the file and the
                        // response.
                        if(TransferState.syncing) {
                            Log.e("aaa","用户取消分享---取消下载");
                            return;
                        }
                        fs.write(btBuffer,0,count);
                    }
                    if(MediaUtils.isImageFile(file.getAbsolutePath())){
                        Log.e("aaa","copyPic  ");
                        if(TransferState.syncing)
                            return;
                        CacheFileUtils.saveImageToGallery(file.getAbsolutePath());
                    }else{
                        if(TransferState.syncing)
                            return;
                        Log.e("aaa", "copyVideo  ");
                        CacheFileUtils.saveVideoToGallery(file.getAbsolutePath());
                    }
                    callback.onFileReady(file);
                }catch (Exception e){
                    Log.e("aaa","下载异常 c   "+e.toString());
                    callback.onDone();
                }finally {
                    if(in!=null){
                        in.close();
                    }
                    fs.close();
                    response.close();
                }
            }
        });
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved first. The
     * appended separator keeps a sibling such as cache2 from matching cache, and a path that
     * cannot be resolved counts as outside.
     */
    private static boolean isInsideDir(File dir, File file){
        try{
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }catch (IOException e){
            return false;
        }
    }

    /**
     * GETs the storage path and passes the full body text to onSuccess. Network and read errors
     * reach onFailure as the exception's text.
     */
    public void requestShareInfo(final MessageCallback callback){
        HttpRequest httpRequest = new HttpRequest(ApiUrls.HostType.HOST_TYPE_CLOUD_DISK, ApiUrls.vdrStoragePath);
        CloudHttpClient.getInstance().getRequest(httpRequest, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {

                try{
                    callback.onSuccess(response.body().string());
                }catch (Exception e){
                    callback.onFailure(e.toString());
                }
            }
        });
    }

}
