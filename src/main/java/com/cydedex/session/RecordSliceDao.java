/*
 * Stores recording time slices for each device in a local table and finds those that overlap a
 * time window. insertSlices and queryOverlapping each queue one BaseDaoManager task when a DAO is
 * available, and report through an optional listener. upgradeTable discards the table for schemas
 * at version 23 or older.
 */
package com.cydedex.session;

import android.database.sqlite.SQLiteDatabase;

import com.cydedex.data.RecordSlice;
import com.cydedex.database.DatabaseHelper;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.List;

public class RecordSliceDao extends BaseDaoManager<RecordSlice> {

    /**
     * Single shared instance, created lazily by getInstance with double-checked locking.
     */
    private static RecordSliceDao instance = null;

    private RecordSliceDao() {

    }

    public static RecordSliceDao getInstance() {
        if (instance == null) {
            synchronized (RecordSliceDao.class) {
                if (instance == null) {
                    instance = new RecordSliceDao();
                }
            }
        }
        return instance;
    }

    /**
     * When getDao returns null nothing is queued and the listener is never called; otherwise it
     * gets only the success flag.
     */
    public void insertSlices(List<RecordSlice> slices, final OnCompletedListener listener) {
        AbstractDao dao = getDao();

        if (null != dao) {
            executeTask(9, slices, new OnTokenResultListener() {
                @Override
                public void onTokenResult(boolean success, Object obj) {
                    if (listener != null) {
                        listener.onCompleted(success);
                    }
                }
            });
        }
    }

    @Override
    protected BaseDao<RecordSlice> getDao() {
        return (dao != null) ? dao : Ndao.getBaseDao(RecordSlice.class, DatabaseHelper.getInstance());
    }

    public void upgradeTable(SQLiteDatabase db, int oldVer, int newVer) {
        // For a schema at version 23 or older, the table is dropped and recreated empty, losing
        // any stored slices.
        if (oldVer <= 23) {
            AbstractDao dao = getDao();

            if (null != dao) {
                dao.dropTable(db);

                dao.createTable(db);
            }
        }
    }

    public void queryOverlapping(RecordSlice criteria, final OnListLoadListener<RecordSlice> listener) {
        AbstractDao dao = getDao();

        if (null != dao) {
            // A slice matches when it ends at or after the criteria start and starts at or before
            // the criteria end, so slices touching an edge count. For a window 10 to 20, slices 5
            // to 10 and 15 to 30 match while 21 to 25 does not. Each value is quoted with single
            // quotes doubled, and String.valueOf turns a null into the text "null".
            String sql = "SELECT * FROM " + dao.getTableName() + " WHERE physical_id = '" + String.valueOf(criteria.physical_id).replace("'", "''") + "' AND end_time >= '" + String.valueOf(criteria.start_time).replace("'", "''") + "' AND start_time  <= '" + String.valueOf(criteria.end_time).replace("'", "''") + "' ORDER BY start_time ASC;";

            executeTask(2, sql, new OnTokenResultListener() {
                @Override
                public void onTokenResult(boolean success, Object obj) {
                    if (listener != null) {
                        // The result is passed on as it is, so the listener may get null or an
                        // empty list.
                        listener.onResult((List<RecordSlice>) obj);
                    }
                }
            });
        }
    }
}
