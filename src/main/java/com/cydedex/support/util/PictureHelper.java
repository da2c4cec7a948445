/*
 * Decodes a picture from a content Uri at reduced size, saves a bitmap as a JPEG at the fixed
 * PICTURE_PATH, and reads and writes an integer background index in UserPrefs. Decoding and saving
 * catch their I/O errors, so a failed decode shows only as a null bitmap and a failed save leaves
 * no sign. The two decode passes share one Options object, first for bounds and then for pixels.
 */
package com.cydedex.support.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cydedex.n.preference.UserPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 家庭设置中心背景图片设置。
 */
public class PictureHelper {

    private static String PICTURE_PATH = "/sdcard/DCIM/Camera/cydedex_bg.jpg";

    /**
     * 获取图片的缩放比例,用来加载图片
     * @param options
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options) {
        int max = Math.max(options.outWidth, options.outHeight);
        int inSampleSize = 1;
        // Halves the longer side until it is at most 300, doubling the factor each time: 4000 goes
        // to 2000, 1000, 500, 250, giving 16; images whose sides are both at most 300 get 1.
        while (max > 300) {
            max /= 2;
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * 解析图片，如果图片太大可进行缩放显示。
     * 
     * @param context
     *            上下文
     * @param uri
     *            Uri地址。
     * @return 返回系统位图。
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // The stream is opened twice because the bounds-only decode consumes the first one;
            // the second stream feeds the real decode.
            InputStream firstInput = context.getContentResolver().openInputStream(uri);

            options.inJustDecodeBounds = true;
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            BitmapFactory.decodeStream(firstInput, null, options);
            firstInput.close();

            Logger.logErrorTagged("picture", options.outHeight + " " + options.outWidth + " ");

            // 设置压缩比例
            options.inSampleSize = calculateInSampleSize(options);

            options.inJustDecodeBounds = false;
            InputStream secondInput = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(secondInput, null, options);
            secondInput.close();
        } catch (IOException e) {
        }

        // Null when opening a stream fails or the data cannot be decoded.
        return bitmap;
    }

    /**
     * 获取设置的背景索引。
     * 
     * @return 返回索引。
     */
    public static int getHomeSettingIndex() {
        return UserPrefs.getInt("key_home_setting_index", 0);
    }

    /**
     * 保存图片到系统相机位置。
     * 
     * @param bitmap
     *            需要保存的位图。
     */
    public static void saveBitmapToCamera(Bitmap bitmap) {
        File file = new File(PICTURE_PATH);
        // Any file already at the path is removed, then replaced with a quality-100 JPEG; write
        // errors are ignored.
        if (file.exists()) {
            file.delete();
        }

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(bao.toByteArray());
            out.flush();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * 保存设置的背景索引。
     * 
     * @param index
     *            索引。
     */
    public static void setHomeSettingIndex(int index) {
        UserPrefs.putInt("key_home_setting_index", index);
    }
}
