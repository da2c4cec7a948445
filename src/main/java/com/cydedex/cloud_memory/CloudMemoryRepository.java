/*
 * Wraps the shared BaseDaoManager task runner for CloudFile records. Each public method hands an
 * operation code and an argument to executeTask, then turns the generic token callback into a call
 * on a typed listener. Results arrive only through these callbacks: every method returns true
 * whatever happens. One instance is created lazily with double-checked locking.
 */
package com.cydedex.cloud_memory;

import com.cydedex.database.DatabaseHelper;
import com.cydedex.session.BaseDaoManager;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.List;

public class CloudMemoryRepository extends BaseDaoManager<CloudFile> {

    private static CloudMemoryRepository instance;

    public static CloudMemoryRepository getInstance() {
        if (instance == null) {
            synchronized (CloudMemoryRepository.class) {
                if (instance == null) {
                    instance = new CloudMemoryRepository();
                }
            }
        }

        return instance;
    }

    @Override
    protected BaseDao<CloudFile> getDao() {
        // A dao the manager already holds is used first. Otherwise a new BaseDao is built from
        // DatabaseHelper's instance on every call, because nothing here stores it.
        if (dao != null) {
            return dao;
        }
        return Ndao.getBaseDao(CloudFile.class, DatabaseHelper.getInstance());
    }

    /**
     * The sql string goes to the task unchanged, so the caller must quote any values in it. The
     * callback casts the result object to a List of CloudFile without a check.
     */
    public boolean queryBySelection(final String sql, final OnListLoadListener<CloudFile> listener) {
        executeTask(2, sql, new OnTokenResultListener() {

            @Override
            public void onTokenResult(boolean state, Object object) {
                List<CloudFile> list = (List<CloudFile>) object;
                if (listener != null) {
                    listener.onResult(list);
                }
            }
        });
        return true;
    }

    public boolean insert(final CloudFile item, final OnItemUpdatedListener<CloudFile> listener) {
        executeTask(5, item, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean state, Object object) {
                // The listener hears about success and failure alike, so callers
                // can wait on it to learn that the work ended.
                if (listener != null) {
                    // Success is reported as code 0 and failure as -1, together with the item that
                    // was passed in.
                    listener.onItemUpdated(state ? 0 : -1, item);
                }
            }
        });
        return true;
    }

    public boolean update(final CloudFile item, final OnItemResultListener<CloudFile> listener) {
        executeTask(3, item, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean state, Object object) {
                if (listener != null) {
                    // Uses the same 0 / -1 mapping as insert, but reports through onItem.
                    listener.onItem(state ? 0 : -1, item);
                }
            }
        });
        return true;
    }

    public boolean delete(final CloudFile item, final OnSimpleResultListener listener) {
        executeTask(4, item, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean state, Object object) {
                if (listener != null) {
                    // The task's boolean result is passed straight through.
                    listener.onResult(state);
                }
            }
        });
        return true;
    }

    public boolean queryAll(final OnListLoadListener<CloudFile> listener) {
        // No argument is needed, so null is passed. The callback casts its result to a list, as in
        // queryBySelection.
        executeTask(1, null, new OnTokenResultListener() {
            @Override
            public void onTokenResult(boolean state, Object object) {
                List<CloudFile> list = (List<CloudFile>) object;
                if (listener != null) {
                    listener.onResult(list);
                }
            }
        });

        return true;
    }
}
