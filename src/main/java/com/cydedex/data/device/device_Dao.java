/*
 * Holds the fixed table metadata for storing DeviceItem rows in the SQLite table device: column
 * lists, per-column FieldConfig entries, selection strings and the CREATE TABLE statement, all
 * handed out through getters to the BaseDao it extends. Four columns are stored directly and the
 * _json_data column sits beside them.
 */
package com.cydedex.data.device;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final class device_Dao extends BaseDao{
    private final String  TABLENAME = "device";
    /**
     * Same order as the CREATE TABLE columns and as FIELDCONFIGS; TOPFIELDCOLUMNS drops _id and
     * _json_data and keeps the order of the placeholders in mSelectionOfTopFields.
     */
    private final String[] ALLCOlUMNS    = new String[]{"_id","physical_id","room_id","device_type","create_time","_json_data"};
    private final String[] TOPFIELDCOLUMNS    = new String[]{"physical_id","room_id","device_type","create_time"};
    /**
     * One FieldConfig per column, in ALLCOlUMNS order, with "int" and "long" naming the Java types
     * of the numeric columns.
     */
    private final FieldConfig[] FIELDCONFIGS     = new FieldConfig[]{new FieldConfig("_id", String.class.getName(), true, true),new FieldConfig("physical_id", String.class.getName(), true, false),new FieldConfig("room_id", "int", false, false),new FieldConfig("device_type", "int", false, false),new FieldConfig("create_time", "long", false, false),new FieldConfig("_json_data", String.class.getName(), true, true)};
    /**
     * physical_id is the only UNIQUE column in the table, which is why this selection and
     * mSelectionColumnsOfUniqueFields each name just that column.
     */
    private final String mSelectionOfUniqueFields = "physical_id=? ";
    /**
     * Bind arguments must follow this order: physical_id, room_id, device_type, create_time.
     */
    private final String mSelectionOfTopFields = "physical_id=? AND room_id=? AND device_type=? AND create_time=? ";
    private final String[] mSelectionColumnsOfUniqueFields = new String[]{"physical_id"};
    private final Class mGenericClass = DeviceItem.class;
    private final String mJsonDataName = "_json_data";
    /**
     * Matches the single entry in mSelectionColumnsOfUniqueFields.
     */
    private final int mIdentificationCount = 1;
    public  device_Dao(SQLiteOpenHelper sqliteopenhelper){
        super(sqliteopenhelper);
    }
    /**
     * IF NOT EXISTS makes a repeated call a no-op; since physical_id is UNIQUE and defaults to an
     * empty string, a second row with the same physical_id, including an empty one, breaks the
     * constraint.
     */
    public synchronized void createTable(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS device(_id INTEGER PRIMARY KEY AUTOINCREMENT,physical_id TEXT not null  UNIQUE  default \"\",room_id INTEGER not null  default 0,device_type INTEGER not null  default 0,create_time INTEGER not null  default 0,_json_data TEXT DEFAULT \"\")");
    }
    public String getTableName(){
        return TABLENAME;
    }
    public FieldConfig[] getFieldConfigs() {
        return FIELDCONFIGS;
    }
    public int getIdentificationCount(){
        return mIdentificationCount;
    }
    public String getJsonDataName(){
        return mJsonDataName;
    }
    public String getSelectionOfTopFields(){
        return mSelectionOfTopFields;
    }
    public String getSelectionOfUniqueFields(){
        return mSelectionOfUniqueFields;
    }
    public String[] getSelectionColumnsOfUniqueFields(){
        return mSelectionColumnsOfUniqueFields;
    }
    public String[] getAllColumns(){
        return ALLCOlUMNS;
    }
    public String[] getTopFieldColumns(){
        return  TOPFIELDCOLUMNS;
    }
    public Class getGenericClass(){
        return mGenericClass;
    }
}
