/*
 * Describes the friend SQLite table to BaseDao and maps its rows to ContactInfo. Beside the
 * autoincrement _id and the _json_data text column it has sixteen contact columns. id is the one
 * UNIQUE column, and mSelectionOfUniqueFields, mSelectionColumnsOfUniqueFields and the
 * identification count of 1 all point to it. The top-field selection instead matches a row on all
 * sixteen contact columns at once.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

    //数据表操作类
public final class friend_Dao extends BaseDao{
	private final  String TABLENAME = "friend"; 
    
	private final  String[] ALLCOlUMNS = new String[]{
         "_id",
         "account_id",
         "account_type",
         "create_time",
         "email",
         "gender",
         "id",
         "location_level1",
         "location_level2",
         "location_level3",
         "nickname",
         "photoid",
         "username",
         "label",
         "note",
         "sharemoment",
         "hidemoment",
         "_json_data",
    };
	
	/**
	 * The sixteen columns between _id and _json_data, in the same order as the placeholders of
	 * mSelectionOfTopFields, so positional values bound to that selection must follow this order.
	 */
	private final String[] TOPFIELDCOLUMNS = new String[]{
         "account_id",
         "account_type",
         "create_time",
         "email",
         "gender",
         "id",
         "location_level1",
         "location_level2",
         "location_level3",
         "nickname",
         "photoid",
         "username",
         "label",
         "note",
         "sharemoment",
         "hidemoment",
    };
	
	/**
	 * One entry per column of ALLCOlUMNS, in the same order; id differs from the other contact
	 * columns in its third argument, and it is also the only UNIQUE column in the DDL.
	 */
	private final FieldConfig[] FIELDCONFIGS =  new FieldConfig[]{
		new FieldConfig("_id", "java.lang.String", true, true),
		new FieldConfig("account_id", "java.lang.String", false, false),
		new FieldConfig("account_type", "int", false, false),
		new FieldConfig("create_time", "long", false, false),
		new FieldConfig("email", "java.lang.String", false, false),
		new FieldConfig("gender", "int", false, false),
		new FieldConfig("id", "java.lang.String", true, false),
		new FieldConfig("location_level1", "java.lang.String", false, false),
		new FieldConfig("location_level2", "java.lang.String", false, false),
		new FieldConfig("location_level3", "java.lang.String", false, false),
		new FieldConfig("nickname", "java.lang.String", false, false),
		new FieldConfig("photoid", "java.lang.String", false, false),
		new FieldConfig("username", "java.lang.String", false, false),
		new FieldConfig("label", "java.lang.String", false, false),
		new FieldConfig("note", "java.lang.String", false, false),
		new FieldConfig("sharemoment", "int", false, false),
		new FieldConfig("hidemoment", "int", false, false),
		new FieldConfig("_json_data", "java.lang.String", true, true),
	};
    
	//条件语句，凭唯一键id对应条目。
	private final String mSelectionOfUniqueFields = "id=? ";
	
	//条件语句，凭前面几列条件对应条目。
	private final String mSelectionOfTopFields = "account_id=? AND account_type=? AND create_time=? AND email=? AND gender=? AND id=? AND location_level1=? AND location_level2=? AND location_level3=? AND nickname=? AND photoid=? AND username=? AND label=? AND note=? AND sharemoment=? AND hidemoment=? ";
	
	/**
	 * A single-element list that matches the one placeholder in mSelectionOfUniqueFields and the
	 * identification count of 1.
	 */
	private final String[] mSelectionColumnsOfUniqueFields = new String[]{
		"id",
	};
	
	public friend_Dao(SQLiteOpenHelper sqliteHelper)
    {
    	super(sqliteHelper);
	}
	
	@Override
	public synchronized void createTable(SQLiteDatabase db)
    {
	// Only create_time and gender are NOT NULL; the other contact columns accept null and default
	// to an empty string or 0. Because id is UNIQUE, a second row with the same id violates the
	// constraint, and two rows that both omit id would both take the empty-string default and
	// collide.
	db.execSQL("CREATE TABLE IF NOT EXISTS friend("+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+"account_id TEXT default \"\","+"account_type INTEGER default 0,"+"create_time INTEGER not null  default 0,"+"email TEXT default \"\","+"gender INTEGER not null  default 0,"+"id TEXT UNIQUE  default \"\","+"location_level1 TEXT default \"\","+"location_level2 TEXT default \"\","+"location_level3 TEXT default \"\","+"nickname TEXT default \"\","+"photoid TEXT default \"\","+"username TEXT default \"\","+"label TEXT default \"\","+"note TEXT default \"\","+"sharemoment INTEGER default 0,"+"hidemoment INTEGER default 0,"+"_json_data TEXT DEFAULT \"\")");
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

	/**
	 * Rows of this table are mapped to and from ContactInfo.
	 */
	private final  Class  mGenericClass = com.cydedex.data.ContactInfo.class;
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

	
	/**
	 * Count of unique columns, here one: id.
	 */
	private final int mIdentificationCount  = 1;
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
