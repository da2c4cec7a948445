/*
 * Describes the SQLite table "moment" that holds MomentItem rows, as a BaseDao subclass.
 * createTable builds the schema, and the getters return fixed metadata for the superclass: column
 * lists, column configs, selection strings, the JSON column name and the item class.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final class moment_Dao extends BaseDao {

    @Override
    public  synchronized  void createTable(SQLiteDatabase dataBase) {

        // Repeated calls keep an existing table; momentid is both not null and UNIQUE, and it is
        // the column named in mSelectionOfUniqueFields.
        dataBase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "describe TEXT default \"\","
                + "userid TEXT default \"\","
                + "momentid TEXT not null  UNIQUE  default \"\","
                + "comment_count INTEGER default 0,"
                + "like_count INTEGER default 0,"
                + "timestamp INTEGER default 0,"
                + "flag INTEGER default 0,"
                + "_json_data TEXT DEFAULT \"\")"
                );
    }

    /**
     * Only the strings and the int are constant variables, readable before super(db) returns; the
     * arrays and mGenericClass are null until then.
     */
    private final String TABLENAME = "moment";
    private final String[] ALLCOlUMNS = {"_id","describe","userid","momentid","comment_count","like_count","timestamp","flag","_json_data"};
    /**
     * All columns except _id and _json_data, in ALLCOlUMNS order.
     */
    private final String[] TOPFIELDCOLUMNS = {"describe","userid","momentid","comment_count","like_count","timestamp","flag"};
    /**
     * Entries line up with ALLCOlUMNS; the first flag is true for _id, momentid and _json_data,
     * the second only for _id and _json_data, and timestamp is the one "long" column.
     */
    private final FieldConfig[] FIELDCONFIGS = {new FieldConfig("_id", String.class.getName(), true,true),new FieldConfig("describe", String.class.getName(), false,false),new FieldConfig("userid", String.class.getName(), false,false),new FieldConfig("momentid", String.class.getName(), true,false),new FieldConfig("comment_count", int.class.getName(), false,false),new FieldConfig("like_count", int.class.getName(), false,false),new FieldConfig("timestamp", long.class.getName(), false,false),new FieldConfig("flag", int.class.getName(), false,false),new FieldConfig("_json_data", String.class.getName(), true,true)};
    private final String mSelectionOfUniqueFields = "momentid=? ";
    /**
     * Seven placeholders, one per TOPFIELDCOLUMNS entry in that order; adding or removing a column
     * means editing both together, plus FIELDCONFIGS and createTable.
     */
    private final String mSelectionOfTopFields = "describe=? AND userid=? AND momentid=? AND comment_count=? AND like_count=? AND timestamp=? AND flag=? ";
    private final String[] mSelectionColumnsOfUniqueFields = new String[]{"momentid"};
    private final Class mGenericClass = MomentItem.class;
    private final String mJsonDataName = "_json_data";
    private final int mIdentificationCount = 1;

    // constructor
    public moment_Dao(SQLiteOpenHelper db) {
        super(db);
    }

    /**
     * The array getters return the fields themselves, so any change a caller makes is seen by
     * every later call.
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
