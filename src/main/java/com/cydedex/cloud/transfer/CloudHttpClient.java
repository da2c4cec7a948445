/*
 * Sends authenticated requests to the cloud disk through one OkHttpClient held by a single static
 * instance. Every request gets a bearer Authorization header built from LoginManager.getToken()
 * when the request is made, so a new token applies from the next call. Three methods enqueue the
 * call and pass OkHttp's failure and response callbacks to the caller unchanged. executeWithBody
 * instead blocks the calling thread and returns the Response.
 */
package com.cydedex.cloud.transfer;

import android.util.Log;

import com.cydedex.http.HttpRequest;
import com.cydedex.session.LoginManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;

public class CloudHttpClient {

    /**
     * Created when the class loads, and getInstance returns this same object, so every caller
     * shares httpClient.
     */
    static CloudHttpClient instance = new CloudHttpClient();
    public OkHttpClient httpClient =new OkHttpClient();


    public static CloudHttpClient getInstance(){
        return instance;
    }

    public void uploadFile(HttpRequest httpRequest,File file,final Callback callback){


        MultipartBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("chunkFile",
                        file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"),file)).build();
        // rawParams is put after a '?' exactly as returned, with no encoding added here.
        String url = httpRequest.buildUrl()+"?"+httpRequest.rawParams();
        Request request = new Request.Builder().url(url).post(formBody)
                .addHeader("Authorization", "Bearer " + LoginManager.getToken())
                .build();
        // enqueue returns at once, and OkHttp invokes this callback on its own worker thread, so
        // the caller's callback runs off the Android main thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call,e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException{
                callback.onResponse(call,response);
            }
        });
    }

    /**
     * Asks for the resource from byte offset range to its end, so a partial download can resume.
     * For example, range 4096 sends 'Range: bytes=4096-', and 0 asks for the whole file.
     */
    public void downloadRange(HttpRequest httpRequest,long range, final Callback callback){
        Log.e("aaa","下载范围   "+range);
        String url = httpRequest.buildUrl()+"?"+httpRequest.rawParams();
        Request request = new Request.Builder().url(url)
                .addHeader("Authorization", "Bearer " + LoginManager.getToken())
                .addHeader("Range","bytes="+range+"-")
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("aaa","下载test 异常3  "+e.toString());
                callback.onFailure(call,e);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException{
                callback.onResponse(call,response);
            }
        });
    }

    /**
     * No rawParams query string is added here, so only the URL from buildUrl is requested.
     */
    public void getRequest(HttpRequest httpRequest, final Callback callback){
        String url = httpRequest.buildUrl();
        Request request = new Request.Builder().url(url)
                .addHeader("Authorization", "Bearer " + LoginManager.getToken())
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call,e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException{
                callback.onResponse(call,response);
            }
        });
    }

    /**
     * Synchronous POST on the calling thread, so it must not run on the Android main thread. The
     * caller owns the returned Response and must close it, and network IOExceptions propagate to
     * the caller.
     */
    public Response executeWithBody(HttpRequest httpRequest, RequestBody formBody) throws IOException{
        String url = httpRequest.buildUrl()+"?"+httpRequest.rawParams();
        Request request = new Request.Builder().url(url).post(formBody)
                .addHeader("Authorization", "Bearer " + LoginManager.getToken())
                .build();
        return httpClient.newCall(request).execute();
    }
}
