/*
 * Describes the SQLite table "media" that holds MediaItem rows, as a BaseDao subclass. createTable
 * builds the schema, and each getter hands the superclass one piece of fixed per-table metadata:
 * column lists, per-column configs, selection strings and the JSON column name.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final class media_Dao extends BaseDao {

    @Override
    public  synchronized  void createTable(SQLiteDatabase dataBase) {

        // IF NOT EXISTS leaves an existing table unchanged on repeated calls; mPicture is the only
        // UNIQUE column, matching mSelectionOfUniqueFields.
        dataBase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "mName TEXT not null  default \"\","
                + "mDevId TEXT not null  default \"\","
                + "mPicture TEXT UNIQUE  default \"\","
                + "mVideo TEXT default \"\","
                + "mCurrChannel INTEGER default 0,"
                + "mChannelNum INTEGER default 0,"
                + "mSize INTEGER not null  default 0,"
                + "mType INTEGER not null  default 0,"
                + "mTime INTEGER not null  default 0,"
                + "_json_data TEXT DEFAULT \"\")"
                );
    }

    /**
     * TABLENAME, the selection strings, mJsonDataName and mIdentificationCount are constant
     * variables, so their getters return values even when called from the superclass constructor;
     * the arrays and mGenericClass stay null until super(db) returns.
     */
    private final String TABLENAME = "media";
    /**
     * _id is first and _json_data last; TOPFIELDCOLUMNS is this list without those two, in the
     * same order.
     */
    private final String[] ALLCOlUMNS = {"_id","mName","mDevId","mPicture","mVideo","mCurrChannel","mChannelNum","mSize","mType","mTime","_json_data"};
    private final String[] TOPFIELDCOLUMNS = {"mName","mDevId","mPicture","mVideo","mCurrChannel","mChannelNum","mSize","mType","mTime"};
    /**
     * One config per ALLCOlUMNS entry, in the same order; the first flag is true for _id, mPicture
     * and _json_data, the second only for _id and _json_data. Type names come from Class.getName:
     * "java.lang.String", "int" and "long".
     */
    private final FieldConfig[] FIELDCONFIGS = {new FieldConfig("_id", String.class.getName(), true,true),new FieldConfig("mName", String.class.getName(), false,false),new FieldConfig("mDevId", String.class.getName(), false,false),new FieldConfig("mPicture", String.class.getName(), true,false),new FieldConfig("mVideo", String.class.getName(), false,false),new FieldConfig("mCurrChannel", int.class.getName(), false,false),new FieldConfig("mChannelNum", int.class.getName(), false,false),new FieldConfig("mSize", int.class.getName(), false,false),new FieldConfig("mType", int.class.getName(), false,false),new FieldConfig("mTime", long.class.getName(), false,false),new FieldConfig("_json_data", String.class.getName(), true,true)};
    private final String mSelectionOfUniqueFields = "mPicture=? ";
    /**
     * Its nine placeholders follow TOPFIELDCOLUMNS order, so a column change must be made here, in
     * both arrays, in FIELDCONFIGS and in createTable together.
     */
    private final String mSelectionOfTopFields = "mName=? AND mDevId=? AND mPicture=? AND mVideo=? AND mCurrChannel=? AND mChannelNum=? AND mSize=? AND mType=? AND mTime=? ";
    private final String[] mSelectionColumnsOfUniqueFields = new String[]{"mPicture"};
    private final Class mGenericClass = MediaItem.class;
    private final String mJsonDataName = "_json_data";
    private final int mIdentificationCount = 1;

    // constructor
    public media_Dao(SQLiteOpenHelper db) {
        super(db);
    }

    /**
     * Returns the field's own array, not a copy, like the other array getters, so callers must not
     * write into it.
     */
    @Override
    public String[] getAllColumns() {
        return this.ALLCOlUMNS;
    }

    @Override
    public FieldConfig[] getFieldConfigs() {
        return FIELDCONFIGS;
    }

    @Override
    public Class getGenericClass() {
        return mGenericClass;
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
    public String[] getSelectionColumnsOfUniqueFields() {
        return mSelectionColumnsOfUniqueFields;
    }

    @Override
    public String getSelectionOfTopFields() {
        return mSelectionOfTopFields;
    }

    @Override
    public String getSelectionOfUniqueFields() {
        return mSelectionOfUniqueFields;
    }

    @Override
    public String getTableName() {
        return TABLENAME;
    }

    @Override
    public String[] getTopFieldColumns() {
        return TOPFIELDCOLUMNS;
    }
}
