/*
 * Describes the cloud_record SQLite table to BaseDao: its DDL, column lists, per-column
 * FieldConfig entries, selection strings and the RecordSlice class that rows map to. Four data
 * columns (physical_id, start_time, end_time, record_type) sit beside an autoincrement _id and a
 * _json_data text column, and this table declares no unique key.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

    //数据表操作类
    
public final class cloud_record_Dao extends BaseDao{
	private final  String TABLENAME = "cloud_record"; 
    
	/**
	 * These names match the CREATE TABLE columns and the FIELDCONFIGS entries, in the same order.
	 */
	private final  String[] ALLCOlUMNS = new String[]{
         "_id",
         "physical_id",
         "start_time",
         "end_time",
         "record_type",
         "_json_data",
    };
	
	/**
	 * Every column except _id and _json_data, in the order of the four placeholders in
	 * mSelectionOfTopFields.
	 */
	private final String[] TOPFIELDCOLUMNS = new String[]{
         "physical_id",
         "start_time",
         "end_time",
         "record_type",
    };
     
	private final FieldConfig[] FIELDCONFIGS = new FieldConfig[]{
		new FieldConfig("_id", "java.lang.String", true, true),
		new FieldConfig("physical_id", "java.lang.String", false, false),
		new FieldConfig("start_time", "long", false, false),
		new FieldConfig("end_time", "long", false, false),
		new FieldConfig("record_type", "int", false, false),
		new FieldConfig("_json_data", "java.lang.String", true, true),
	};
    
	//条件语句，凭唯一键对应条目。
	private final String mSelectionOfUniqueFields = null;
	
	//条件语句，凭前面几列条件对应条目。
	private final String mSelectionOfTopFields = "physical_id=? AND start_time=? AND end_time=? AND record_type=? ";
	
	/**
	 * Null together with mSelectionOfUniqueFields and an identification count of 0, matching a
	 * table with no UNIQUE column.
	 */
	private final String[] mSelectionColumnsOfUniqueFields = null;
	
	public cloud_record_Dao(SQLiteOpenHelper sqliteHelper)
    {
    	super(sqliteHelper);
	}
	
	@Override
	public synchronized void createTable(SQLiteDatabase db)
    {
	// IF NOT EXISTS turns a repeat call on an existing table into a no-op; the four data columns
	// are NOT NULL with defaults, while _json_data only has a default.
	db.execSQL("CREATE TABLE IF NOT EXISTS cloud_record("+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+"physical_id TEXT not null  default \"\","+"start_time INTEGER not null  default 0,"+"end_time INTEGER not null  default 0,"+"record_type INTEGER not null  default 0,"+"_json_data TEXT DEFAULT \"\")");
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

	private final  Class  mGenericClass = com.cydedex.data.RecordSlice.class;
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
	public String getSelectionOfUniqueFields()
    {
		return mSelectionOfUniqueFields;
	}

	@Override
	public String[] getTopFieldColumns()
    {
		return TOPFIELDCOLUMNS;
	}

	
	private final int mIdentificationCount  = 0;
	@Override
	public int getIdentificationCount() 
	{
		return mIdentificationCount;
	}

	private final String mJsonDataName = "_json_data";
	
	@Override
	public String getJsonDataName() {
		return mJsonDataName;
	}

	@Override
	public String getSelectionOfTopFields() 
	{
		return mSelectionOfTopFields;
	}

	@Override
	public String getTableName()
    {
		return TABLENAME;
	}
}
