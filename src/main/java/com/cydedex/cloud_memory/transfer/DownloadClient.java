/*
 * Sends asynchronous GET requests through one OkHttpClient whose connect, read and write timeouts
 * are all 60 seconds, either for a whole resource or for a byte range, and hands each response or
 * failure to the caller's OkHttp Callback on OkHttp's dispatcher threads. getInstance lazily
 * creates a shared instance under a class lock, so its callers reuse one connection pool; the
 * public constructor still builds independent clients.
 */
package com.cydedex.cloud_memory.transfer;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;

public class DownloadClient {

    private static DownloadClient instance;
    private OkHttpClient client;

    public DownloadClient() {
        client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    private void enqueue(Request request, Callback responseCallback) {
        client.newCall(request).enqueue(responseCallback);
    }

    public static DownloadClient getInstance() {
        if (instance == null) {
            synchronized (DownloadClient.class) {
                if (instance == null) {
                    instance = new DownloadClient();
                }
            }
        }
        return instance;
    }

    public void get(String url, Callback responseCallback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        enqueue(request, responseCallback);
    }

    /**
     * 断点下载
     *
     * @param url      下载连接
     * @param start    开始下载的位置
     * @param end      结束位置
     * @param callback 回调
     */
    public void getRange(String url, long start, long end, Callback callback) {
        // The range is inclusive at both ends, so start 0 and end 99 requests 100 bytes; HTTP
        // header names are case-insensitive, so "RANGE" is read as Range.
        Request request = new Request.Builder()
                .addHeader("RANGE", "bytes=" + start + "-" + end)
                .url(url)
                .build();
        enqueue(request, callback);
    }


}
