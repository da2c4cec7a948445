/*
 * Keeps an in-memory map of download records keyed by file id, copies each record into the
 * cloud_memory table through CloudMemoryRepository, and registers transfers with TransferTaskPool.
 * init must run first. restoreDownload either reuses a local file whose size and MD5 match, or
 * starts a new download. The DownloadListener callbacks then change each record's state, save it,
 * and free the single downloading slot so that startNext can pick another waiting item. The total
 * time spent downloading is also kept in CommonPrefs under keyPrefix plus the id.
 */
package com.cydedex.cloud_memory.transfer;

import android.webkit.MimeTypeMap;

import com.cydedex.cloud_memory.CloudFile;
import com.cydedex.cloud_memory.CloudMemoryRepository;
import com.cydedex.http.ApiUrls;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.session.BaseDaoManager;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudMemoryDownloader implements ItemListener {
    /**
     * The values are the same objects handed to the pool and to the repository, so state set on
     * them here is what later update calls write.
     */
    private HashMap<String,CloudFile> items=new HashMap<>();
    private TransferTaskPool taskPool;
    public static CloudMemoryDownloader instance;
    /**
     * Joined with the id to form a CommonPrefs key. For example, id 42 gives
     * cloudMemory_download_42.
     */
    private final String keyPrefix="cloudMemory_download_";
    /**
     * Set once a waiting item has been handed to the pool. startNext does nothing until
     * resumeQueue clears it.
     */
    private boolean downloading = false;
    private CloudMemoryRepository repository;

    public CloudMemoryDownloader() {
    }

    public static CloudMemoryDownloader getInstance() {
        if (instance == null) {
            synchronized (CloudMemoryDownloader.class) {
                if (instance == null) {
                    instance = new CloudMemoryDownloader();
                }
            }
        }
        return instance;
    }

    public void startNext() {
        if (!downloading) {
            // HashMap order is unspecified, so the waiting item picked first does not depend on
            // the order items were added.
            for (Map.Entry<String, CloudFile> item : items.entrySet()) {
                CloudFile transferItem = item.getValue();
                // state 0: waiting in the queue
                if (transferItem.getState() == 0) {
                    taskPool.cancel(transferItem.getDownloadUrl());
                    downloading = true;
                    break;
                }
            }
        }
    }

    public CloudFile getItem(String id) {
        return items.get(id);
    }

    @Override
    public void onItemChanged(CloudFile item) {
        // Writes the record back with a null listener, so the outcome is not reported.
        repository.update(item,null);
    }

    public void pause(String id) {
        taskPool.pause(id);
    }

    public String getDownloadUrl(String id) {
        // Throws NullPointerException when no item has this id.
        return getItem(id).getDownloadUrl();
    }

    public boolean hasTask(String taskId){
        return taskPool.hasTask(taskId);
    }
    public boolean containsItem(String key){
        return items.get(key)!=null;
    }

    public void resume(String key) {
        taskPool.resume(key);
    }

    public void resumeAll() {
        taskPool.resumeAll();
    }

    public void cancel(final String id) {
        // The row is deleted asynchronously, and the map entry is dropped only if the delete
        // reports success. The stored duration below is removed right away in either case.
        repository.delete(items.get(id), new BaseDaoManager.OnSimpleResultListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    items.remove(id);
                }
            }
        });

        CommonPrefs.remove(keyPrefix+id);
    }

    public String buildDownloadUrl(String fileId) {
        // For fileId abc the result ends in /clouddisk/download?file_id=abc&tokenid= followed by
        // the current login token.
        final String baseUrl = ApiUrls.getHostUrl(ApiUrls.HostType.HOST_TYPE_CLOUD_DISK) + "/clouddisk/download?file_id=" +fileId;
        final String downloadUrl = baseUrl + "&tokenid=" + LoginManager.getToken();
        // the token is left out of the log
        Logger.logInfo("rrrrrrrrrrrrr>"+baseUrl);
        return  downloadUrl;
    }
    public void init(){
        // Must run before any other method, because taskPool and repository stay null until this
        // point.
        downloading = false;
        taskPool=TransferTaskPool.getInstance();
        repository=CloudMemoryRepository.getInstance();
        repository.queryAll(new BaseDaoManager.OnListLoadListener<CloudFile>() {
            @Override
            public void onResult(List<CloudFile> list) {
                for (CloudFile transferItem : list) {
                    // Only rows flagged as downloads are loaded into items and the pool.
                    if (transferItem.isIsDownload()) {
                        // unfinished downloads come back paused
                        if (transferItem.getState() == 1 || transferItem.getState() == 0) {
                            transferItem.setState(2);
                        }
                        String itemId=transferItem.getId();
                        items.put(itemId, transferItem);
                        // The pool keys this task by the download URL, not by the item id.
                        taskPool.addTask(transferItem.getDownloadUrl(), transferItem.getPath(), transferItem.getName(), transferItem, new DownloadListener(itemId), CloudMemoryDownloader.this);
                    }
                }


            }
        });

    }
    public void restoreDownload(String id,String info) {
        // info is JSON for a RemoteFileInfo. Files land in the cloudMemory cache directory.
        final RemoteFileInfo data = new com.google.gson.Gson().fromJson(info, RemoteFileInfo.class);
        String path = CacheFileUtils.getDirPath("/cydedex/cloudMemory/");
        final File file=new File(path,data.getName());
        // A name with path parts such as ../ would resolve outside the directory. Such a request
        // is logged and dropped, and nothing is saved.
        if (!isInsideDir(path, file)) {
            Logger.logInfo("invalid file name>"+data.getName());
            return;
        }
        if (file.exists()){
            // A numbered name is picked before the content check, so both branches use it and
            // never overwrite the existing file. If the length equals the parsed size and the
            // uppercased MD5 equals the hash, the file is copied instead of downloaded. A size
            // that is not a decimal int makes parseInt throw.
            String filename=uniqueFileName(path,data.getName(),1);
            if (!isInsideDir(path, new File(path, filename))) {
                Logger.logInfo("invalid file name>"+filename);
                return;
            }
            //检测是否相同文件（hash值）
            if (file.length()==Integer.parseInt(data.getSize())
                    && CryptoUtil.fileMd5(file.getAbsolutePath()).toUpperCase().equals(data.getHash())){
                //重复文件
                registerExistingFile(id,filename,file);
            }else{
                //同名文件
                startDownload(path, filename, id);
            }
        }else{
            // There is no clash, so the original name is kept.
            startDownload(path, data.getName(), id);
        }

    }

    private void registerExistingFile(String id, String filename, File source) {
        // The copy sits beside the source, under the numbered name.
        File file = new File(source.getParentFile().getAbsoluteFile(),filename);
        String absolutePath = file.getAbsolutePath();
        SystemUtils.copyFile(source.getAbsolutePath(),absolutePath);
        CloudFile transferItem = new CloudFile();
        transferItem.setId(id);
        transferItem.setName(filename);
        String ext = MimeTypeMap.getFileExtensionFromUrl(absolutePath);
        // MimeTypeMap returns null for an unknown extension, so mime may be null.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        transferItem.setMime(mimeType);
        transferItem.setSize(file.length());
        // Set to state 3, the same value onFinished sets, because no transfer is needed. The hash
        // is computed from the new copy.
        transferItem.setState(3);
        transferItem.setHash(CryptoUtil.fileMd5(absolutePath));
        transferItem.setIsDownload(true);
        transferItem.setPath(absolutePath);
        // Stored in seconds, like the createTime in startDownload.
        transferItem.setCreateTime(file.lastModified()/1000);
        items.put(id,transferItem);
        persist(id, transferItem);
    }


    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Adding the separator stops a sibling from matching. With base /a/cloudMemory, the
            // path /a/cloudMemoryX/f fails, and so does the directory itself.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    private String uniqueFileName(String path,String filename,int n) {
        // The number goes before the last dot, or at the end if there is none. For example, a.txt
        // with n=1 gives a(1).txt, and readme gives readme(1).
        StringBuffer buffer=new StringBuffer(filename);
        int idx=filename.lastIndexOf(".");
        if (idx < 0) {
            idx = filename.length();
        }
        buffer.insert(idx,"("+n+")");
        String fileName=buffer.toString();
        File file=new File(path,fileName);
        if (file.exists()) {
            // Each recursion starts again from the original name with n+1, so names run a(1).txt,
            // a(2).txt, and never a(1)(2).txt.
            return uniqueFileName(path,filename,n+1);
        }
        return fileName;
    }

    private void startDownload(String path, String filename, String id) {
        // Duration saved by earlier pauses is restored, so onPause keeps adding to it. It is 0
        // when nothing was saved.
        long duration = CommonPrefs.getLong(keyPrefix+ id, 0);
        String downloadUrl = buildDownloadUrl(id);
        CloudFile item = new CloudFile();
        item.setId(id);
        item.setName(filename);
        item.setState(0);
        item.setIsDownload(true);
        item.setDuration(duration);
        // Stored in seconds, the same unit onPause uses for handleTime.
        item.setCreateTime(System.currentTimeMillis()/1000);
        item.setDownloadUrl(downloadUrl);
        // The map entry is written before the task is added, so the listener callbacks can find
        // the item.
        items.put(id, item);
        persist(id, item);
        taskPool.addTask(downloadUrl, path, filename, item, new DownloadListener(id), this);
        startNext();
    }

    private void persist(String id,final CloudFile item) {
        // Doubling single quotes keeps an apostrophe inside the SQL literal. For example, id O'x
        // becomes 'O''x'.
        String sql="select * from cloud_memory where id='"+String.valueOf(id).replace("'", "''")+"'";
        repository.queryBySelection(sql, new BaseDaoManager.OnListLoadListener<CloudFile>() {
            @Override
            public void onResult(List<CloudFile> list) {
                // Updates the row when one with this id exists, otherwise inserts. Both calls are
                // asynchronous, with no listener.
                if (list!=null&&list.size()>0){
                    repository.update(item,null);
                }else{
                    repository.insert(item,null);
                }

            }
        });

    }

    public List<CloudFile> getAllItems() {
        // A new list is built on each call, but it holds the same CloudFile objects as the map.
        List<CloudFile> list=new ArrayList<>();
        for (Map.Entry<String, CloudFile> stringCloudFileEntry : items.entrySet()) {
            list.add(stringCloudFileEntry.getValue());
        }
        return list;
    }

    /**
     * Tied to one id. Each callback looks the item up again, so it acts on the current record.
     */
    private class DownloadListener implements TransferListener {
        private String itemId;
        public DownloadListener(String itemId) {
            this.itemId = itemId;
        }

        @Override
        public void onFinished() {
            Logger.logInfo("dddddddddddddddd?onFinished>"+itemId);
            final CloudFile item=getItem(itemId);
            // Stores 3 as the final state, then frees the slot for the next waiting item.
            item.setState(3);
            repository.update(item,null);
            resumeQueue();
        }

        @Override
        public void onProgress(long progress) {
            Logger.logInfo("dddddddddddddddd?onProgress>"+progress+"    >"+itemId);
            final CloudFile item=getItem(itemId);
            if (item!=null){
                // The progress value is cast to int.
                item.setTrans((int)progress);
            }
        }

        @Override
        public void onCancel() {
            Logger.logInfo("dddddddddddddddd?onCancel>"+itemId);
            // cancel may already have removed the entry. In that case nothing is written and the
            // queue is not advanced.
            if (items.get(itemId)!=null){
                final CloudFile item=  getItem(itemId);
                item.setState(9);
                repository.update(item,null);
                resumeQueue();
            }


        }

        @Override
        public void onPause() {
            Logger.logInfo("dddddddddddddddd?onPause>"+itemId);
            final CloudFile item=getItem(itemId);
            if (item!=null){
                // Only states 0 and 1 are paused. Any other state is ignored, so time is not added
                // twice.
                if (item.getState() == 0 || item.getState() == 1) {
                    item.setState(2);
                    item.setHandleTime(System.currentTimeMillis()/1000);
                    // Adds this run's seconds to the earlier total. For example, created at 1000,
                    // paused at 1060, with 30 saved before, the total is 90.
                    long duration = item.getHandleTime() - item.getCreateTime() + item.getDuration();
                    item.setDuration(duration);
                    repository.update(item,null);
                    //持久化duration
                    CommonPrefs.putLong(keyPrefix+itemId, duration);
                    resumeQueue();
                }
            }

        }

    }

    private void resumeQueue() {
        // The flag must be cleared first, or startNext would return without doing anything.
        downloading = false;
        startNext();
    }

    public boolean isTaskRunning(String itemId)
    {
        // Asks the pool with whatever key is given. Init registered tasks under download URLs.
        return taskPool.isRunning(itemId);
    }
}
