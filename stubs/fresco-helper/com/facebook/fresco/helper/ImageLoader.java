// Stand-in for fresco-helper's ImageLoader (the library is not served): the calls the app makes, handed on to Fresco's
// real pipeline and drawee classes (Fresco.initialize runs in CydedexApp).
package com.facebook.fresco.helper;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferInputStream;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.listener.ImageLoadingListener;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {
    /** The url last asked for each plain ImageView, so a late answer for an older url is dropped. */
    private static final Map<ImageView, String> requested = new WeakHashMap<>();

    /** Shows the image at url in the view; an empty url clears it. */
    public static void setViewImage(String url, SimpleDraweeView view) {
        if (view == null) {
            return;
        }
        view.setImageURI(TextUtils.isEmpty(url) ? null : Uri.parse(url));
    }

    public static void setViewImage(Uri uri, SimpleDraweeView view) {
        if (view != null) {
            view.setImageURI(uri);
        }
    }

    /** A drawee view gets the url directly; a plain ImageView gets the decoded bitmap unless it was given another url since. */
    public static void setViewImage(final ImageView view, final String url) {
        if (view instanceof SimpleDraweeView) {
            setViewImage(url, (SimpleDraweeView) view);
            return;
        }
        if (view == null) {
            return;
        }
        requested.put(view, url == null ? "" : url);
        view.setImageDrawable(null);
        loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if ((url == null ? "" : url).equals(requested.get(view))) {
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }

    /** Shows the image at url in the view, decoded at about width x height pixels. */
    public static void setViewImage(String url, SimpleDraweeView view, int width, int height) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            view.setImageURI((Uri) null);
            return;
        }
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        view.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(view.getController())
                .build());
    }

    /** Decodes the image at url and hands a copy of the bitmap to the listener on the main thread. */
    public static void loadImage(String url, final ImageLoadingListener listener) {
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onFailure("empty url");
            }
            return;
        }
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(url), null);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                if (listener != null) {
                    // The pipeline's bitmap is released after this call, so the listener gets its own copy.
                    listener.onSuccess(bitmap == null ? null : bitmap.copy(bitmap.getConfig(), false));
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> source) {
                if (listener != null) {
                    Throwable t = source.getFailureCause();
                    listener.onFailure(t == null ? "failed" : String.valueOf(t.getMessage()));
                }
            }

            @Override
            public void onProgressUpdate(DataSource<CloseableReference<CloseableImage>> source) {
                if (listener != null) {
                    listener.onProgress((int) (source.getProgress() * 100));
                }
            }

            @Override
            public void onCancellation(DataSource<CloseableReference<CloseableImage>> source) {
                if (listener != null) {
                    listener.onCancelation();
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /** Fetches the encoded image at url and writes it to filePath; the listener (may be null) gets the outcome. */
    public static void loadImage(String url, final String filePath, final OnSaveListener listener) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
            if (listener != null) {
                listener.onResult(false);
            }
            return;
        }
        DataSource<CloseableReference<PooledByteBuffer>> dataSource =
                Fresco.getImagePipeline().fetchEncodedImage(ImageRequest.fromUri(url), null);
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> source) {
                if (!source.isFinished()) {
                    return;
                }
                CloseableReference<PooledByteBuffer> ref = source.getResult();
                boolean saved = false;
                if (ref != null) {
                    try {
                        saved = writeTo(new PooledByteBufferInputStream(ref.get()), filePath);
                    } finally {
                        CloseableReference.closeSafely(ref);
                    }
                }
                if (listener != null) {
                    listener.onResult(saved);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> source) {
                if (listener != null) {
                    listener.onResult(false);
                }
            }
        }, CallerThreadExecutor.getInstance());
    }

    private static boolean writeTo(InputStream in, String filePath) {
        File file = new File(filePath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            file.delete();
            return false;
        }
    }
}
