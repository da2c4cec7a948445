/*
 * Wraps another RequestBody so that each chunk OkHttp writes passes through a forwarding sink,
 * adds to a running byte count and reports a percentage for the given file to a
 * TransferProgressCallback. Content type, length and the actual bytes all come from the wrapped
 * body.
 */
package com.cydedex.cloud.transfer;

import com.cydedex.netdisk.callback.TransferProgressCallback;
import com.cydedex.netdisk.model.TransferState;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.File;
import java.io.IOException;

public final class ProgressRequestBody extends RequestBody {
    //实际的待包装请求体
    private RequestBody body;
    //进度回调接口
    private TransferProgressCallback listener;
    //包装完成的BufferedSink
    private BufferedSink progressSink;
    private File file;

    //构造函数，赋值
    public ProgressRequestBody(RequestBody body, File file,TransferProgressCallback listener) {
        this.body = body;
        this.file=file;
        this.listener = listener;
    }

    /**
     * 重写调用实际的请求体的contentType
     * */
    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    /**
     * 重写调用实际的请求体的contentLength
     * */
    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    /**
     * 重写进行写入
     * */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new wrapping sink for each writeTo, so a body written again (retry or redirect) goes
        // to that call's sink and counts its progress from zero.
        progressSink = Okio.buffer(wrapSink(sink));
        body.writeTo(progressSink);             //写入
        progressSink.flush();                   //必须调用flush，否则最后一部分数据可能不会被写入
    }

    /**
     * 包装Sink
     * */
    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            //当前写入字节数
            long totalWritten = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                totalWritten += byteCount;
                // Long arithmetic truncates before the float conversion, so 1023 of 2048 bytes
                // gives 49, not 49.95. contentLength is queried again for every chunk.
                float complete = totalWritten*100/ body.contentLength();
                // Called once per chunk on the writing thread, so the same whole percentage can be
                // reported several times in a row.
                listener.onFileProgress(file, TransferState.TransferType.Common,(int)complete);
            }
        };
    }
}
