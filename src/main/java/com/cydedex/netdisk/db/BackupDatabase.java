/*
 * Stores netdisk backup records and album tasks in an SQLite file whose name comes from an MD5 of
 * the logged-in username. Two tables hold every column as VARCHAR: tablebackup for BackupRecord
 * and tablealbum for AlbumTask. Each public method is synchronized, opens the database, does one
 * insert, update or query, and closes it before returning, so no connection stays open between
 * calls. Album tasks are matched on folder and path, and backup records on id.
 */
package com.cydedex.netdisk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cydedex.session.LoginManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.Logger;

import java.util.HashMap;

public class BackupDatabase extends SQLiteOpenHelper {
    /**
     * Fallback name, kept when the static block below throws.
     */
    static String databaseName = "netdisk.db";
    static {
        try{
            // Computed once, when the class loads; any exception leaves netdisk.db, and a later
            // change of user in the same process keeps the first name.
            databaseName = "netdisk_"+ CryptoUtil.md5(LoginManager.getLoginInfoLazy().user.username) + ".db";
            Logger.logInfoWithTag("MyDataHelper", "   "+databaseName);
        } catch (Exception e) {
        }
    }
    /**
     * onUpgrade is empty, so raising this version changes no schema.
     */
    private static final int DATABASE_VERSION = 1;

    //继承SQLiteOpenHelper类，必须要有构造函数
    public BackupDatabase(Context context) {
        // 第二个参数是数据库名
        // 第四个是版本号
        super(context, databaseName, null, DATABASE_VERSION);
    }

    //创建两张表
    String backupTableSql = "create table tablebackup(id VARCHAR,path VARCHAR,status VARCHAR,len VARCHAR,point VARCHAR);";
    /**
     * Every column is VARCHAR, so progress and status are stored as text and read back through
     * getInt.
     */
    String albumTableSql = "create table tablealbum(folder VARCHAR,path VARCHAR,count VARCHAR,progress VARCHAR,status VARCHAR);";

