/*
 * Gives table-specific managers a shared way to run database work as queued tasks. executeTask
 * queues a DaoTask on the shared RequestThreadPool worker with an integer token and a parameter.
 * process maps the token to a BaseDao operation on the subclass's DAO, and the returned value is
 * handed to the caller's OnTokenResultListener through onResult. Subclasses supply getDao and may
 * override the empty hooks onBeforeWrite, onAfterWrite and onAfterTask, which process calls for
 * specific tokens.
 */
package com.cydedex.session;

import android.database.sqlite.SQLiteDatabase;

import com.cydedex.http.RequestThreadPool;
import com.cydedex.http.ResponseCallback;
import com.cydedex.http.WorkThread;
import com.cydedex.support.util.Logger;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDaoManager<T> {
    public interface OnItemResultListener<T> {
        void onItem(int rspCode, T item);
    }

    public interface OnListResultListener<T> {
        void onListResult(boolean result, List<T> resultList);
    }

    public interface OnListLoadListener<T> {
        void onResult(List<T> resultList);
    }

    public interface OnCompletedListener {
        void onCompleted(boolean result);
    }

    public interface OnTokenResultListener {
        void onTokenResult(boolean result, Object object);
    }

    public interface OnItemUpdatedListener<T> {
        public void onItemUpdated(int token, T item);
    }

    public interface OnSimpleResultListener {
        void onResult(boolean result);
    }

    /**
     * Called for each task and for createTable; returning null makes every task yield null and
     * createTable do nothing.
     */
    protected abstract BaseDao<T> getDao();

    protected WorkThread getTaskManager() {
        return RequestThreadPool.getWorker();
    }

    protected BaseDao<T> dao;
    protected void executeTask(int token, Object param, OnTokenResultListener callback) {
        // Each call builds a fresh DaoTask, so its one-shot callback belongs to this request only.
        getTaskManager().postLast(token, param, new DaoTask(callback));
    }

    public void createTable(SQLiteDatabase db) {
        // Uses the raw AbstractDao type; a null DAO leaves the database untouched.
        AbstractDao dao = getDao();
        if (dao != null) {
            dao.createTable(db);
        }
    }

    class DaoTask implements ResponseCallback{
        int lastToken = -1;
        OnTokenResultListener callback;
        public DaoTask(OnTokenResultListener callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(Object object) {
            // The callback is cleared before its one delivery. If it throws, the exception is
            // logged.
            try {
                if (callback != null) {
                    OnTokenResultListener listener = callback;
                    callback = null;
                    listener.onTokenResult(true, object);
                }
            } catch (Exception e) {
                Logger.logInfoWithTag("andy", "---onTokenResult failed----:" + e);
            }
        }

        @Override
        public Object process(int token, Object param) {
            Logger.logInfoWithTag("andy", "---token----:"+token);
            lastToken = token;
            // The token selects the operation, and param must suit it: a String for 2, 7 and 8, an
            // item for 3, 4 and 5, a List for 6, 9, 12 and 13. String and List casts throw
            // ClassCastException on a mismatch, while item casts to T are unchecked.
            BaseDao<T> dao = getDao();
            if (dao != null) {
                // 只有 14、15 两种任务会执行 onAfterTask
                switch (token) {
                    case 1: {
                        return dao.queryItems();
                    }
                    case 2: {
                        return dao.queryItemsBySql((String)param, null);
                    }
                    case 3: {
                        return dao.updateItem((T)param);
                    }
                    case 4: {
                        dao.deleteItem((T)param);
                        return null;
                    }
                    case 5: {
                        dao.insertItem((T)param);
                        return null;
                    }
                    case 6: {
                        dao.deleteAllItems();
                        // Clears the whole table before inserting, unlike token 9, which deletes
                        // only the given items before reinserting them.
                        dao.insertAllItems((List<T>)param);
                        return null;
                    }
                    case 7: {
                        dao.execSql((String)param);
                        return null;
                    }
                    case 8: {
                        // Looks up by the DAO's unique-field selection with param as the single
                        // argument.
                        return dao.queryItem(dao.getSelectionOfUniqueFields(), new String[]{(String)param}, null);
                    }
                    case 9: {
                        Logger.logInfoWithTag("andy", "---TOKEN_DELETE_QUERY_ITEMS----1");
                        List<T> items = (List<T>)param;
                        dao.deleteAllItems(items, true, null);
                        Logger.logInfoWithTag("andy", "---TOKEN_DELETE_QUERY_ITEMS----2");
                        dao.insertAllItems(items);
                        Logger.logInfoWithTag("andy", "---TOKEN_DELETE_QUERY_ITEMS----3");
                        return null;
                    }
                    case 10: {
                        onAfterWrite(dao, param);
                        return null;
                    }
                    case 11: {
                        dao.deleteAllItems();
                        return null;
                    }
                    case 12: {
                        List<T> items = (List<T>)param;
                        int[] infos = new int[items.size()];
                        // The DAO fills infos with one entry per item, and entries equal to 1 mark
                        // the items that were deleted: items a, b, c with infos 1, 0, 1 return a
                        // and c.
                        dao.deleteAllItems(items, true, infos);
                        List<T> deleted = new ArrayList<T>();
                        for (int index = 0; index < items.size(); ++index) {
                            if (infos[index] == 1) {
                                deleted.add(items.get(index));
                            }
                        }
                        return deleted;
                    }
                    case 13: {
                        dao.insertAllItems((List<T>)param);
                        return null;
                    }
                    case 14: {
                        onBeforeWrite(dao, param);
                        // break instead of return continues to onAfterTask below; token 15 reaches
                        // it without any other work.
                        break;
                    }
                    case 15:
                        break;
                    default:
                        // Unknown tokens return null without calling any hook.
                        return null;
                }
                onAfterTask(dao, param);
            }
            // Reached after onAfterTask or when getDao returns null; either way the caller gets
            // null.
            return null;
        }
    }

    /**
     * Called from process for token 14, just before onAfterTask.
     */
    public void onBeforeWrite(BaseDao<T> dao, Object param) {
    }

    /**
     * Called from process for token 10, which then returns null and skips onAfterTask.
     */
    public void onAfterWrite(BaseDao<T> dao, Object param) {
    }

    public void onAfterTask(BaseDao<T> dao, Object param) {
    }
}
