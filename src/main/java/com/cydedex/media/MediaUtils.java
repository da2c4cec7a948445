/*
 * Static helpers for media files: guessing the MIME type or the image/video kind from a file name,
 * writing bitmaps as PNG into app-private folders, scaling covers, pulling a frame from a video,
 * copying a video into the cache, and hashing a file with MD5. Two more checks read the shared
 * TransferState flags. The save and copy helpers create their folder and target file first and
 * return null when that fails. saveCover and saveScreenshot hand their bytes to writeBytes, and
 * the stream-based helpers close through closeQuietly.
 */
package com.cydedex.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.cydedex.CydedexApp;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.support.util.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.MessageDigest;

/**
 * 多媒体相关工具类
 */
public class MediaUtils {
    /**
     * 获取文件对于MIME类型
     *
     * @param file 文件
     * @return MIME类型
     */
    public static String getMimeType(File file) {
        // The guess uses only the extension in the path, and it gives null for an extension it
        // does not know.
        String type = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
        return type;
    }

    /**
     * 判断一个文件是否是图片格式
     *
     * @return boolean 是否是图片
     */
    public static boolean isImageFile(String filename) {
        // With no dot, lastIndexOf gives -1, so the whole name is tested; "photo.JPG" yields "jpg"
        // and "a.tar.gz" yields "gz".
        String extName = filename.substring(filename.lastIndexOf(".") + 1);
        extName = extName.toLowerCase();
        if (extName.equals("png") || extName.equals("jpg") || extName.equals("jpeg") || extName.equals("bmp")
                || extName.equals("gif")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断一个文件是否是视频格式
     *
     * @return boolean 是否是视频
     */
    public static boolean isVideoFile(String filename) {
        // Same extension rule as isImageFile: the text after the last dot, compared in lower case.
        String extName = filename.substring(filename.lastIndexOf(".") + 1);
        extName = extName.toLowerCase();
        if (extName.equals("mp4") ||
                extName.equals("avi") ||
                extName.equals("wmv") ||
                extName.equals("rmvb") ||
                extName.equals("flv") ||
                extName.equals("mkv") ||
                extName.equals("3gp") ||
                extName.equals("mov")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 保存bitmap的封面
     *
     * @param cover Bitmap文件
     * @param name  文件名称
     * @return 文件
     */
    public static File saveCover(Bitmap cover, String name) {
        File cacheDir = CydedexApp.getAppContext().getCacheDir();
        File dir = new File(cacheDir, "coverCache");
        if (!dir.exists()) {
            // A single mkdir is enough because the parent is the app cache directory.
            dir.mkdir();
        }
        File file = new File(dir, name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
            }
        }
        // If the file could not be created, the caller gets null instead of a path.
        if (!file.exists()) {
            return null;
        }
        try {
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 80 does not change the output; the whole
            // image is encoded in memory before writing.
            cover.compress(Bitmap.CompressFormat.PNG, 80, boas);
            // Passing false overwrites any earlier cover saved under the same name.
            writeBytes(file.getAbsolutePath(), boas.toByteArray(), false);
            boas.close();
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 等比缩放bitmap封面图片，使宽高均不超过320
     * @param cover Bitmap文件
     * @return 缩放后的Bitmap
     */
    public static Bitmap scaleCover(Bitmap cover) {
        // Images already within 320×320 come back as the same instance. Otherwise both sides are
        // scaled by the smaller ratio, e.g. 640×480 gives rates 0.5 and 0.667, so the result is
        // 320×240.
        if (cover.getWidth() <= 320 && cover.getHeight() <= 320) {
            return cover;
        } else {
            float widthRate = 320.0f / cover.getWidth();
            float heightRate = 320.0f / cover.getHeight();
            float minRate = Math.min(widthRate, heightRate);
            float width = cover.getWidth() * minRate;
            float height = cover.getHeight() * minRate;
            Log.e("aaa", "封面大小    " + width + "   " + height);
            // The int cast truncates: 1000×333 scales by 0.32 to 320×106.56, which becomes 106.
            cover = Bitmap.createScaledBitmap(cover, (int) width, (int) height, true);
            return cover;
        }
    }

    /**
     * 写入文件
     *
     * @param filePath 文件路径
     * @param bytes    待写入字节数组
     * @param isAppend 是否支持追加写
     */
    public static void writeBytes(String filePath, byte[] bytes, boolean isAppend) {
        try {
            File file = new File(filePath);
            // With isAppend false an existing file is truncated first; with true the bytes are
            // added at its end.
            FileOutputStream fos = new FileOutputStream(file, isAppend);
            try {
                fos.write(bytes);
            } finally {
                fos.close();
            }
        } catch (Exception e) {}
    }

    /**
     * 保存截屏
     *
     * @param screenShoot Bitmap文件
     * @param name        文件名称
     * @return 文件
     */
    public static File saveScreenshot(Bitmap screenShoot, String name) {
        // Unlike covers and clips, screenshots go under the files directory rather than the cache
        // directory.
        File cacheDir = CydedexApp.getAppContext().getFilesDir();
        File dir = new File(cacheDir, "ScreenShoot");
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
            }
        }
        if (!file.exists()) {
            return null;
        }
        try {
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            screenShoot.compress(Bitmap.CompressFormat.PNG, 80, boas);
            writeBytes(file.getAbsolutePath(), boas.toByteArray(), false);
            boas.close();
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 提取视频文件中的帧图片
     *
     * @param videoPath 视频文件路径(地址)
     * @param timeUS    想要提取帧的时间戳(微秒)
     * @return 帧图片
     */
    public static Bitmap extractFrame(String videoPath, long timeUS) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap b;
        try {
            retriever.setDataSource(videoPath);
            // OPTION_CLOSEST picks the frame nearest to timeUS, not only key frames; the result
            // can be null when no frame is available.
            b = retriever.getFrameAtTime(timeUS, MediaMetadataRetriever.OPTION_CLOSEST);
        } finally {
            // release sits in finally so the retriever is freed even if setDataSource throws; that
            // exception still reaches the caller.
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
        return b;
    }

    /**
     * 复制本地视频到缓存目录
     *
     * @param sourseFilePath 视频文本路径
     * @param cacheName      复制后的新缓存文件名
     * @return 缓存文件
     */
    public static File copyVideoToCache(String sourseFilePath, String cacheName) {
        File oldVideo = new File(sourseFilePath);
        if (oldVideo.exists()) {
            File cacheDir = CydedexApp.getAppContext().getCacheDir();
            File dir = new File(cacheDir, "VideoClips");
            if (!dir.exists()) {
                dir.mkdir();
            }
            File file = new File(dir, cacheName);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                }
            }
            InputStream inStream = null;
            FileOutputStream fstout = null;
            try {
                inStream = new FileInputStream(oldVideo);
                // Opening without append truncates any earlier clip cached under the same name.
                fstout = new FileOutputStream(file);
                int byteread = 0; // 读取的字节数
                byte[] buffer = new byte[1024];
                while ((byteread = inStream.read(buffer)) > 0) {
                    fstout.write(buffer, 0, byteread);
                }
                inStream.close();
                fstout.close();
                return file;
            } catch (Exception e) {
                return null;
            } finally {
                // These close the streams again when copying throws before the explicit closes
                // run.
                closeQuietly(inStream);
                closeQuietly(fstout);
            }
        } else {
            return null;
        }
    }

    /**
     * Caching is allowed only while an upload is in progress and lastSize is above zero.
     */
    public static boolean canCache() {
        if (TransferState.uploading && TransferState.lastSize > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When lastSize is 0 the answer is false. When paused and not cancelled it is true. When
     * paused and cancelled it depends on Wi-Fi, and when not paused it is false.
     */
    public static boolean canDownload() {
        if (TransferState.lastSize == 0) {
            return false;
        } else if (TransferState.paused) {
            if (!TransferState.cancelled) {
                return true;
            } else {
                return SystemUtils.isWifiNetwork(CydedexApp.getAppContext());
            }
        } else {
            return false;
        }
    }

    public static String md5Of(File file) {
        InputStream fs = null;
        try {
            //创建一个提供信息摘要算法的对象，初始化为md5算法对象
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            fs = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int length = -1;
            while ((length = fs.read(buffer)) != -1) {
                //用指定的字节更新摘要
                messageDigest.update(buffer, 0, length);
            }
            //完成哈希计算，返回一个字节数组，16位
            byte[] bytes = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            //循环每个字符 将计算结果拼凑成字符串返回
            for (byte aByte : bytes) {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, e.g.
                // 0x0a gives "10a" and then "0a", and -1 gives "1ff" and then "ff"; 16 bytes yield
                // 32 characters.
                sb.append(Integer.toString((aByte & 0xff) + 0x100,16).substring(1));
            }
            fs.close();
            return sb.toString();
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            closeQuietly(fs);
        }
        // Any failure, such as a missing file, ends here with an empty string instead of a hash.
        return "";
    }

    /**
     * Accepts null so callers can pass streams that were never opened, and it ignores close
     * errors.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }



}
