/*
 * Keeps CloudFile transfer records in a local table through the inherited executeTask and tracks
 * live transfers in three in-memory maps. activeItems maps item id to record and is filled by
 * queryAll, activateItem and syncItems; downloadTasks maps id to the task startDownload receives
 * from CloudDiskApi.uploadCloudFile; hashItems holds items by hash between a syncItems request and
 * its reply. pauseItem, abortItem and removeItem stop or cancel the task, drop it from
 * downloadTasks and save or delete the record. Server replies update records found in activeItems
 * and persist them through updateItem.
 */
package com.cydedex.cloud_memory.upload;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.cydedex.api.CloudDiskApi;
import com.cydedex.cloud_memory.CloudFile;
import com.cydedex.cloud_memory.CloudFileResult;
import com.cydedex.cloud_memory.upload.FileUploader.ProgressListener;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.http.CancellableTask;
import com.cydedex.http.Cancelable;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.ResponseUtils;
import com.cydedex.http.Stoppable;
import com.cydedex.session.BaseDaoManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CacheManager extends BaseDaoManager<CloudFile> {

    protected static volatile CacheManager instance;
    /**
     * Filled by syncItems before its request and drained as reply entries are matched by hash;
     * hashes absent from the reply stay here.
     */
    private HashMap<String, CloudFile> hashItems = new HashMap<>();
    /**
     * Lookup for pauseItem, abortItem, removeItem and isDownloading; startDownload adds an entry
     * and the first three remove it.
     */
    private HashMap<String, CancellableTask> downloadTasks = new HashMap<>();
    /**
     * Keyed by item id; only records held here get their state changes written back by the server
     * callbacks.
     */
    private HashMap<String, CloudFile> activeItems = new HashMap<>();

    private CacheManager() {
    }

    @Override
    protected BaseDao<CloudFile> getDao() {
        // The inherited dao field is used when set; otherwise a dao is fetched on each call and
        // not stored.
        if (null != dao) {
            return dao;
        }

        return Ndao.getBaseDao(CloudFile.class, DatabaseHelper.getInstance());
    }

    /**
     * 升级数据库
     *
     * @param db         数据库
     * @param oldVersion 旧版本
     * @param newVersion 新版本
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any stored version up to 29 drops and recreates the table, discarding its rows;
        // upgrading from 25 clears it, from 30 leaves it.
        if (oldVersion <= 29) {
            AbstractDao dao = getDao();
            if (null != dao) {
                dao.dropTable(db);
                dao.createTable(db);
            }
        }
    }

    //=============================================================================
    // Database Actions
    //=============================================================================

    public boolean queryAll(final OnListLoadListener<CloudFile> listener) {
        // Only records with isIsUpload true enter activeItems, but the listener gets the whole
        // result, also when the query failed.
        executeTask(1, null, new OnTokenResultListener() {

            @Override
            public void onTokenResult(boolean bSuccess, Object result) {
                List<CloudFile> items = (List<CloudFile>) result;
                if (bSuccess && !SystemUtils.isListEmpty(items)) {
                    for (CloudFile file : items) {
                        if (activeItems == null) { continue; }
                        if (file.isIsUpload()) {
                            activeItems.put(file.getId(), file);
                        }
                    }
                }
                if (null != listener) {
                    listener.onResult(items);
                }
            }
        });
        return true;
    }

    public boolean queryByHashes(List<String> hashes, final OnListLoadListener<CloudFile> listener) {
        // Builds a SQL literal list with single quotes doubled, so ["h1", "a'b"] becomes
        // 'h1','a''b'; a null entry becomes the literal 'null' through String.valueOf.
        StringBuilder item = new StringBuilder();
        for (int i = 0; i < hashes.size(); i++) {
            if (i == hashes.size() - 1) {
                item.append("'");
                item.append(String.valueOf(hashes.get(i)).replace("'", "''"));
                item.append("'");
            } else {
                item.append("'");
                item.append(String.valueOf(hashes.get(i)).replace("'", "''"));
                item.append("'");
                item.append(",");
            }
        }
        // Errors while building the statement are printed and swallowed, and the method returns
        // true in every case.
        try {
            queryWhere(String.format(
                    "select * FROM %s WHERE %s In (%s);",
                    getDao().getTableName(),
                    "hash",
                    item.toString()), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The where argument is passed on whole; queryByHashes supplies a complete select statement
     * here.
     */
    public boolean queryWhere(String where, final OnListLoadListener<CloudFile> listener) {
        executeTask(2, where, new OnTokenResultListener() {

            @Override
            public void onTokenResult(boolean bSuccess, Object object) {
                //noinspection unchecked
                List<CloudFile> data = (List<CloudFile>) object;
                if (null != listener) {
                    listener.onResult(data);
                }
            }
        });
        return true;
    }

    private boolean updateItem(final CloudFile item, final OnItemResultListener<CloudFile> listener) {
        executeTask(3, item, new OnTokenResultListener() {

            @Override
            public void onTokenResult(boolean result, Object token) {
                // The listener is called only when the write succeeded, and then always with code
                // 0.
                if (null != listener && result) {
                    listener.onItem(result ? 0 : -1, item);
                }
            }

        });
        return true;
    }

    private boolean deleteItem(CloudFile item, final OnSimpleResultListener listener) {
        executeTask(4, item, new OnTokenResultListener() {

            @Override
            public void onTokenResult(boolean result, Object token) {
                // As in updateItem, the listener hears only of a successful delete.
                if (null != listener && result) {
                    listener.onResult(result);
                }
            }

        });
        return true;
    }

    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    private boolean activateItem(final CloudFile item, final OnItemUpdatedListener<CloudFile> listener) {
        // The record is tracked in memory before the database write, so it stays in activeItems
        // even if that write fails.
        activeItems.put(item.getId(), item);
        executeTask(5, item, new OnTokenResultListener() {

            @Override
            public void onTokenResult(boolean result, Object token) {
                if (null != listener && result) {
                    listener.onItemUpdated(result ? 0 : -1, item);
                }
            }

        });
        return true;
    }

    /**
     * Every task in downloadTasks must be a FileUploader.UploadTask, or the cast throws. An id
     * missing from activeItems is not updated in the database.
     * The elapsed time stays 0 if no task was found.
     */
    public void abortItem(String id) {
        long elapsed = 0;
        if (!SystemUtils.isMapEmpty(downloadTasks)) {
            Cancelable task = downloadTasks.get(id);
            if (task != null) {
                task.cancel();
                FileUploader.UploadTask uploadTask = (FileUploader.UploadTask) task;
                elapsed = uploadTask.getElapsedTime();               //耗时
            }
            // The id is removed from downloadTasks even when it had no task.
            downloadTasks.remove(id);
        }
        if (!SystemUtils.isMapEmpty(activeItems)) {
            CloudFile finRegFile = activeItems.get(id);
            if (finRegFile != null) {
                // The elapsed time and state 9 are saved through updateItem without a listener.
                finRegFile.setDuration(elapsed);
                finRegFile.setState(9);
                updateItem(finRegFile, null);
            }
        }
    }

    /**
     * Mirrors abortItem but calls stop and saves state 2; the task must likewise be a
     * FileUploader.UploadTask.
     */
    public void pauseItem(String id) {
        long elapsed = 0;
        if (!SystemUtils.isMapEmpty(downloadTasks)) {
            Stoppable task = downloadTasks.get(id);
            if (task != null) {
                task.stop();
                FileUploader.UploadTask uploadTask = (FileUploader.UploadTask) task;
                elapsed = uploadTask.getElapsedTime();               //耗时
            }
            downloadTasks.remove(id);
        }
        if (!SystemUtils.isMapEmpty(activeItems)) {
            CloudFile regFile = activeItems.get(id);
            if (regFile != null) {
                regFile.setDuration(elapsed);
                regFile.setState(2);
                updateItem(regFile, null);
            }
        }
    }

    /**
     * Unlike pauseItem and abortItem, the record is deleted from the database and from activeItems
     * rather than updated.
     */
    public void removeItem(String id) {
        if (!SystemUtils.isMapEmpty(downloadTasks)) {
            Cancelable task = downloadTasks.get(id);
            if (task != null) {
                task.cancel();
            }
            downloadTasks.remove(id);
        }
        if (!SystemUtils.isMapEmpty(activeItems)) {
            CloudFile regFile = activeItems.get(id);
            // For an unknown id regFile is null and is still passed to deleteItem.
            deleteItem(regFile, null);
            activeItems.remove(id);
        }

    }

    public void startDownload(String server, String id, String name, String parent, long size, long mills, final ProgressListener listener) {

        // Each progress callback writes size, transferred bytes and state 1 to the database for
        // the record found under the id the callback reports.
        CancellableTask task = CloudDiskApi.uploadCloudFile(server, id, name, parent, size, mills, new ProgressListener() {

            @Override
            public void onProgress(String id, long totalSize, long loadSize) {
                Logger.logInfo("totalSize:" + totalSize + ",loadSize:" + loadSize);
                CloudFile regFile = activeItems.get(id);
                if (null != regFile) {
                    regFile.setSize(totalSize);
                    regFile.setTrans(loadSize);
                    regFile.setState(1);
                    updateItem(regFile, null);
                }
            }

            @Override
            public void onResult(int result, String id, JSONObject reply) {
                Logger.logError("result:" + result);
                ResponseUtils.isSuccess(result);
                if (listener != null) {
                    listener.onResult(result, id, reply);
                }
            }
        });

        // A second call for the same id replaces the stored task without stopping the earlier one.
        if (null != downloadTasks) {
            downloadTasks.put(id, task);
        }
    }

    public boolean syncItems(String server, String parent, List<CloudFile> items, final QueryCallback queryCallback, final OperationCallback operationCallback) {
        // Items sharing a hash overwrite each other here, so only the last of them can be matched
        // in the reply.
        for (CloudFile item : items) {
            hashItems.put(item.getHash(), item);
        }

        // Items are sent as a Gson JSON array; the returned boolean is whatever addFilesToFolder
        // reports.
        final boolean task = CloudDiskApi.addFilesToFolder(server, parent, new Gson().toJson(items), new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject reply) {
                List<CloudFile> cloudFiles = null;
                boolean ret = ResponseUtils.isSuccess(result);
                if (ret) {
                    CloudFileResult cloudFileResult = new Gson().fromJson(reply.toString(), CloudFileResult.class);
                    if (cloudFileResult != null) {
                        List<CloudFile> fileList = cloudFileResult.getData();
                        if (!SystemUtils.isListEmpty(fileList)) {
                            for (CloudFile cloudFile : fileList) {
                                // Entries flagged by getExists are marked fully transferred (trans
                                // set to size, state 3), tracked, and state 3 is sent to the
                                // server, whose reply goes to operationCallback with the item id;
                                // other entries get the server's id and limits and are returned to
                                // the caller in cloudFiles.
                                if (cloudFile.getExists()) {
                                    String key;

                                    key = cloudFile.getHash();
                                    CloudFile value = hashItems.get(key);
                                    if (value != null) {
                                        value.setId(cloudFile.getId());
                                        value.setLimit(cloudFile.getLimit());
                                        value.setLimitSize(cloudFile.getLimitSize());
                                        value.setLimitData(cloudFile.getLimitData());
                                        value.setTrans(value.getSize());
                                        value.setState(3);
                                        activateItem(value, null);
                                        hashItems.remove(key);
                                        final String id = value.getId();
                                        setItemStatus(value.getServer(), value.getId(), 3, new HttpResultListener() {
                                            @Override
                                            public void onHttpResult(int result, JSONObject reply) {
                                               if (operationCallback != null) {
                                                   operationCallback.onOperationResult(result,id, 3);
                                               }
                                            }
                                        });
                                    }

                                } else {
                                    String key;

                                    key = cloudFile.getHash();
                                    CloudFile value = hashItems.get(key);
                                    if (value != null) {
                                        value.setId(cloudFile.getId());
                                        value.setLimit(cloudFile.getLimit());
                                        value.setLimitSize(cloudFile.getLimitSize());
                                        value.setLimitData(cloudFile.getLimitData());
                                        // cloudFiles stays null when the request failed or no
                                        // entry needs a transfer, so queryCallback may receive
                                        // null.
                                        if (cloudFiles == null) {
                                            cloudFiles = new ArrayList<CloudFile>();
                                        }
                                        cloudFiles.add(value);
                                        activateItem(value, null);
                                        hashItems.remove(key);
                                    }
                                }

                            }

                        }
                    }
                }

                // Runs for every reply, successful or not, after all matched entries were
                // processed.
                if (queryCallback != null) {
                    queryCallback.onResult(result, cloudFiles);
                }
            }
        });
        return task;
    }

    /**
     * On success, whatever the state, the matching record in activeItems takes it and is saved;
     * the listener then gets the raw result either way.
     */
    public boolean setItemStatus(String server, final String id, final int state, final HttpResultListener listener) {
        boolean task = CloudDiskApi.setFileStatus(server, id, state, new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject reply) {
                boolean ret = ResponseUtils.isSuccess(result);
                if (ret) {
                    if (3 == state) {
                        CloudFile file = activeItems.get(id);
                        if (file != null) {
                            file.setState(state);
                            updateItem(file, null);
                        }
                    } else {
                        CloudFile file = activeItems.get(id);
                        if (file != null) {
                            file.setState(state);
                            updateItem(file, null);
                        }
                    }
                }

                if (listener != null) {
                    listener.onHttpResult(result, reply);
                }
            }
        });
        return task;
    }

    public boolean isDownloading(String id) {
        if (!SystemUtils.isMapEmpty(downloadTasks)) {
            // True only when a task is stored under the id.
            return downloadTasks.containsKey(id);
        }
        return false;
    }

    public boolean isCompleted(String hash) {
        if (!SystemUtils.isMapEmpty(activeItems)) {
            // Returns true only for a known key in state 3.
            CloudFile up = activeItems.get(hash);
            return up != null && up.getState() == 3;
        }
        return false;
    }

    /**
     * Returns the live map, so changes a caller makes affect this manager's tracking.
     */
    public HashMap<String, CloudFile> getItemMap() {
        return activeItems;
    }

    /**
     * result is the HTTP result code; items lists the records still to transfer, or null.
     */
    public interface QueryCallback {
        void onResult(int result, List<CloudFile> items);
    }

    /**
     * syncItems passes the item id as parent and 3 as action.
     */
    public interface OperationCallback {
        void onOperationResult(int result, String parent, int action);
    }

}