    // 当创建数据库的时候调用
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not exist yet, and creates both tables together.
        db.execSQL(backupTableSql);
        db.execSQL(albumTableSql);
    }

    // 当更新数据库的时候调用
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public synchronized void insertBackup(BackupRecord record) {
        ContentValues contentValues = new ContentValues();
        //SQLiteDatabase中的insert()方法需要一个ContentValues参数
        //ContentValues类似于Map,提供了put(String key,Object value)和getAsString(Object key)存取数据
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        //放入数据
        contentValues.put( "id", record.getId());
        contentValues.put( "path", record.getPath());
        // The status column gets the record's time value; queryBackup reads it back into the time
        // field, so the two stay consistent.
        contentValues.put( "status", record.getTime());
        contentValues.put( "len", record.getLength());
        contentValues.put( "point", record.getPoint());
        //插入数据,返回一个long型的值
        sqLiteDatabase.insert("tablebackup", null, contentValues);
        // This ends the helper's connection; the next call reopens it through getWritableDatabase.
        sqLiteDatabase.close();
    }

    public synchronized void insertAlbumTask(AlbumTask record) {
        ContentValues contentValues = new ContentValues();
        //SQLiteDatabase中的insert()方法需要一个ContentValues参数
        //ContentValues类似于Map,提供了put(String key,Object value)和getAsString(Object key)存取数据
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        //放入数据
        contentValues.put( "folder", record.getFolder());
        contentValues.put( "path", record.getPath());
        contentValues.put( "count", record.getCount());
        // New album tasks always start at progress 0, whatever the record holds.
        contentValues.put( "progress", 0);
        contentValues.put( "status", record.getStatus());
        //插入数据,返回一个long型的值
        sqLiteDatabase.insert("tablealbum", null, contentValues);
        sqLiteDatabase.close();
    }

    public synchronized void updateAlbumTask(AlbumTask record) {
        ContentValues contentValues = new ContentValues();
        //ContentValues类似于Map,提供了put(String key,Object value)和getAsString(Object key)存取数据
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        //放入数据
        contentValues.put( "folder", record.getFolder());
        contentValues.put( "path", record.getPath());
        contentValues.put( "progress", record.getProgress());
        contentValues.put( "status", record.getStatus());
        // Folder and path are written back with the values they are matched on, so only progress
        // and status change; count is untouched, and when no row matches nothing is inserted.
        sqLiteDatabase.update("tablealbum", contentValues, "folder = ? and path = ?", new String[]{record.getFolder(), record.getPath()});
        sqLiteDatabase.close();
    }

    public synchronized BackupRecord queryBackup(String path) {
        // The argument is matched against the id column, not the path column.
        String sql = "SELECT * FROM " + "tablebackup" + " WHERE id = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor result = null;
        try {
            // A failing query is logged and leaves result null, so the method returns null.
            result = db.rawQuery(sql, new String[]{String.valueOf(path)});
        } catch (Exception e) {
            Log.e("aaa", "异常1 " + e.toString());
        }
        // When several rows share an id, only the first is used.
        if ((result != null) && (result.moveToFirst()) && result.getCount() > 0) {
            int colId = result.getColumnIndex("id");
            int colPath = result.getColumnIndex("path");
            int colStatus = result.getColumnIndex("status");
            int colLen = result.getColumnIndex("len");
            int colPoint = result.getColumnIndex("point");
            String id = result.getString(colId);
            String ip = result.getString(colPath);
            String port = result.getString(colStatus);
            String user = result.getString(colLen);
            String pwd = result.getString(colPoint);

            // Values go to the constructor as id, path, status as time, len and point.
            BackupRecord bean = new BackupRecord(id, ip, port, user, pwd);

            result.close();
            db.close();
            return bean;
        } else {
            if (result != null) {
                result.close();
            }
            db.close();
            return null;
        }
    }

    public synchronized AlbumTask queryAlbumTask(AlbumTask record) {
        ContentValues contentValues = new ContentValues();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        //放入数据
        contentValues.put( "folder", record.getFolder());
        contentValues.put( "path", record.getPath());
        // The loop below reads only the first matching row and then breaks, so it acts as an if;
        // with no match, task stays null.
        Cursor cursor = sqLiteDatabase.query("tablealbum", new String[]{"folder", "path", "count", "progress", "status"}, "folder = ? and path = ?", new String[]{record.getFolder(), record.getPath()}, null, null, null);
        AlbumTask task = null;
        while (cursor.moveToFirst()) {
            int folderColIndex = cursor.getColumnIndex("folder");
            int pathColIndex = cursor.getColumnIndex("path");
            int progressColIndex = cursor.getColumnIndex("progress");
            int statusColIndex = cursor.getColumnIndex("status");
            int countColIndex = cursor.getColumnIndex("count");
            task = new AlbumTask(cursor.getString(folderColIndex), cursor.getString(pathColIndex), cursor.getInt(progressColIndex), cursor.getInt(statusColIndex), cursor.getString(countColIndex));
            Log.d("aaa", "查询结果   " + task.toString());
            break;
        }
        cursor.close();
        sqLiteDatabase.close();
        return task;
    }

    public synchronized HashMap<String, Integer> queryAlbumStatuses(String folder) {
        String sql = "SELECT * FROM " + "tablealbum" + " WHERE folder = ?";
        HashMap<String, Integer> result = new HashMap<>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // Maps each path in the folder to its status; a repeated path keeps the last row read, and
        // an unknown folder gives an empty map.
        Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{String.valueOf(folder)});
        int colPath = cursor.getColumnIndex("path");
        int colStatus = cursor.getColumnIndex("status");
        while (cursor.moveToNext()) {
            String path = cursor.getString(colPath);
            int status = cursor.getInt(colStatus);
            result.put(path, status);
        }
        cursor.close();
        sqLiteDatabase.close();
        return result;
    }
}
