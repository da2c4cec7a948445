/*
 * Describes the SQLite table "timezone" that holds TimeZoneItem rows, as a BaseDao subclass.
 * createTable builds the schema, and the getters give the superclass fixed column lists, configs,
 * selection strings and the JSON column name.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final class timezone_Dao extends BaseDao {

    @Override
    public  synchronized  void createTable(SQLiteDatabase dataBase) {

        // IF NOT EXISTS keeps an existing table; every column besides _id and _json_data is not
        // null, and timezone alone is UNIQUE.
        dataBase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "timezone TEXT not null  UNIQUE  default \"\","
                + "offset TEXT not null  default \"\","
                + "desc_zh TEXT not null  default \"\","
                + "desc_en TEXT not null  default \"\","
                + "_json_data TEXT DEFAULT \"\")"
                );
    }

    /**
     * Constant strings and the int are inlined, so their getters work even during the superclass
     * constructor; arrays and mGenericClass are assigned only after super(db) returns.
     */
    private final String TABLENAME = "timezone";
    private final String[] ALLCOlUMNS = {"_id","timezone","offset","desc_zh","desc_en","_json_data"};
    private final String[] TOPFIELDCOLUMNS = {"timezone","offset","desc_zh","desc_en"};
    /**
     * Same order as ALLCOlUMNS; the first flag is true for _id, timezone and _json_data, the
     * second only for _id and _json_data.
     */
    private final FieldConfig[] FIELDCONFIGS = {new FieldConfig("_id", String.class.getName(), true,true),new FieldConfig("timezone", String.class.getName(), true,false),new FieldConfig("offset", String.class.getName(), false,false),new FieldConfig("desc_zh", String.class.getName(), false,false),new FieldConfig("desc_en", String.class.getName(), false,false),new FieldConfig("_json_data", String.class.getName(), true,true)};
    private final String mSelectionOfUniqueFields = "timezone=? ";
    /**
     * Its four placeholders match TOPFIELDCOLUMNS one to one, so both must change together with
     * FIELDCONFIGS and createTable.
     */
    private final String mSelectionOfTopFields = "timezone=? AND offset=? AND desc_zh=? AND desc_en=? ";
    private final String[] mSelectionColumnsOfUniqueFields = new String[]{"timezone"};
    private final Class mGenericClass = TimeZoneItem.class;
    private final String mJsonDataName = "_json_data";
    private final int mIdentificationCount = 1;

    // constructor
    public timezone_Dao(SQLiteOpenHelper db) {
        super(db);
    }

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

    /**
     * Returns the field's own array, so it must not be modified by callers.
     */
    @Override
    public String[] getTopFieldColumns() {
        return TOPFIELDCOLUMNS;
    }
}
