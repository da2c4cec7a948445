/*
 * Maps fixed folder keys such as "/cydedex/image/" to real directories, and builds, sizes, copies,
 * writes and deletes files in them. init must run first: it resolves an external storage root and
 * a cache root, creates each listed folder and fills the two static path maps. getDirPath,
 * clearCache and the build*Path methods read those maps afterwards. The build methods name files
 * by the md5 of a URL, or by device, channel and a millisecond timestamp, and ask getDirPath for
 * the folder, which above API 29 falls back to the app's internal cache. Other methods log through
 * a thread pool, read and write files in the app's files directory, copy assets and files, and
 * publish images and videos to the MediaStore gallery.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cydedex.CydedexApp;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.http.RequestThreadPool;
import com.cydedex.http.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The suppressions cover the SimpleDateFormat instances created without a locale in the snapshot
 * and video path builders.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class CacheFileUtils {

    // Keys under the external storage root. Each string is both the map key for getDirPath and the
    // suffix appended to externalRoot, so callers must pass it with both slashes.
    private static final String[] externalDirs = {"/cydedex/log/", "/cydedex/crash/", "/cydedex/crash/anr/", "/cydedex/photo/", "/cydedex/cloudMemory/"};
    // Keys under the cache root chosen in init. Only these folders are emptied by clearCache, and
    // above API 29 only keys present in cachePaths keep their own folder.
    private static final String[] cacheDirs = {"/cydedex/icon/", "/cydedex/image/", "/cydedex/snapshot/", "/cydedex/video/", "/cydedex/download/", "/cydedex/bg/", "/cydedex/face/", "/cydedex/flashback/", "/fresco/"};

    // Both roots stay null until init reaches them; getCacheSize reads cacheRoot directly.
    private static String externalRoot = null;
    private static String cacheRoot = null;
    // Filled by init, key to absolute path; calling init again puts the same keys once more.
    private static HashMap<String, String> externalPaths = new HashMap<String, String>();
    private static HashMap<String, String> cachePaths = new HashMap<String, String>();

    // Because \S* may match nothing, find() succeeds whenever the string contains a '?', so
    // getFileExtension uses this only as a test for a query part.
    static final Pattern sizePattern = Pattern.compile("\\S*[?]\\S*");

    // Returns quietly on null text; an empty string still produces a header with the time and
    // caller.
    public static void logToFile(final String fileName, String logInfo) {
        if (logInfo == null) {
            return;
        }

        // The stack is captured here, on the calling thread, before submission, so the header
        // names the caller rather than a pool thread.
        final String logHeader = buildLogHeader(Thread.currentThread().getStackTrace(), logInfo);
        RequestThreadPool.submit(0, logHeader, new ResponseCallback() {

            @Override
            public void onResult(Object result) {
                // fileName is a full path. writeFile appends when the file exists and creates it
                // otherwise, adding no separator between entries.
                writeFile(fileName, logHeader, true);
            }

            @Override
            public Object process(int what, Object data) {
                // process does no work here; the only effect of this submission is the write
                // placed in onResult.
                return null;
            }
        });
    }

    /**
     * 初始化
     *
     * @param ctx
     */
    public static boolean init(Context ctx) {

        // Returns true on every path, including the early returns that leave roots or maps unset,
        // so the result does not tell a caller whether the folders were registered.
        File file = Environment.getExternalStorageDirectory();
        if (file == null) return true;
        externalRoot = file.getPath();

        // When external storage is mounted, the app's external cache becomes cacheRoot; otherwise
        // the internal cache directory does, so cache folders still get a root without mounted
        // storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = ctx.getExternalCacheDir();
            if (file == null) return true;
            cacheRoot = file.getPath();
        } else {
            file = ctx.getCacheDir();
            if (file == null) return true;
            cacheRoot = file.getPath();
        }

        // For example, a root of /storage/emulated/0 turns "/cydedex/log/" into
        // "/storage/emulated/0/cydedex/log/", stored under the original key. A failed mkdirs is
        // ignored and the path is registered anyway.
        for (String str : externalDirs) {
            String path = externalRoot + str;
            ensureDir(path);
            externalPaths.put(str, path);
        }

        for (String str : cacheDirs) {
            String path = cacheRoot + str;
            ensureDir(path);
            cachePaths.put(str, path);
        }

        return true;
    }

    /**
     * 返回sdcard目录下的文件夹路径
     *
     * @param path /cydedex/icon/
     * @return /storage/sdcard/cydedex/icon/
     */
    public static String getDirPath(String path) {
        // Above API 29 every key but the cache ones that init registered maps to the root of the
        // app's internal cache directory; those share one folder and the key is ignored.
        if (Build.VERSION.SDK_INT > 29 && !cachePaths.containsKey(path))  //android11需要适配scope storage
            return CydedexApp.getAppContext().getCacheDir().getAbsolutePath() + "/";
        // Keys must match the listed entries exactly, with leading and trailing slash, e.g.
        // "/cydedex/icon/". Returns null for an unknown key, when init stopped early and left the
        // maps empty, or when the directory cannot be created.
        if (externalPaths.containsKey(path)) {
            // ensureDir runs on every lookup, so a folder deleted after init is recreated before
            // its path is returned.
            path = externalPaths.get(path);
            if (ensureDir(path)) return path;
        } else if (cachePaths.containsKey(path)) {
            path = cachePaths.get(path);
            if (ensureDir(path)) return path;
        }
        return null;
    }

    private static long getFileSize(File file) throws IOException {
        // Size comes from File.length(); a missing file counts as zero bytes.
        if (file.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            long len = file.length();
            fis.close();
            return len;
        } else {
            return 0;
        }
    }

    public static String formatFileSize(long sizeBytes) {
        // "#.00" prints two decimals, so 500 gives "500.00B", 1536 gives "1.50KB" and 1048576
        // gives "1.00MB". Negative input falls into the bytes branch because it is below 1024.
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (sizeBytes == 0) {
            fileSizeString = "0B";
        } else if (sizeBytes < 1024) {
            fileSizeString = df.format((double) sizeBytes) + "B";
        } else if (sizeBytes < 1024 * 1024) {
            fileSizeString = df.format((double) sizeBytes / 1024) + "KB";
        } else if (sizeBytes < 1024 * 1024 * 1024) {
            fileSizeString = df.format((double) sizeBytes / (1024 * 1024)) + "MB";
        } else {
            fileSizeString = df.format((double) sizeBytes / (1024 * 1024 * 1024)) + "GB";
        }
        return fileSizeString;
    }

    // Sums regular file sizes depth first; directory entries themselves add nothing, and an empty
    // directory gives 0.
    public static long getDirSizeRecursive(File dir) throws IOException {
        File fileList[] = dir.listFiles();
        long size = 0;
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                size = size + getDirSizeRecursive(fileList[i]);
            } else {
                size = size + getFileSize(fileList[i]);
            }
        }
        return size;
    }

    //得到文件或目录的大小
    public static String getDirSize(String path) {
        // Works for a directory or a single file. dirSize is assigned only after the whole walk
        // returns, so an exception leaves it at 0 and the result is "0B".
        File dir = new File(path);
        long dirSize = 0;
        try {
            if (dir.isDirectory()) {
                dirSize = getDirSizeRecursive(dir);
            } else {
                dirSize = getFileSize(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatFileSize(dirSize);
    }

    // True when the path already exists, even as a regular file, or when mkdirs creates it
    // together with any missing parents.
    public static boolean ensureDir(String dirPath) {
        File dir = new File(dirPath);
        return dir.exists() || dir.mkdirs();
    }

    // Returns true for a missing path and for a directory, which it leaves untouched; only a
    // regular file is deleted, and then delete's result is returned.
    public static boolean deleteIfFile(File file) {
        return !file.exists() || !file.isFile() || file.delete();
    }

    // Checks for the md5-named .jpg in the photo folder; ctx is not used. The photo key is an
    // external one, so above API 29 the lookup goes to the internal cache root.
    public static boolean hasPhoto(Context ctx, String imgUrl) {
        String filename = CryptoUtil.md5(imgUrl) + ".jpg";

        String filePath = getDirPath("/cydedex/photo/");
        String path = filePath + filename;
        File file = new File(path);
        return file.exists();
    }

    // With a null URL, the folder path itself, ending in "/", is returned instead of a file path.
    public static String buildImagePath(String imgUrl) {
        if (imgUrl == null) {
            return getDirPath("/cydedex/image/");
        }

        // The name is the URL's md5 plus a fixed .jpg, whatever format the image really has.
        String filename = CryptoUtil.md5(imgUrl) + ".jpg";
        String filePath = getDirPath("/cydedex/image/");
        String path = filePath + filename;
        return path;
    }

    // Like buildImagePath, but ext is appended after a dot exactly as given, so passing ".png"
    // yields two dots.
    public static String buildImagePathWithExt(String imgUrl, String ext) {
        if (imgUrl == null) {
            return getDirPath("/cydedex/image/");
        }

        String filename = CryptoUtil.md5(imgUrl) + "." + ext;
        String filePath = getDirPath("/cydedex/image/");
        String path = filePath + filename;
        return path;
    }

    // Same naming as buildImagePath, but in the face folder.
    public static String buildFacePath(String imgUrl) {
        if (imgUrl == null) {
            return getDirPath("/cydedex/face/");
        }
        String filename = CryptoUtil.md5(imgUrl) + ".jpg";
        String filePath = getDirPath("/cydedex/face/");
        String path = filePath + filename;
        return path;
    }

    public static String buildSnapshotPath(String devId, int channelNo) {
        // Names take the form devId-channelNo-yyyyMMdd-HHmmss-SSS.jpg; with millisecond
        // resolution, two calls for one device and channel in the same millisecond return the same
        // path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
        Date now = new Date();
        String filename = devId + "-" + channelNo + "-" + sdf.format(now);
        String filePath = getDirPath("/cydedex/snapshot/");
        String path = filePath + filename + ".jpg";
        return path;
    }

    public static String buildVideoPath(String devId, int channelNo, int videoType) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
        Date now = new Date();
        String filename;
        // videoType 1 selects .h265; every other value, including 0 and negatives, gives .h264. An
        // underscore, not a dash, separates the channel from the timestamp here, unlike snapshot
        // names.
        if (videoType == 1) {
            filename = devId + "-" + channelNo + "_" + sdf.format(now) + ".h265";
        } else {
            filename = devId + "-" + channelNo + "_" + sdf.format(now) + ".h264";
        }
        // Above API 29 this is the same directory getDirPath returns: the root of the internal
        // cache unless init registered the video directory.
        if (Build.VERSION.SDK_INT > 29 && !cachePaths.containsKey("/cydedex/video/")) { //android11需要适配scope storage
            return CydedexApp.getAppContext().getCacheDir().getAbsolutePath() + "/" + filename;
        }
        String filePath = getDirPath("/cydedex/video/");
        String path = filePath + filename;
        return path;
    }

    // Always .h264. No API check is needed because getDirPath applies the same fallback for the
    // video key, so the folder matches buildVideoPath.
    public static String buildVideoPathH264(String devId, int channelNo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
        Date now = new Date();
        String filename;
        filename = devId + "-" + channelNo + "_" + sdf.format(now) + ".h264";

        String filePath = getDirPath("/cydedex/video/");
        String path = filePath + filename;
        return path;
    }

    public static String buildVideoPathFromUrl(String videoUrl) {
        if (videoUrl == null) {
            return getDirPath("/cydedex/video/");
        }

        String url = videoUrl;
        String ext = getFileExtension(url);
        String filename;
        if (TextUtils.isEmpty(ext)) {
            filename = CryptoUtil.md5(url);
        } else {
            filename = CryptoUtil.md5(url) + "." + ext;
        }
        String filePath = getDirPath("/cydedex/video/");
        String path = filePath + filename;
        return path;
    }

    // Returns the text after the last '/', e.g. "a/b/c.jpg" gives "c.jpg". A path without '/'
    // comes back unchanged, and "a/b/" gives "".
    public static String getFileName(String path) {
        if (path != null && path.length() > 0) {
            int i = path.lastIndexOf('/');
            if (i > -1 && i < path.length()) {
                path = path.substring(i + 1);
            }
        }
        return path;
    }

    // Keeps the trailing slash, e.g. "a/b/c.jpg" gives "a/b/"; without a '/', the input is
    // returned as is.
    public static String getParentPath(String path) {
        if (path != null && path.length() > 0) {
            int i = path.lastIndexOf('/');
            if (i > -1 && i < path.length()) {
                path = path.substring(0, i + 1);
            }
        }
        return path;
    }

    // Returns the text after the last dot: "x.tar.gz" gives "gz" and ".nomedia" gives "nomedia",
    // while "x" and "x." give null.
    public static String getExtension(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            int i = fileName.lastIndexOf('.');

            if (i > -1 && i < fileName.length() - 1) {
                return fileName.substring(i + 1);
            }
        }
        return null;
    }

    private static String buildLogHeader(StackTraceElement[] stackTrace, String logInfo) {
        StringBuilder logInfoStringBuilder = new StringBuilder();
        // File, method and line come from the fifth captured frame, a fixed depth above the
        // getStackTrace call, so adding or removing a wrapper layer shifts which method is named.
        // The result looks like "yyyy-MM-dd HH:mm:ss Foo -- bar() -- line = 42 -- text".
        String fileName = stackTrace[4].getFileName();
        String date = TimeUtils.formatNow("yyyy-MM-dd HH:mm:ss");

        logInfoStringBuilder.append(date + " ");
        if (!TextUtils.isEmpty(fileName)) {
            logInfoStringBuilder.append(fileName.replace(".java", ""));
        }
        String methodName = stackTrace[4].getMethodName();
        // Method names the runtime cannot resolve are left out, as are non-positive line numbers.
        if (!TextUtils.isEmpty(methodName) && !"<unknown method>".equals(methodName)) {
            logInfoStringBuilder.append(" -- ").append(methodName).append("()");
        }
        int lineNumber = stackTrace[4].getLineNumber();
        if (lineNumber > 0) {
            logInfoStringBuilder.append(" -- line = ").append(lineNumber);
        }
        if (!TextUtils.isEmpty(logInfo)) {
            logInfoStringBuilder.append(" -- ").append(logInfo);
        }

        return logInfoStringBuilder.toString();
    }


    /**
     * 删除文件或目录
     * <p>
     * 如果path是一个文件夹必须设置removeDir
     *
     * @param removeDir 为true时同时删除目录本身
     */
    public static void deleteFile(String path, boolean removeDir) {
        // A missing path is a no-op. With removeDir false, a directory keeps itself and its
        // subfolders and loses only files; a single file is deleted either way.
        File file = new File(path);
        if (!file.exists()) return;
        deleteRecursive(file, removeDir);
    }

    // Deletes only a regular file; see deleteIfFile for what missing paths and directories return.
    public static boolean deleteFileAt(String path) {
        return deleteIfFile(new File(path));
    }

    public static void deleteRecursive(File file, boolean isRemoveRoot) {
        try {
            if (!file.exists()) return;
            if (file.isFile()) {
                file.delete();
                return;
            }
            if (file.isDirectory()) {
                File[] list = file.listFiles();
                // listFiles gives null when the directory cannot be listed, and that case is
                // handled like an empty folder.
                if (list == null || list.length == 0) {
                    if (isRemoveRoot) {
                        file.delete();
                    }
                    return;
                }
                for (int i = 0; i < list.length; i++) {
                    // Children get the same flag, so nested subdirectories are emptied but kept
                    // unless isRemoveRoot is set, in which case they are removed as well.
                    deleteRecursive(list[i], isRemoveRoot);
                }
                // The directory is removed last because File.delete fails on a directory that
                // still has entries.
                if (isRemoveRoot) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Only folders registered by init are emptied. The folders and their subfolder trees stay, so
    // paths from getDirPath keep existing; before init the map is empty and nothing happens.
    public static void clearCache() {
        for (Map.Entry<String, String> entry : cachePaths.entrySet()) {
            deleteFile(entry.getValue(), false);
        }
    }

    // Measures all of cacheRoot, including anything outside the registered cache folders, and
    // relies on init having set cacheRoot.
    public static String getCacheSize() {
        return getDirSize(cacheRoot);
    }

    /**
     * 返回android_id，为空时返回保存的用户id
     */
    public static String getDeviceId() {
        // Reads the Secure ANDROID_ID value. When it is empty, the saved "key_userid" preference
        // is used instead, and an empty string if that is unset too.
        String androidId = Settings.Secure.getString(CydedexApp.getContext().getContentResolver(), "android_id");
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        return CommonPrefs.getString("key_userid", "");
    }

    // -------------------------------------------------------------------------

    /**
     * 从asset目录下复制文件
     *
     * @param ctx      上下文
     * @param asset    asset目录下文件名
     * @param filePath 文件保存路径
     */
    public static void copyAssetIfMissing(Context ctx, String asset, String filePath) {
        // Existence alone decides: an existing file is never refreshed, even if it is partial or
        // outdated.
        File file = new File(filePath);
        if (!file.exists()) {
            Logger.logInfo("file does not exist, create");
            try {
                copyAsset(ctx, asset, filePath);
                Logger.logInfo("copy successfully");
            } catch (IOException e) {
                Logger.logInfo("copy unsuccessfully");
                e.printStackTrace();
            }
        } else {
            Logger.logWarn("direction exists, file exists");
        }

    }

    private static void copyAsset(Context ctx, String asset, String filePath) throws IOException {
        OutputStream os = new FileOutputStream(filePath);
        InputStream is = ctx.getAssets().open(asset);
        int byteCount;
        byte[] bytes = new byte[1024];
        // Copies in 1 KB chunks until read reports no more data. FileOutputStream creates or
        // truncates the target, so its parent folder must exist.
        while ((byteCount = is.read(bytes)) > 0) {
            os.write(bytes, 0, byteCount);
        }
        os.flush();
        is.close();
        os.close();
    }

    public static void saveBitmap(Bitmap bitmap, String fileName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 80 has no effect. The whole image is encoded
            // in memory first, then written over fileName, which is a full path.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
            writeBytes(fileName, baos.toByteArray(), false);

            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------------------------

    public static void writeInternalFile(String fileName, String content, boolean append) {
        // Writes into the app's files directory under a plain name. With append false, or a
        // missing file, the content replaces the file; bytes use the platform default charset.
        FileOutputStream fos = null;
        try {
            File file = null;
            String path = CydedexApp.getContext().getFilesDir().getPath();
            file = new File(path, fileName);
            if (append && file.exists()) {
                fos = new FileOutputStream(file, append);
            } else {
                file.createNewFile();
                fos = new FileOutputStream(file);
            }
            fos.write(content.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 从内部存储读取文件内容 FileNotFoundException IOException
     *
     * @param fileName
     * @return
     */
    public static synchronized String readInternalFile(String fileName) {
        // Reads the same files-directory entry that writeInternalFile writes. Returns null when
        // the file is missing or reading fails, and decodes with the default charset.
        File file = null;
        String path = CydedexApp.getContext().getFilesDir().getPath();
        file = new File(path, fileName);
        if (!file.exists()) {
            return null;
        }
        FileInputStream fis = null;
        String fileStr = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            fis = CydedexApp.getContext().openFileInput(fileName);
            byte[] bytes = new byte[1024];
            for (int len; (len = fis.read(bytes)) != -1; ) {
                bos.write(bytes, 0, len);
            }
            bos.close();
            fileStr = bos.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return fileStr;
    }

    /**
     * 删除内部存储文件
     *
     * @param fileName
     * @return
     */
    public static boolean deleteInternalFile(String fileName) {
        File file = null;
        // Returns false when the files directory is unavailable, the file is absent, or delete
        // fails.
        File dir = CydedexApp.getContext().getFilesDir();
        if (dir == null) {
            return false;
        }
        String path = dir.getPath();
        file = new File(path, fileName);
        if (!file.exists()) {
            return false;
        }

        return file.delete();
    }

    public static void writeBytes(String fileName, byte[] strings, boolean append) {
        File file = null;
        FileOutputStream fos = null;
        try {
            // fileName is an absolute path. FileOutputStream creates the file when missing,
            // truncates it unless append is set, and fails when the parent folder does not exist;
            // failures are only printed.
            file = new File(fileName);
            fos = new FileOutputStream(file, append);

            fos.write(strings);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Same write as writeInternalFile but at an arbitrary path; logToFile uses it for its entries.
    private static void writeFile(String fileName, String strings, boolean append) {
        File file = null;
        FileOutputStream fos = null;
        try {
            file = new File(fileName);
            if (append && file.exists()) {
                fos = new FileOutputStream(file, append);
            } else {
                file.createNewFile();
                fos = new FileOutputStream(file);
            }

            fos.write(strings.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public static String getFileExtension(String urlString) {
        Matcher matcher = sizePattern.matcher(urlString);
        String fileNameEtc = urlString.toString();

        // The last '/' segment is taken first, so dots in host or folder names are ignored.
        String[] split = fileNameEtc.split("/");
        fileNameEtc = split[split.length - 1];

        String[] split2 = null;
        // For example, "b.mp4?x=1" splits on '?' to "b.mp4" and on '.' to "mp4". Without a '?',
        // "b.mp4" also gives "mp4" and "a.tar.gz" gives "tar". A name with no dot, such as "clip"
        // or "clip?x", is returned whole.
        if (matcher.find()) {
            split2 = fileNameEtc.split("\\?");
            split2 = split2[0].split("\\.");
            if (split2.length > 1) return split2[1];
        } else {
            split2 = fileNameEtc.split("\\.");
            if (split2.length > 1) {
                split2 = split2[1].split("\\.");
            } else {
                split2 = split2[0].split("\\.");
            }

        }
        return split2[0];
    }


    /**
     * 保存图片到相册
     *
     * @param filename file path
     */
    public static boolean saveImageToGallery(String filename) {
        File file = new File(filename);
        // The MIME type is guessed from the extension through the JDK file name map, and it can be
        // null for names the map does not know.
        String contentType = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        String fileName = file.getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, contentType);
        // RELATIVE_PATH is a MediaStore column added in API 29; it places the image under DCIM.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        Context mContext = CydedexApp.getAppContext();
        ContentResolver resolver = mContext.getContentResolver();
        // The insert creates the gallery row before any bytes are written. If copying fails, the
        // catch deletes that row so no empty entry is left.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        try (OutputStream os = resolver.openOutputStream(uri);
             FileInputStream fis = new FileInputStream(file)) {
            byte[] bytes = new byte[2048];
            int byteCount;
            while ((byteCount = fis.read(bytes)) > 0) {
                os.write(bytes, 0, byteCount);
            }
            fis.close();
            os.close();

            //刷新相册
            CydedexApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return true;
        } catch (IOException e) {
            Log.e("aaa", "异常x:" + e.toString());
            resolver.delete(uri, null, null);
            return false;
        }
    }

    // Mirrors saveImageToGallery with the Video collection. Images.Media.DISPLAY_NAME is the
    // shared MediaColumns display-name column, and videos also land under DCIM.
    public static boolean saveVideoToGallery(String filename) {
        File file = new File(filename);
        String contentType = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        String fileName = file.getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, contentType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        Context mContext = CydedexApp.getAppContext();
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        try (OutputStream os = resolver.openOutputStream(uri);
             FileInputStream fis = new FileInputStream(file)) {
            byte[] bytes = new byte[2048];
            int byteCount;
            while ((byteCount = fis.read(bytes)) > 0) {
                os.write(bytes, 0, byteCount);
            }
            fis.close();
            os.close();

            //刷新相册
            CydedexApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return true;
        } catch (IOException e) {
            resolver.delete(uri, null, null);
            return false;
        }
    }

    /**
     * 复制原文件到目标文件
     *
     * @param targetFile 目标文件路径
     * @param sourceFile 原文件路径
     * @return 是否执行成功
     */
    public static boolean copyFile(String targetFile, String sourceFile) {
        // Argument order is target first, source second. A missing source returns false without
        // touching the target; otherwise the target is created or overwritten and copied in 2 KB
        // chunks, and any exception returns false.
        try {
            File file = new File(sourceFile);
            if (file.exists()) {
                try (InputStream in = new FileInputStream(sourceFile);
                     FileOutputStream fos = new FileOutputStream(targetFile)) {

                    int length = 2048;
                    byte[] bytes = new byte[length];
                    while ((length = in.read(bytes)) > 0) {
                        fos.write(bytes, 0, length);
                    }

                    in.close();
                    fos.close();

                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
