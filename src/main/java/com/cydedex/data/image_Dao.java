/*
 * Describes the image SQLite table to BaseDao and maps its rows to ImageItem. Each row holds an
 * image_url for one dev_id, which is NOT NULL and UNIQUE, plus the _id and _json_data columns.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

    //数据表操作类
    
public final class image_Dao extends BaseDao{
	private final  String TABLENAME = "image"; 
    
	private final  String[] ALLCOlUMNS = new String[]{
         "_id",
         "dev_id",
         "image_url",
         "_json_data",
    };
	
	/**
	 * dev_id and image_url, in the order of the two placeholders in mSelectionOfTopFields.
	 */
	private final String[] TOPFIELDCOLUMNS = new String[]{
         "dev_id",
         "image_url",
    };
     
	private final FieldConfig[] FIELDCONFIGS = new FieldConfig[]{
		new FieldConfig("_id", "java.lang.String", true, true),
		new FieldConfig("dev_id", "java.lang.String", true, false),
		new FieldConfig("image_url", "java.lang.String", false, false),
		new FieldConfig("_json_data", "java.lang.String", true, true),
	};
    
	//条件语句，凭唯一键dev_id对应条目。
	private final String mSelectionOfUniqueFields = "dev_id=? ";
	
	//条件语句，凭前面几列条件对应条目。
	private final String mSelectionOfTopFields = "dev_id=? AND image_url=? ";
	
	/**
	 * dev_id alone identifies a row, matching the single placeholder in mSelectionOfUniqueFields
	 * and the identification count of 1.
	 */
	private final String[] mSelectionColumnsOfUniqueFields = new String[]{
		"dev_id",
	};
	
	public image_Dao(SQLiteOpenHelper sqliteHelper)
    {
    	super(sqliteHelper);
	}
	
	@Override
	public synchronized void createTable(SQLiteDatabase db)
    {
	// The UNIQUE dev_id allows at most one stored image URL per device; inserting a second row for
	// the same dev_id violates the constraint, and an omitted dev_id falls back to the
	// empty-string default.
	db.execSQL("CREATE TABLE IF NOT EXISTS image("+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+"dev_id TEXT not null  UNIQUE  default \"\","+"image_url TEXT not null  default \"\","+"_json_data TEXT DEFAULT \"\")");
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

	private final  Class  mGenericClass = com.cydedex.data.ImageItem.class;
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
	 * One identifying column, dev_id.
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
