/*
 * Resolves and shows preview images for devices. loadImage first maps a group device or a type-8
 * device onto a concrete device. It then picks a URL from an ImageItem held in softCache or from
 * the device, and tags the view with a key built from physical_id, channel and type. It shows a
 * local file while downloading a fresh copy through the Fresco helper. loadIntoView sets the
 * bitmap only while the view's tag still equals that key, so a reused view is not given an image
 * meant for another device. fetchImageList gets a device's image list from DeviceApi, and
 * ImageListListener queues tasks that store it and read the table back.
 */
package com.cydedex.session;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ImageItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.ImagePrefs;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.UrlUtils;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class ImageCache extends BaseDaoManager<ImageItem> {

    private static ImageCache instance = null;

    /**
     * Keyed by physical_id. Through SoftReference the garbage collector may clear entries when
     * memory runs low, and getCachedItem treats a cleared entry as missing.
     */
    private HashMap<String, SoftReference<ImageItem>> softCache;

    private ImageCache() {
        softCache = new HashMap<String, SoftReference<ImageItem>>();
    }

    /**
     * Example: physical_id "A1", channel 2, type 0 gives "IdA1-Ch2-t0". The same string is the
     * view tag and the ImagePrefs key.
     */
    private static String buildCacheKey(String physicalId, int channel, int type) {
        StringBuilder builder = new StringBuilder();

        builder.append("Id");
        builder.append(physicalId);
        builder.append("-");
        builder.append("Ch");
        builder.append(channel);
        builder.append("-");
        builder.append("t");
        builder.append(type);

        return builder.toString();
    }

    public static ImageCache getInstance() {
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) {
                    instance = new ImageCache();
                }
            }
        }
        return instance;
    }

    /**
     * Static shortcut that loads type 0 with the cached URL preferred and no callback.
     */
    public static void showImage(ImageView view, DeviceItem device, int channel) {
        getInstance().displayImage(view, device, channel);
    }

    /**
     * Returns null for an empty id, for no entry, or for an entry the garbage collector has
     * cleared.
     */
    public ImageItem getCachedItem(String physical_id) {
        if (!TextUtils.isEmpty(physical_id)) {
            SoftReference<ImageItem> reference = softCache.get(physical_id);
            if (reference != null && reference.get() != null) {
                return reference.get();
            }
        }
        return null;
    }

    public String getImageUrl(DeviceItem device, int channel, int type) {
        return resolveImageUrl(device, channel, type, true);
    }

    /**
     * When cached is false or no ImageItem is held for the physical_id, the device's own URL is
     * used; otherwise the held item's URL is used, with "1" passed in both cases.
     */
    public String resolveImageUrl(DeviceItem device, int channel, int type, boolean cached) {
        ImageItem item = getCachedItem(device.physical_id);
        if (!cached || item == null)
            return device.getImageUrl(channel, "1");
        else
            return item.getUrl(channel, "1");
    }

    public void displayImage(ImageView view, DeviceItem device, int channel) {
        loadDeviceImage(view, device, channel, 0, null);
    }

    private void loadDeviceImage(ImageView view, DeviceItem device, int channel, int type, final BitmapCallback callback) {
        loadImage(view, device, channel, type, true, callback);
    }

    public interface BitmapCallback {
        void onLoaded(int result, String key, Bitmap bitmap);
    }

    public void loadImage(final ImageView view, DeviceItem device, int channel, int type, boolean cached, final BitmapCallback callback) {
        // A group device is replaced by its member at the given channel, and a type-8 device by
        // its bound device. In both cases channel is reset to 0 for the replacement.
        if (device.isGroup()) {
            // get the device
            device = device.getDevice(channel);
            channel = 0;
        } else if (device.type() == 8) {
            // use the bound device
            device = device.getBindDevice();
            if (null == device) {
                // Clearing the tag makes any load still pending for this view fail the tag check
                // in loadIntoView, and the method then stops.
                view.setTag(null);
                return;
            }

            channel = 0;
        }

        // resolve the image url
        String imageUrl = resolveImageUrl(device, channel, type, cached);

        final String key = ImageCache.buildCacheKey(device.physical_id, channel, type);
        // The tag is set before any asynchronous load starts, so a later load for another key on
        // the same view overrides this one.
        view.setTag(key);

        if (!TextUtils.isEmpty(imageUrl)) {

            final String cacheFilePath = CacheFileUtils.buildImagePath(imageUrl);
            // The cached file is used only when cached is true. Otherwise a path stored in
            // ImagePrefs under the key is shown first, if that file exists, while a download runs
            // and replaces it on success.
            if (new File(cacheFilePath).exists() && cached) {
                loadIntoView(cacheFilePath, view, key, callback);
            } else {

                String filePath = ImagePrefs.getString(key, null);
                if (null != filePath && new File(filePath).exists()) {
                    loadIntoView(filePath, view, key, callback);
                }

                try {
                    // The download URL carries the token added by UrlUtils and is saved to
                    // cacheFilePath, so a later call with cached set finds the file. An exception
                    // thrown while starting the download is printed, and whatever was already
                    // shown stays.
                    ImageLoader.loadImage(UrlUtils.buildUrlWithToken(imageUrl), cacheFilePath, new OnSaveListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                loadIntoView(cacheFilePath, view, key, callback);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without a URL only the ImagePrefs path can be shown; if that file is missing too,
            // the view keeps its current image and no callback fires.
            String filePath = ImagePrefs.getString(key, null);
            if (null != filePath && new File(filePath).exists()) {
                loadIntoView(filePath, view, key, callback);
            }
        }
    }

    /**
     * Decodes the file through a file URL. The view update is posted to the view's thread, while
     * the callback runs straight from the loader listener, possibly before the bitmap is set and
     * whatever the tag holds. The callback gets 0 with the bitmap on success, and -1 with null
     * when decoding fails or returns no bitmap.
     */
    private void loadIntoView(String filePath, ImageView view, String key, final BitmapCallback callback) {
        ImageLoader.loadImage(UrlUtils.toFileUrl(filePath), new SimpleImageLoadingListener() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                if (bitmap != null) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again inside the posted task because the view may have been
                            // re-tagged, or the bitmap recycled, after the post.
                            if (bitmap != null && !bitmap.isRecycled() && key.equals(view.getTag())) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                    if (callback != null) {
                        callback.onLoaded(0, key, bitmap);
                    }
                } else {
                    if (callback != null) {
                        callback.onLoaded(-1, key, null);
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                if (callback != null) {
                    callback.onLoaded(-1, key, null);
                }
            }
        });
    }

    /**
     * Applies the same device mapping as loadImage, then hands the tokenised type-0 URL straight
     * to the Drawee view, without a key check or a local file fallback.
     */
    public void displayInView(SimpleDraweeView view, DeviceItem device, int channel) {
        if (device.isGroup()) {
            // get the device
            device = device.getDevice(channel);
            channel = 0;
        } else if (device.type() == 8) {
            // use the bound device
            device = device.getBindDevice();
            if (null == device) {
                view.setTag(null);
                return;
            }

            channel = 0;
        }

        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(getImageUrl(device, channel, 0)), view);
    }

    /**
     * For a schema at version 20 or older, the table is dropped and recreated empty.
     */
    public void upgradeTable(SQLiteDatabase db, int oldVer, int newVer) {
        if (oldVer <= 20) {
            AbstractDao dao = getDao();
            if (null != dao) {
                dao.dropTable(db);

                dao.createTable(db);
            }
        }
    }

    public interface ImageListCallback {
        void onImageList(int result, boolean refresh, List<ImageItem> images);
    }

    /**
     * Returns whatever DeviceApi.getImageList reports; results arrive later through
     * ImageListListener.
     */
    public boolean fetchImageList(String deviceId, final ImageListCallback callback) {
        return DeviceApi.getImageList(deviceId, new ImageListListener(callback));
    }

    @Override
    public BaseDao<ImageItem> getDao() {
        return (dao != null) ? dao : Ndao.getBaseDao(ImageItem.class, DatabaseHelper.getInstance());
    }

    private class ImageListListener implements HttpCallbacks.ListResultCallback<ImageItem> {

        ImageListCallback callback = null;

        public ImageListListener(ImageListCallback cb) {
            callback = cb;
        }

        public void saveAndNotify(List<ImageItem> list) {

            ImageCache.this.executeTask(6, list, new OnTokenResultListener() {
                @Override
                public void onTokenResult(boolean success, Object obj) {
                    // If the first task fails, the callback gets result 0, refresh false and that
                    // task's result object, and the read-back is skipped.
                    if (!success && callback != null) {
                        callback.onImageList(0, success, (List<ImageItem>) obj);
                        return;
                    }

                    // Runs only after the first task succeeds. The callback gets the rows read
                    // back with refresh true, and gets no call at all if this read fails.
                    ImageCache.this.executeTask(1, null, new OnTokenResultListener() {
                        @Override
                        public void onTokenResult(boolean success, Object obj) {
                            if (success && callback != null) {
                                callback.onImageList(0, success, (List<ImageItem>) obj);
                            }
                        }
                    });
                }
            });

        }

        @Override
        public void onResult(int result, List<ImageItem> list) {

            // A null list counts as failure, like an unsuccessful code. The callback gets the
            // server's code, false and null.
            if (ResponseUtils.isSuccess(result) && list != null) {
                saveAndNotify(list);
            } else {

                if (null != callback) {
                    callback.onImageList(result, false, null);
                }
            }
        }
    }
}
