package com.cydedex.upload;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.cydedex.CydedexApp;
import com.cydedex.netdisk.callback.AlbumListCallback;
import com.cydedex.netdisk.callback.FileBatchCallback;
import com.cydedex.netdisk.db.BackupDatabase;
import com.cydedex.media.TimeFormatter;
import com.cydedex.netdisk.model.DayInfo2;
import com.cydedex.disk.ui.album.FileItem;
import com.cydedex.support.util.CryptoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Finds photos and videos through MediaStore, newest first, in the camera folder and directly
 * inside Pictures.
 */
public class AlbumScanner {

    /**
     * Created in startScan, and scanStorage reads it, so scanStorage must only run after
     * startScan. loadAlbum uses the database it is given instead.
     */
    private BackupDatabase db;
    private static AlbumScanner instance = new AlbumScanner();

    public static AlbumScanner getInstance() {
        return instance;
    }

    private void scanStorage(FileBatchCallback callback) {
        // Counts accepted files across both images and videos, so videos only get the room that
        // images leave under the cap.
        int index = 0;
        ArrayList<File> smallFiles = new ArrayList<>();
        ArrayList<File> largeFiles = new ArrayList<>();


        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/Camera");
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // Falls back to the DCIM root when there is no DCIM/Camera folder. Either path also
        // matches its subfolders, because the check is startsWith.
        String cameraPath = cameraDir.exists() ? cameraDir.getAbsolutePath() : dcimDir.getAbsolutePath();
        String otherArea = picturesDir.getAbsolutePath();
        // Used to take only files directly inside Pictures. For "/storage/emulated/0/Pictures"
        // (length 28), "/storage/emulated/0/Pictures/a.jpg" has its last slash at index 28 and is
        // taken. A file in Pictures/x, or in a sibling folder such as Pictures2, is not.
        int otherAreaLen = otherArea.length();
        Log.e("aaa", "文件路径   " + cameraPath);

        String[] pxpd = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
        String psx = MediaStore.Images.Media.DATE_ADDED + " desc";
        Cursor pc = CydedexApp.getAppContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pxpd, null, null, psx);

        // moveToNext runs before the cap check. A file is taken while index is at most 20480, so
        // up to 20481 files in total. Because rows come newest first, the cap drops the oldest.
        while (pc.moveToNext() && index <= 20 * 1024) {
            String path = pc.getString(0);
            /**
             * 扫描相机的照片
             */
            if (path.startsWith(cameraPath)) {
                //如果已经扫描到了，就不要再加进去
                if (db.queryBackup(CryptoUtil.md5(path)) != null)
                    continue;

                File of = new File(path);
                Log.e("aaa", "搜索照片  ----  " + of.getAbsolutePath());

                // Below 128 MB (134217728 bytes) is small; a file of exactly that size or more is
                // large. A file that no longer exists has length 0 and lands in the small list.
                if (of.length() < 128 * 1024 * 1024) {//小文件
                    smallFiles.add(of);
                } else {//大文件
                    largeFiles.add(of);
                }

                index++;
            }
            /**
             * 扫描专用区域的照片
             */
            else if (path.startsWith(otherArea) && path.lastIndexOf("/") == otherAreaLen) {
                File of = new File(path);
                //如果数据库中有这个数据了，就不要加进去了
                if (db.queryBackup(CryptoUtil.md5(path)) != null)
                    continue;

                Log.e("aaa", "搜索图片  ----  " + of.getAbsolutePath());
                if (of.length() < 128 * 1024 * 1024) {//小文件
                    smallFiles.add(of);
                } else {//大文件
                    largeFiles.add(of);
                }

                index++;
            }
        }

