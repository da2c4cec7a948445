/*
 * Maps rows of one SQLite table to objects of type T and back, on top of AbstractDao's query,
 * insert, update and delete. Reading goes from a cursor row to a JSONObject built from
 * getFieldConfigs, then to a new T, which Ndao.fromDbJson fills. Writing goes from T through
 * Ndao.toDbJsonObject to ContentValues restricted to getAllColumns, and single rows are matched by
 * the unique-field selection. Public operations synchronize on the DAO instance, and execSql and
 * insertAllItems also lock AbstractDao.class; queryItem, queryItems and queryItemsBySql close
 * their database before returning.
 */
package com.evdavel.ndao.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvelix.nson.annotation.ParserAnnotation;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.internal.FieldConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses describe the table through the abstract methods at the end; getFieldConfigs drives
 * reading while getAllColumns drives writing, so a field absent from one list is dropped in that
 * direction only.
 */
public abstract class BaseDao<T> extends AbstractDao {

	public BaseDao(SQLiteOpenHelper helper) {
		super(helper);
	}

	/**
	 * 功能：将游标当前行的数据转换成JSONObject（跳过_id字段）
	 */
	private JSONObject getDbJson(Cursor cursor){
		JSONObject json = new JSONObject();
		for(FieldConfig config : getFieldConfigs()){
			try {
				String fieldName = config.fieldName;
				// The row id is never copied into the JSON handed to the bean.
				if(!fieldName.equals("_id")){
					// Returns -1 when the cursor lacks this column; any exception from reading it
					// is caught by the outer catch, so one bad column never stops the remaining
					// fields.
					int columnIndex = cursor.getColumnIndex(fieldName);
					// Types are matched by canonical name, so int gives "int" and String gives
					// "java.lang.String"; boxed types such as Integer match no branch and the
					// field is left out.
					if(int.class.getCanonicalName().equals(config.typeCanonicalName)){
						json.put(fieldName, cursor.getInt(columnIndex));
					}else if(long.class.getCanonicalName().equals(config.typeCanonicalName)){
						json.put(fieldName, cursor.getLong(columnIndex));
					}else if(float.class.getCanonicalName().equals(config.typeCanonicalName)){
						json.put(fieldName, cursor.getFloat(columnIndex));
					}else if(double.class.getCanonicalName().equals(config.typeCanonicalName)){
						json.put(fieldName, cursor.getDouble(columnIndex));
					}else if(String.class.getCanonicalName().equals(config.typeCanonicalName)){
						try {
							// json数据字段以JSONObject形式存入
							if(fieldName.equals(getJsonDataName())){
								// The column named by getJsonDataName holds JSON text and is
								// nested as an object; if it fails to parse, the inner catch drops
								// just this field.
								json.put(fieldName, new JSONObject(cursor.getString(columnIndex)));
							}else{
								json.put(fieldName, cursor.getString(columnIndex));
							}
						} catch (JSONException e) {
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * 功能：获取类的实例（child必须要有无参构造函数）。
	 */
	@SuppressWarnings("unchecked")
	private T getInstance(JSONObject actualJson){
		Class clazz = getGenericClass();
		T t = null;
		// 判断是否对此类型使用ParserAnnotation方式进行json解析
		if(clazz.isAnnotationPresent(ParserAnnotation.class)){
			// An annotation with an empty method() is treated like no annotation: the no-arg
			// constructor is used and the JSON is applied afterwards.
			if(!((ParserAnnotation) clazz.getAnnotation(ParserAnnotation.class)).method().equals("")){
				// 有方法名为method名称
				try {
					t = getInstanceByParserAnnotation(clazz, actualJson);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The factory result is returned without Ndao.fromDbJson, so the factory alone
				// fills the object; any lookup or call failure yields null.
				return t;
			}else{
				// 有注解但是没有指定标注的方法名称
				try {
					t = (T) clazz.newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			// 没有注解，简单的反射
			try {
				t = (T) clazz.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// t stays null when newInstance fails, for example with no accessible no-arg constructor,
		// and that null reaches callers, so list results may hold null entries.
		if(t != null){
			Ndao.fromDbJson(actualJson, t);
		}
		return t;
	}
	
	/**
	 * 功能：通过注解中指定的方法名称创建实例
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	private T getInstanceByParserAnnotation(Class clazz, JSONObject json) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException{
		// The factory must be declared on this exact class, take a single JSONObject and be
		// static, because it is invoked with a null receiver.
		Method m = clazz.getDeclaredMethod(((ParserAnnotation) clazz.getAnnotation(ParserAnnotation.class)).method(), JSONObject.class);
		m.setAccessible(true);
		return (T) m.invoke(null, json);
	}

	/**
	 * 功能：将JSONObject存储的Bean对象的数据转换成ContentValues存储
	 * @return ContentValues
	 */
	private ContentValues getContentValues(T item){
		// Each value is put as its string form from getString, and JSON keys that are not table
		// columns are skipped.
		JSONObject dataJson = Ndao.toDbJsonObject(item);
		ContentValues values = new ContentValues();
		for(int i = 0; i < getAllColumns().length; i ++){
			if(dataJson.has(getAllColumns()[i])){
				try {
					values.put(getAllColumns()[i], dataJson.getString(getAllColumns()[i]));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return values;
	}

	@Override
	public synchronized boolean delete(String selection, String[] selectionArgs) {
		return super.delete(selection, selectionArgs);
	}

	/**
	 * 获取条件查询的条件值
	 * @return String[]
	 */
	public String[] getDeleteAllWhereArgs(List<T> appVersions){
		// Arguments are flattened item by item: with unique columns a and b and three items the
		// array is a1,b1,a2,b2,a3,b3, matching the order of placeholders in
		// getDeleteAllWhereclause.
		if(appVersions != null && appVersions.size() > 0){
			String[] selectionColumnsOfUniqueFields = getSelectionColumnsOfUniqueFields();
			String[] whereArgs = new String[selectionColumnsOfUniqueFields.length * appVersions.size()];
			int index = 0;
			for(int i = 0; i < appVersions.size(); i ++){
				ContentValues cv = getContentValues(appVersions.get(i));
				for(int j = 0; j < selectionColumnsOfUniqueFields.length; j ++){
					whereArgs[index] = cv.getAsString(selectionColumnsOfUniqueFields[j]);
					index ++;
				}
			}
			return whereArgs;
		}
		return null;

	}

	/**
	 * 获取条件查询的条件值
	 * @return String[][]
	 */
	public String[][] getDeleteAllWhereArgs2(List<T> appVersions){
		if(appVersions != null && appVersions.size() > 0){
			// One row per item, holding that item's values for the top-field columns, to pair with
			// the per-item clauses of getDeleteAllWhereclause2.
			String[] selectionColumns = getTopFieldColumns();
			String[][] whereArgs = new String[appVersions.size()][selectionColumns.length];
			for(int i = 0; i < appVersions.size(); i ++){
				ContentValues values = getContentValues(appVersions.get(i));
				for(int j = 0; j < selectionColumns.length; j ++){
					whereArgs[i][j] = values.getAsString(selectionColumns[j]);
				}
			}
			return whereArgs;
		}
		return null;
	}

	/**
	 * 获取条件查询的条件语句
	 * @return String
	 */
	public String getDeleteAllWhereclause(List<T> appVersions){
		StringBuilder sb = new StringBuilder();
		if(appVersions != null && appVersions.size() > 0){
			for(int i = 0; i < appVersions.size(); i++){
				if(i != appVersions.size() - 1){
					// The unique-field selection is repeated once per item and joined with OR; for
					// a selection such as a=? AND b=?, SQL binds AND before OR, so each item's
					// group stays whole.
					sb.append(getSelectionOfUniqueFields() + " OR ");
				}else{
					sb.append(getSelectionOfUniqueFields());
				}
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * 获取条件查询的条件语句
	 * @return String[]
	 */
	public String[] getDeleteAllWhereclause2(List<T> appVersions){
		if(appVersions != null && appVersions.size() > 0){
			String[] whereClause = new String[appVersions.size()];
			for(int i = 0; i < appVersions.size(); i ++){
				whereClause[i] = getSelectionOfTopFields();
			}
			return whereClause;
		}
		return null;
	}

	/**
	 * 功能：根据游标获取对应的对象
	 */
	public T getItemFromCursor(Cursor cursor){
		// Reads only the cursor's current row; the caller must position the cursor first.
		JSONObject dbData = getDbJson(cursor);
		T t = getInstance(dbData);
		if(t != null){
			Ndao.fromDbJson(dbData, t);
		}
		return t;
	}

	@Override
	public String[] getSelectionArgsOfUniqueFields(ContentValues values) {
		String[] selectionColumnsOfUniqueFields = getSelectionColumnsOfUniqueFields();
		// Null means the table has no unique fields, and callers pass that null straight on as
		// selection arguments.
		if(selectionColumnsOfUniqueFields != null && selectionColumnsOfUniqueFields.length > 0){
			String[] selectionArgs = new String[selectionColumnsOfUniqueFields.length];
			for(int i = 0; i < selectionColumnsOfUniqueFields.length; i ++){
				selectionArgs[i] = values.getAsString(selectionColumnsOfUniqueFields[i]);
			}
			return selectionArgs;
		}
		return null;
	}

	/**
	 * 功能：根据表中唯一字段删除一条数据
	 * @return boolean
	 */
	public synchronized boolean deleteItem(T guardEntryHistory){
		// The row is found by the item's own unique-field values, so those fields must be set on
		// the item.
		String whereClause = getSelectionOfUniqueFields();
		String[] whereArgs = getSelectionArgsOfUniqueFields(getContentValues(guardEntryHistory));
		return super.delete(whereClause, whereArgs);
	}

	/**
	 * 功能：数据插入数据库
	 * @return boolean
	 */
	public synchronized boolean insertItem(T guardEntryHistory){
		ContentValues contentValues = getContentValues(guardEntryHistory);
		return insert(contentValues, true);
	}

	@Override
	public synchronized Cursor query(String[] columns, String selection, String[] selectionArgs, String orderBy) {
		return super.query(columns, selection, selectionArgs, orderBy);
	}

	/**
	 * 功能：对表查询单条数据
	 * @return T
	 */
	public synchronized T queryItem(String selection, String[] selectionArgs, String orderBy){
		T t = null;
		SQLiteDatabase db = getReadableDatabase();
		try{
			// The query runs on the database opened here so the finally block can close it; only
			// the first matching row is converted, even if several match.
			Cursor cursor = super.query(getAllColumns(), selection, selectionArgs, orderBy, db);
			while (cursor.moveToNext()) {
				t = getItemFromCursor(cursor);
				break;
			}
			cursor.close();
		}finally{
			db.close();
		}
		return t;
	}

	/**
	 * 功能：查询表内所有数据
	 * @return List<T>
	 */
	public synchronized List<T> queryItems(){
		SQLiteDatabase db = getReadableDatabase();
		List<T> items = new ArrayList<T>();
		// Any exception here is logged and the rows read so far are returned, unlike the filtered
		// overload, which lets exceptions propagate.
		try{
			Cursor cursor = super.query(getAllColumns(), null, null, null, db);
			while (cursor.moveToNext()) {
				T t = getItemFromCursor(cursor);
				items.add(t);
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				db.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return items;
	}


	/**
	 * 功能：对表查询多条数据
	 * @return List<T>
	 */
	public synchronized List<T> queryItems(String selection, String[] selectionArgs, String orderBy){
		SQLiteDatabase db = getReadableDatabase();
		List<T> items = new ArrayList<T>();
		try{
			Cursor cursor = super.query(getAllColumns(), selection, selectionArgs, orderBy, db);
			while (cursor.moveToNext()) {
				T t = getItemFromCursor(cursor);
				items.add(t);
			}
			cursor.close();
		}finally{
			db.close();
		}
		return items;
	}

	/**
	 * 功能：具体根据sql语句查询数据库数据
	 * @return List<T>
	 */
	public synchronized List<T> queryItemsBySql(String sql, String[] packages){
		SQLiteDatabase db = getReadableDatabase();
		List<T> items = new ArrayList<T>();
		try{
			// Only columns present in the SQL's result set are filled, since getDbJson skips the
			// others; on error the rows collected so far are returned.
			Cursor cursor = db.rawQuery(sql, packages);
			while (cursor.moveToNext()) {
				T t = getItemFromCursor(cursor);
				items.add(t);
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.close();
		}

		return items;
	}

	/**
	 * 执行sql语句
	 * @return boolean
	 */
	public synchronized boolean execSql(String sql){
		// Besides the instance lock, the class lock serializes this write with insertAllItems
		// across every DAO instance.
		synchronized (AbstractDao.class) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				db.execSQL(sql);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}finally{
				db.close();
			}
		}
	}

	/**
	 * 功能：更新表记录
	 */
	public synchronized boolean updateItem(T app){
		ContentValues contentValues = getContentValues(app);
		String[] whereArgs = getSelectionArgsOfUniqueFields(contentValues);
		return super.update(contentValues, getSelectionOfUniqueFields(), whereArgs);
	}

	/**
	 * 具备事务的批量插入（已存在唯一字段相同的记录时跳过）
	 * @return boolean
	 */
	public synchronized boolean insertAllItems(List<T> appVersions){
		synchronized (AbstractDao.class) {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			// A null list loops zero times, yet an empty transaction is still committed and true
			// returned.
			for (int i = 0; appVersions != null && i < appVersions.size(); i++) {
				ContentValues cv = getContentValues(appVersions.get(i));
				try{
					// An item is inserted only when a query on the transaction's database finds no
					// row with its unique values; a failure for one item is logged and the loop
					// moves on to the next.
					if(getSelectionColumnsOfUniqueFields() != null){
						Cursor cursor = query(getSelectionColumnsOfUniqueFields(), getSelectionOfUniqueFields(), getSelectionArgsOfUniqueFields(cv), null, db);
						if(!cursor.moveToNext()){
							insert(cv, false);
						}
						cursor.close();
					}else{
						insert(cv, false);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			try{
				// Reached even after per-item failures, so a partial batch is committed and the
				// method always returns true.
				db.setTransactionSuccessful();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try{
					db.endTransaction();
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					db.close();
				}
			}
		}
		return true;
	}

	/**
	 * 批量删除数据
	 * @return boolean
	 */
	public synchronized boolean deleteAllItems(List<T> appVersions, boolean moreColumns, int[] columns){
		if(appVersions != null){
			// false builds one OR-joined clause with flat arguments; true sends per-item clauses,
			// a two-dimensional argument array and columns to super.delete.
			if(!moreColumns){
				String[] whereArgs = getDeleteAllWhereArgs(appVersions);
				return super.delete(getDeleteAllWhereclause(appVersions), whereArgs);
			}else{
				String[][] whereArgs = getDeleteAllWhereArgs2(appVersions);
				return super.delete(getDeleteAllWhereclause2(appVersions), whereArgs, columns);
			}
		}
		// A null list returns false without touching the database.
		return false;
	}

	/**
	 * 功能：删除表内指定数据
	 */
	public synchronized boolean deleteItem(String selection, String[] where){
		return super.delete(selection, where);
	}

	/**
	 * 功能：删除表内所有数据
	 */
	public synchronized boolean deleteAllItems(){
		// Routed through execSql so it takes the same class-wide lock as other writes.
		String sql = String.format("delete from %s;", getTableName());
		return execSql(sql);
	}


	/**
	 * 功能：得到Dao泛型参数的class对象
	 */
	public abstract Class getGenericClass();
	
	/**
	 * Names the text column that getDbJson parses into a nested JSONObject.
	 */
	public abstract String getJsonDataName();

	/**
	 * Sets which columns getDbJson reads and which cursor getter each uses.
	 */
	public abstract FieldConfig[] getFieldConfigs();

	public abstract int getIdentificationCount();

	/**
	 * Columns whose values fill each row of getDeleteAllWhereArgs2.
	 */
	public abstract String[] getTopFieldColumns();

	/**
	 * Selection repeated for every item by getDeleteAllWhereclause2.
	 */
	public abstract String getSelectionOfTopFields();
}
