/*
 * Describes the cloud_memory SQLite table to the ndao BaseDao: its DDL, column names, field
 * configs, selection clauses and CloudFile as the class its rows map to. Every getter returns a
 * fixed field.
 */
package com.cydedex.cloud_memory;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final class cloud_memory_Dao extends BaseDao {

    private final String TABLENAME = "cloud_memory";
    /**
     * The order _id, id, hash, _json_data matches the column order in createTable.
     */
    private final String[] ALLCOlUMNS = new String[]{"_id","id","hash","_json_data"};
    private final String[] TOPFIELDCOLUMNS = new String[]{"id","hash"};
    private final FieldConfig[] FIELDCONFIGS = new FieldConfig[]{new FieldConfig("_id","java.lang.String",true,true),new FieldConfig("id","java.lang.String",true,false),new FieldConfig("hash","java.lang.String",false,false),new FieldConfig("_json_data","java.lang.String",true,true)};
    private final int mIdentificationCount = 1;
    /**
     * Has one placeholder for each entry of mSelectionColumnsOfUniqueFields, in the same order.
     */
    private final String mSelectionOfUniqueFields = "id=? ";
    /**
     * Binds id and then hash, in the same order as TOPFIELDCOLUMNS.
     */
    private final String mSelectionOfTopFields = "id=? AND hash=? ";
    private final String[] mSelectionColumnsOfUniqueFields = new String[]{"id"};
    private final Class mGenericClass = CloudFile.class;
    private final String mJsonDataName ="_json_data";

    public cloud_memory_Dao(SQLiteOpenHelper sqLiteOpenHelper) {
        super(sqLiteOpenHelper);
    }
    @Override
    public synchronized void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes repeat calls harmless. SQLite assigns _id, and the UNIQUE constraint
        // on id rejects a second row with an id that is already stored.
        db.execSQL("CREATE TABLE IF NOT EXISTS cloud_memory(_id INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT not null  UNIQUE  default \"\",hash TEXT not null  default \"\",_json_data TEXT DEFAULT \"\")");

    }

    @Override
    public String[] getAllColumns()
    {
        return ALLCOlUMNS;
    }

    @Override
    public FieldConfig[] getFieldConfigs()
    {
        return FIELDCONFIGS;
    }

    @Override
    public Class getGenericClass()
    {
        return mGenericClass;
    }

    @Override
    public String[] getSelectionColumnsOfUniqueFields()
    {
        return mSelectionColumnsOfUniqueFields;
    }

    @Override
    public String[] getTopFieldColumns()
    {
        return TOPFIELDCOLUMNS;
    }

    @Override
    public int getIdentificationCount() {
        return mIdentificationCount;
    }

    @Override
    public String getJsonDataName() {
        return mJsonDataName;
    }

    @Override
    public String getSelectionOfTopFields() {
        return mSelectionOfTopFields;
    }

    @Override
    public  String getSelectionOfUniqueFields() {
        return mSelectionOfUniqueFields;
    }

    @Override
    public String getTableName() {
        return TABLENAME;
    }
}
