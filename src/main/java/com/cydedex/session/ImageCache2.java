/*
 * Copies a local image into a shared image directory under names derived from an image id, plus
 * two downscaled JPEG copies. cacheImageFromFile decodes the file asynchronously through
 * ImageLoader. When decoding succeeds, it moves the file to the "_orig" name if it already sits in
 * that directory, then hands the bitmap to saveScaledImages. saveScaledImages writes "_orig",
 * "_small" (fits 320x180) and "_big" (fits 640x360) copies, skipping any name that already exists
 * on disk, so repeated calls for the same id do not re-encode.
 */
package com.cydedex.session;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.cydedex.data.PictureItem;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;

import java.io.File;
import java.util.HashMap;

public class ImageCache2 {

    private static final HashMap<String, PictureItem> pictures = new HashMap<String, PictureItem>();

    public static boolean cacheImageFromFile(final String imageid,
            final String filePath) {
        // Returns false without starting any work for an empty id or a missing file. Otherwise it
        // returns true once the load is started, before anything is written.
        final File file = new File(filePath);
        if (TextUtils.isEmpty(imageid) || !file.exists())
            return false;

        ImageLoader.loadImage(UrlUtils.toFileUrl(filePath), new SimpleImageLoadingListener() {
            @Override
            public void onSuccess(Bitmap loadedImage) {
                // The move happens only when the file's parent path equals the image directory. A
                // file elsewhere stays where it is, and saveScaledImages re-encodes it as the
                // "_orig" JPEG instead.
                if (getImageDir().equals(
                        CacheFileUtils.getParentPath(filePath))) {
                    File middle = new File(getImageDir(), buildImageName(
                            imageid, 3));
                    // Done before saveScaledImages so that, if the rename succeeds, the "_orig"
                    // existence check there finds the file and does not write a second copy.
                    file.renameTo(middle);
                }

                saveScaledImages(imageid, loadedImage);
            }
        });

        return true;
    }

    private static String getImageDir() {
        String dir = "/cydedex/image/";
        return CacheFileUtils.getDirPath(dir);
    }

    /**
     * Size codes: 0 small, 1 middle, 2 big, 3 orig; any other value falls back to "_small". For
     * example, ("abc", 2) gives "abc_big" and ("abc", 7) gives "abc_small".
     */
    private static String buildImageName(String imageid, int size) {

        String ext = "_small";
        if (size == 0)
            ext = "_small";
        else if (size == 2)
            ext = "_big";
        else if (size == 3)
            ext = "_orig";
        else if (size == 1)
            ext = "_middle";

        return imageid + ext;
    }

    /**
     * Returns false only for an empty id or null bitmap; otherwise true, without checking whether
     * the saves succeeded. Each of the three files is written only if absent, so an existing
     * smaller copy is never refreshed from a new bitmap.
     */
    public static boolean saveScaledImages(String imageid, Bitmap bitmap) {
        if (TextUtils.isEmpty(imageid) || null == bitmap)
            return false;

        String path = getImageDir() + buildImageName(imageid, 3);
        if (!new File(path).exists()) {
            SystemUtils.saveBitmapToPath(path, bitmap,
                    Bitmap.CompressFormat.JPEG);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Aspect ratio used to fit the image inside each target box without distortion.
        float ratio = (float) width / height;

        String smallName = getImageDir() + buildImageName(imageid, 0);
        if (!new File(smallName).exists()) {

            int small_width = 320;
            int small_height = 180;

            // A wider-than-box image is fitted by width, a taller one by height, and an image
            // already inside the box keeps its own size. Example: 1000x200 has ratio 5, which
            // exceeds 320/180 of about 1.78, and 320 < 1000, so height = (int)(320/5) = 64, giving
            // 320x64. A 1280x720 image has the box's own ratio, takes the else branch and gives
            // (int)(180*1.777...) = 320, so 320x180.
            if ((float) small_width / small_height < ratio) { // wider than the box
                if (small_width < width) {
                    small_height = (int) (small_width / ratio);
                } else {
                    small_width = width;
                    small_height = height;
                }
            } else {
                if (small_height < height) {
                    small_width = (int) (small_height * ratio);
                } else {
                    small_width = width;
                    small_height = height;
                }
            }

            Bitmap small_bitmap = SystemUtils.scaleBitmap(bitmap, small_width,
                    small_height);
            SystemUtils.saveBitmapToPath(smallName, small_bitmap,
                    Bitmap.CompressFormat.JPEG);
        }

        String bigName = getImageDir() + buildImageName(imageid, 2);
        if (!new File(bigName).exists()) {

            // Same fitting rule as the small copy, with a 640x360 box. For example, 1280x720
            // becomes 640x360, and 300x100 stays 300x100 because 640 is not smaller than 300.
            int big_width = 640;
            int big_height = 360;

            if ((float) big_width / big_height < ratio) { // wider than the box
                if (big_width < width) {
                    big_height = (int) (big_width / ratio);
                } else {
                    big_width = width;
                    big_height = height;
                }
            } else {
                if (big_height < height) {
                    big_width = (int) (big_height * ratio);
                } else {
                    big_width = width;
                    big_height = height;
                }
            }
            Bitmap big_bitmap = SystemUtils.scaleBitmap(bitmap, big_width,
                    big_height);
            SystemUtils.saveBitmapToPath(bigName, big_bitmap,
                    Bitmap.CompressFormat.JPEG);
        }
        return true;
    }
}
