/*
 * Keeps one process-wide SQLite helper at a time, keyed by database name and reference-counted:
 * open creates or reuses it and adds a reference, and releaseDb removes one, closing and dropping
 * the helper at zero. A new database file only sets a flag in onCreate, and onOpen then asks each
 * DAO manager singleton to create its table. Schema version 30 drives onUpgrade, which passes the
 * old and new versions to each manager's upgrade method. getInstance returns the cached helper
 * without changing the count.
 */
package com.cydedex.database;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.cydedex.CydedexApp;
import com.cydedex.cloud_memory.upload.CacheManager;
import com.cydedex.session.BaseDaoManager;
import com.cydedex.session.ContactDao;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.ImageCache;
import com.cydedex.session.MediaDao;
import com.cydedex.session.MomentCache;
import com.cydedex.session.RecordSliceDao;
import com.cydedex.session.TimeZoneCache;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.login.Splash;
import com.evdavel.ndao.Ndao;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Key is the name as passed to open, before any .db suffix is added; value is the helper built
     * for it.
     */
    private static Pair<String , DatabaseHelper> cachedHelper;
    /**
     * Number of open calls not yet matched by releaseDb; acquire and release are its only writers.
     */
    private int refCount = 0;
    /**
     * True from onCreate on a fresh file until the table setup in onOpen of the same helper.
     */
    private boolean pendingInit = false;

    protected DatabaseHelper(Context context, String name) {
        // SQLiteOpenHelper compares 30 with the file's stored version to choose between onCreate
        // and onUpgrade.
        super(context.getApplicationContext(), name, null, 30);
    }

    // Shared, reference-counted helper; a different name closes the old one first.
    public static DatabaseHelper open(Context context, String name) {
        // An empty or null name starts the splash screen, then carries on below only when a helper
        // is cached; otherwise it returns null.
        if (TextUtils.isEmpty(name)) {
            // No database name: send the user back to the splash screen.
            Intent it = new Intent(context, Splash.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(CydedexApp.getContext(), 11, it, 0);
            try {
                pi.send();
            } catch (PendingIntent.CanceledException e) {
                // A failed send is only printed; the method still goes on to the cache check
                // below.
                e.printStackTrace();
            }
            if (cachedHelper == null) {
                return null;
            }
        }

        // The empty-name test keeps that path on the cached helper instead of closing it.
        if (cachedHelper != null && !TextUtils.isEmpty(name) && !name.equals(cachedHelper.first)) {
            cachedHelper.second.close();
            cachedHelper = null;
        }

        if (cachedHelper == null) {
            String dbName = name;
            // Only an exact lowercase or uppercase suffix is kept: photos becomes photos.db, a.DB
            // stays a.DB, and a.Db becomes a.Db.db.
            if (!dbName.endsWith(".db") && !dbName.endsWith(".DB")) {
                dbName = dbName + ".db";
            }
            cachedHelper = new Pair<String, DatabaseHelper>(name, new DatabaseHelper(context, dbName));
        }
        // Each successful return counts as one reference, so each non-null open is paired with one
        // releaseDb.
        cachedHelper.second.acquire();
        return cachedHelper.second;
    }

    private int release() {
        return --refCount;
    }

    public static void releaseDb() {
        // At zero or below the helper is closed and the cache cleared, so the next open builds a
        // fresh helper; with nothing cached this does nothing.
        if (cachedHelper != null && cachedHelper.second.release() <= 0) {
            cachedHelper.second.close();
            cachedHelper = null;
        }
    }

    private int acquire() {
        return ++refCount;
    }

    public static synchronized DatabaseHelper getInstance() {
        return cachedHelper == null ? null : cachedHelper.second;
    }

    @Override
    public synchronized void close() {
        // Runs before the connection closes, on every close path, including open's name switch and
        // releaseDb.
        Ndao.removeDaos();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // onOpen is called after onCreate once the database is open, so the table work is deferred
        // there.
        pendingInit = true;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A manager whose getInstance is null at this point gets no table; the flag is cleared
        // either way, and onCreate runs only for a new file, so that table is not retried through
        // this path.
        if (pendingInit) {
            BaseDaoManager dm_device = DeviceManager.getInstance();
            if (dm_device != null) {
                dm_device.createTable(db);
            }

            BaseDaoManager icache_image = ImageCache.getInstance();
            if (icache_image != null) {
                icache_image.createTable(db);
            }

            BaseDaoManager tzone_image = TimeZoneCache.getInstance();
            if (tzone_image != null) {
                tzone_image.createTable(db);
            }

            BaseDaoManager slice_image = RecordSliceDao.getInstance();
            if (slice_image != null) {
                slice_image.createTable(db);
            }

            BaseDaoManager managerMedia = MediaDao.getInstance();
            if (managerMedia != null) {
                managerMedia.createTable(db);
            }

            BaseDaoManager momentCache = MomentCache.getInstance();
            if (momentCache != null) {
                momentCache.createTable(db);
            }

            BaseDaoManager contactManager = ContactDao.getInstance();
            if (contactManager != null) {
                contactManager.createTable(db);
            }

            BaseDaoManager uploadManager = CacheManager.getInstance();
            if (uploadManager != null) {
                uploadManager.createTable(db);
            }

            pendingInit = false;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs when the stored version is below 30; each manager gets the same versions and
        // decides what to change, in an order that differs from onOpen's.
        Logger.logInfo("oldVersion = " +oldVersion+ " -- newVersion = "+newVersion);
        RecordSliceDao recordSliceDao = RecordSliceDao.getInstance();
        if(recordSliceDao != null) {
            recordSliceDao.upgradeTable(db, oldVersion, newVersion);
        }

        DeviceManager deviceManager = DeviceManager.getInstance();
        if (null != deviceManager) {
            deviceManager.migrateDatabase(db, oldVersion, newVersion);
        }

        ImageCache imageCache = ImageCache.getInstance();
        if (null != imageCache) {
            imageCache.upgradeTable(db, oldVersion, newVersion);
        }

        TimeZoneCache timeZoneCache = TimeZoneCache.getInstance();
        if (null != timeZoneCache) {
            timeZoneCache.upgradeTimeZoneTable(db, oldVersion, newVersion);
        }

        MediaDao mediaDao = MediaDao.getInstance();
        if(null != mediaDao) {
            mediaDao.upgradeTable(db, oldVersion, newVersion);
        }

        MomentCache momentCache = MomentCache.getInstance();
        if (null != momentCache) {
            momentCache.upgradeTable(db, oldVersion, newVersion);
        }

        ContactDao contactDao = ContactDao.getInstance();
        if (null != contactDao) {
            contactDao.upgradeTable(db, oldVersion, newVersion);
        }

        CacheManager cacheManager = CacheManager.getInstance();
        if (null != cacheManager) {
            cacheManager.upgradeDatabase(db, oldVersion, newVersion);
        }
    }
}
