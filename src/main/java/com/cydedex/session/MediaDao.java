/*
 * Keeps saved media records in a local table through BaseDaoManager tasks. Each save, update,
 * query or clear method queues one task and relays its outcome to an optional listener.
 * onAfterWrite expects the item and bitmap pair that saveMediaWithBitmap queues; it writes the
 * bitmap as JPEG to the item's mPicture path before inserting the row. upgradeTable moves rows
 * from older column names into a newly created table.
 */
package com.cydedex.session;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.cydedex.data.MediaItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.support.util.SystemUtils;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.List;

public class MediaDao extends BaseDaoManager<MediaItem> {
    /**
     * Single shared instance, created lazily by getInstance with double-checked locking.
     */
    private static MediaDao instance = null;

    private MediaDao() {

    }

    public static MediaDao getInstance() {
        if (instance == null) {
            synchronized (MediaDao.class) {
                if (instance == null) {
                    instance = new MediaDao();
                }
            }
        }
        return instance;
    }

    /**
     * Always returns true once queued; the listener gets the success flag and the task's result
     * cast to a list.
     */
    public boolean saveMediaList(List<MediaItem> items, final OnListResultListener<MediaItem> listener) {
        executeTask(12, items, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean success, Object obj) {
                if (listener != null) {
                    listener.onListResult(success, (List<MediaItem>) obj);
                }
            }
        });
        return true;
    }

    /**
     * When getDao returns null nothing is queued and the listener is never called.
     */
    public void queryAll(final OnListLoadListener<MediaItem> listener) {
        if (getDao() != null) {
            executeTask(1, null, new OnTokenResultListener() {
                @Override
                public void onTokenResult(boolean success, Object obj) {
                    if (listener != null) {
                        listener.onResult((List<MediaItem>) obj);
                    }
                }
            });
        }
    }

    public void queryByType(final OnListLoadListener<MediaItem> listener) {
        AbstractDao dao = getDao();

        if (null != dao) {
            // Selects rows whose type equals 0, oldest mTime first; the value goes in through %d,
            // so it needs no quoting.
            String sql = String.format(
                    "select * from " +
                            "%s " +
                            "where type=%d" +
                            " ORDER BY mTime ASC"
                    , dao.getTableName(),
                    0);

            executeTask(2, sql, new OnTokenResultListener() {
                @Override
                public void onTokenResult(boolean success, Object obj) {
                    if (listener != null) {
                        List<MediaItem> list = (List<MediaItem>) obj;
                        // An empty result is reported as null, so listeners need only check for
                        // null.
                        if (list != null && list.size() > 0)
                            listener.onResult(list);
                        else
                            listener.onResult(null);
                    }
                }
            });
        }
    }


    /**
     * For a schema at version 24 or older: rename the table to a _Old copy, create the new table,
     * copy rows while mapping columns (for example device_name to mName, create_time to mTime),
     * then drop the copy. Any exception is printed and the remaining statements are skipped,
     * leaving the database as the last successful statement left it.
     */
    public void upgradeTable(SQLiteDatabase db, int oldVer, int newVer) {
        if (oldVer <= 24) {
            AbstractDao dao = getDao();

            if (null != dao) {
                try {
                    db.execSQL("ALTER TABLE " + dao.getTableName() + " RENAME TO " + dao.getTableName() + "_Old");
                    // create tables
                    dao.createTable(db);

                    db.execSQL("INSERT INTO " + dao.getTableName() + "(_id,mName,mDevId,mPicture,mVideo,mCurrChannel,mChannelNum,mSize,mType,mTime) "
                            + "SELECT _id,device_name,device_id,image_path,video_path,curr_channel,channel_num,file_size,type,create_time FROM " + dao.getTableName() + "_Old");

                    db.execSQL("DROP TABLE " + dao.getTableName() + "_Old");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected BaseDao<MediaItem> getDao() {
        return (dao != null) ? dao : Ndao.getBaseDao(MediaItem.class, DatabaseHelper.getInstance());
    }

    /**
     * The outcome is ignored; the listener does nothing.
     */
    public void clearAll() {
        executeTask(11, null, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean success, Object obj) {

            }
        });
    }

    @Override
    public void onAfterWrite(BaseDao<MediaItem> dao, Object obj) {
        // Element 0 must be the MediaItem and element 1 the Bitmap; other shapes fail these casts.
        Object[] objs = (Object[]) obj;
        MediaItem item = (MediaItem) objs[0];
        Bitmap bitmap = (Bitmap) objs[1];

        // The image file is written before the row is inserted, to the path already stored in the
        // item's mPicture.
        SystemUtils.saveBitmapToPath(item.mPicture, bitmap, Bitmap.CompressFormat.JPEG);

        dao.insertItem(item);
    }

    public boolean saveMediaWithBitmap(final MediaItem item, Bitmap bitmap, final OnItemUpdatedListener<MediaItem> listener) {
        executeTask(10, new Object[]{item, bitmap}, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean success, Object obj) {
                if (listener != null) {
                    // Reports 0 on success and -1 on failure, together with the item that was
                    // passed in rather than the task's result.
                    listener.onItemUpdated(success ? 0 : -1, item);
                }
            }
        });
        return true;
    }

    /**
     * Always returns true; the listener gets only the task's success flag.
     */
    public boolean saveMedia(MediaItem item, final OnSimpleResultListener listener) {
        executeTask(4, item, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean success, Object obj) {
                if (listener != null) {
                    listener.onResult(success);
                }
            }
        });
        return true;
    }

    /**
     * Writes the item's changed fields back to its row; the listener gets whether the task ran.
     */
    public boolean updateItem(MediaItem item, final OnSimpleResultListener listener) {
        executeTask(3, item, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean success, Object obj) {
                if (listener != null) {
                    listener.onResult(success);
                }
            }
        });
        return true;
    }
}