        String[] pxvd = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED};
        String vsx = MediaStore.Video.Media.DATE_ADDED + " desc";
        Cursor vc = CydedexApp.getAppContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pxvd, null, null, vsx);

        while (vc.moveToNext() && index <= 20 * 1024) {
            String path = vc.getString(0);
            if (path.startsWith(cameraPath)) {
                //如果数据库中有这个数据了，就不要加进去了
                File of = new File(path);
                if (db.queryBackup(CryptoUtil.md5(path)) != null)
                    continue;
                Log.e("aaa", "搜索视频  ----  " + of.getAbsolutePath());
                if (of.length() < 128 * 1024 * 1024) {//小文件
                    smallFiles.add(of);
                } else {//大文件
                    largeFiles.add(of);
                }
                index++;
            }
            /**
             * 扫描专用区域的视频
             */
            else if (path.startsWith(otherArea) && path.lastIndexOf("/") == otherAreaLen) {
                File of = new File(path);
                //如果数据库中有这个数据了，就不要加进去了
                if (db.queryBackup(CryptoUtil.md5(path)) != null)
                    continue;
                Log.e("aaa", "搜索视频  ----  " + of.getAbsolutePath());
                if (of.length() < 128 * 1024 * 1024) {//小文件
                    smallFiles.add(of);
                } else {//大文件
                    largeFiles.add(of);
                }
                index++;
            }
        }

        // Called on the scan thread. index equals the combined size of both lists.
        callback.onBatchDone(index, smallFiles, largeFiles);

    }

    /**
     * 开始扫描
     */
    public void startScan(FileBatchCallback callback) {
        if (db == null) {
            db = new BackupDatabase(CydedexApp.getAppContext());
        }

        Log.e("aaa", "自动备份   ---  003   文件列表入口");

        // Each call starts its own thread, so two calls scan at the same time.
        new Thread(() -> scanStorage(callback)).start();

    }

    /**
     * 加载专辑数据
     */
    public void loadAlbum(String cloudId, BackupDatabase db, AlbumListCallback callback) {
        // Keys here are compared with raw paths, unlike the hashed keys checked in scanStorage.
        Map<String, Integer> map = db.queryAlbumStatuses(cloudId);
        Set<String> set = map.keySet();
        long start = System.currentTimeMillis();
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/Camera");
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        String cameraPath = cameraDir.exists() ? cameraDir.getAbsolutePath() : dcimDir.getAbsolutePath();
        String otherArea = picturesDir.getAbsolutePath();
        int otherAreaLen = otherArea.length();


        // Paths and the key set are fixed here. The queries and list building run on the new
        // thread.
        new Thread(() -> loadMediaList(cameraPath, set, otherArea, otherAreaLen, start, callback)).start();
    }

    private void loadMediaList(String cameraPath, Set<String> set, String otherArea, int otherAreaLen, long start, AlbumListCallback callback) {
        ArrayList<MediaEntry> list = new ArrayList<>();

        String[] pxpd = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
        String psx = MediaStore.Images.Media.DATE_ADDED + " desc";
        Cursor pc = CydedexApp.getAppContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pxpd, null, null, psx);

        // No count cap here, unlike scanStorage.
        while (pc.moveToNext()) {
            String path = pc.getString(0);
            if (path.startsWith(cameraPath)) {
                if (set.contains(path))
                    continue;
                String dateAdded = pc.getString(1);
                MediaEntry item = new MediaEntry(path, dateAdded);
                list.add(item);
            } else if (path.startsWith(otherArea) && !set.contains(path) && path.lastIndexOf("/") == otherAreaLen) {
                String dateAdded = pc.getString(1);
                MediaEntry item = new MediaEntry(path, dateAdded);
                list.add(item);
            }
        }
        long step = System.currentTimeMillis();
        Log.e("aaa", "图片耗时   " + (step - start));

        String[] pxvd = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED};
        String vsx = MediaStore.Video.Media.DATE_ADDED + " desc";
        Cursor vc = CydedexApp.getAppContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pxvd, null, null, vsx);
        while (vc.moveToNext()) {
            String path = vc.getString(0);
            if (path.startsWith(cameraPath)) {
                //如果数据库中有这个数据了，就不要加进去了
                if (set.contains(path)) {
                    Log.e("aaa", "数据库中有数据了B" );
                    continue;
                }
                String dateAdded = vc.getString(1);
                MediaEntry item = new MediaEntry(path, dateAdded);
                list.add(item);
            } else if (path.startsWith(otherArea) && !set.contains(path) && path.lastIndexOf("/") == otherAreaLen) {
                String dateAdded = vc.getString(1);
                MediaEntry item = new MediaEntry(path, dateAdded);
                list.add(item);
            }
        }
        long step2 = System.currentTimeMillis();
        Log.e("aaa", "视频耗时   " + (step2 - step));

        // Images and videos were each sorted by their query but appended one after the other, so
        // the merged list is sorted again, newest first.
        Collections.sort(list, (a, b) -> {
            return b.dateAdded.compareTo(a.dateAdded);
        });
        long step3 = System.currentTimeMillis();
        Log.e("aaa", "排序耗时   " + (step3 - step2));
        //将扫描到的文件名字保存起来

        ArrayList<FileItem> results = new ArrayList<>();
        String lastTime = "";
        for (MediaEntry dt :
                list) {
            // Every dateAdded must parse as a long. Otherwise this throws on the worker thread and
            // the callback is never called.
            String time = TimeFormatter.formatTime(Long.parseLong(dt.dateAdded), "yyyy-MM-dd");
            // Because the list is sorted, each day's files are adjacent and get one type-0 header
            // before the first of them. Three files over two days give five items: header, file,
            // header, file, file.
            if (!time.equals(lastTime)) {
                results.add(new FileItem(0, Long.parseLong(dt.dateAdded)));
                results.add(new FileItem(1, dt.path, Long.parseLong(dt.dateAdded)));
                DayInfo2 info = new DayInfo2(time);
                info.increment();
                lastTime = time;
            } else {
                results.add(new FileItem(1, dt.path, Long.parseLong(dt.dateAdded)));
            }
        }

        long step4 = System.currentTimeMillis();

        Log.e("aaa", "日期耗时   " + (step4 - step3));

        Log.e("aaa", "总共耗时   " + (step4 - start));
        // Runs on the worker thread, not the caller's.
        callback.onAlbumsLoaded(results);
        Log.e("aaa", "总共文件   " + results.size());
    }

    public class MediaEntry {
        public String path;
        public String dateAdded;

        public MediaEntry(String path, String dateAdded) {
            this.path = path;
            this.dateAdded = dateAdded;
        }
    }

}
