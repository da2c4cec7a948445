/*
 * Base for data access objects that each manage one SQLite table through a shared
 * SQLiteOpenHelper. Subclasses supply the table name, columns and the selection that finds a row
 * by its unique fields; this class provides delete, query, insert, replace and update on that
 * table. Write methods lock both the instance and AbstractDao.class, so writes from all DAOs in
 * the process run one at a time. They take an extra database reference before calling close, so
 * close releases that reference.
 */
package com.evdavel.ndao.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 此类提供了对单个表的基本数据库操作.
 */
public abstract class AbstractDao {
	private SQLiteOpenHelper mOpenHelper;

	/**
	 * @param sqliteOpenHelper
	 *            数据库的帮助类
	 */

	public AbstractDao(SQLiteOpenHelper sqliteOpenHelper) {
		mOpenHelper = sqliteOpenHelper;
	}

	/**
	 * 创建数据库表.
	 */
	public abstract void createTable(SQLiteDatabase db);

	/**
	 * 获取表的名称
	 */
	public abstract String getTableName();

	/**
	 * 返回表的所有字段.
	 */
	public abstract String[] getAllColumns();

	/**
	 * 返回按主关键字查找记录的条件.
	 */
	public abstract String getSelectionOfUniqueFields();

	/**
	 * 此数据库中主关键字的相应字段名String[], {@link #getSelectionOfUniqueFields()}时使用
	 */
	public abstract String[] getSelectionColumnsOfUniqueFields();

	/**
	 * 此数据库中主关键字的相应字段值String[], {@link #getSelectionOfUniqueFields()}时使用
	 */
	public abstract String[] getSelectionArgsOfUniqueFields(
			ContentValues column);

	/**
	 * 在同一事务中按多个条件删除, rets 不为空时记录每个条件是否删除了行(1/0).
	 */

	protected synchronized boolean delete(String[] columnKeys,
			String[][] selectionArgses, int[] rets) {
		// Class-wide lock keeps writes from different DAO instances from interleaving.
		synchronized (AbstractDao.class) {
			boolean r = false;
			SQLiteDatabase db = getWritableDatabase();
			db.acquireReference();
			// Holds the count from the most recent delete; stays -1 if columnKeys is empty, so the
			// method then returns false.
			int i = -1;
			try {

				System.out.print("---dev-----1----whereClause.length:" + columnKeys.length);
				db.beginTransaction();
				for (int j = 0; j < columnKeys.length; j++) {
					// A failing condition is printed and skipped and rets keeps its old entry for
					// it; the transaction is still marked successful, so earlier deletes are kept.
					try {
						i = db.delete(getTableName(), columnKeys[j], selectionArgses[j]);
						if (rets != null) {
							if (i > 0) {
								rets[j] = 1;
							} else {
								rets[j] = 0;
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				db.setTransactionSuccessful();
				System.out.print("---dev-----2----");
			} finally {
				try {
					db.endTransaction();
				} catch (Exception e2) {
					e2.printStackTrace();
				} finally {
					// Releases the reference taken above; the helper's shared database stays
					// open.
					db.close();
				}
			}

			// Reflects only the last condition that ran: a later throw leaves the previous count
			// in i.
			r = i >= 0;
			return r;
		}
	}

	protected synchronized boolean delete(String selection, String[] selectionArgs) {
		synchronized (AbstractDao.class) {
			boolean r = false;
			SQLiteDatabase db = getWritableDatabase();
			db.acquireReference();
			int i = -1;
			try {
				db.beginTransaction();
				i = db.delete(getTableName(), selection, selectionArgs);
				// Commits only when rows were deleted; a delete that matches nothing ends the
				// transaction without marking it successful.
				if (i > 0) {
					db.setTransactionSuccessful();
				}
			} finally {
				try {
					db.endTransaction();
				} catch (Exception e2) {
					e2.printStackTrace();
				} finally {
					db.close();
				}
			}
			r = i >= 0;
			return r;
		}
	}

	/**
	 * Returns an open cursor that the caller must close; unlike the write methods it takes no
	 * class-wide lock.
	 */
	protected synchronized Cursor query(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor ret = null;
		ret = getReadableDatabase().query(getTableName(), projection,
				selection, selectionArgs, null, null, sortOrder);
		return ret;
	}

	protected synchronized Cursor query(String[] projection, String selection,
			String[] selectionArgs, String sortOrder, SQLiteDatabase db) {
		Cursor ret = null;
		ret = db.query(getTableName(), projection, selection, selectionArgs,
				null, null, sortOrder);
		return ret;
	}

	protected synchronized boolean insert(ContentValues column, boolean isClose) {
		synchronized (AbstractDao.class) {
			boolean r = false;
			SQLiteDatabase db = getWritableDatabase();
			long id = db.insert(getTableName(), null, column);

			// The acquire directly before close balances it, so the database's reference count
			// ends where it started.
			if (isClose) {
				db.acquireReference();
				db.close();
			}

			// SQLiteDatabase.insert returns -1 on error, so true means a row was written.
			r = -1 != id;
			return r;
		}
	}

	protected synchronized boolean replace(ContentValues column) {
		synchronized (AbstractDao.class) {
			boolean r = false;
			SQLiteDatabase db = getWritableDatabase();
			db.acquireReference();
			long id = db.replace(getTableName(), null, column);
			db.close();
			r = 0 <= id;
			return r;
		}
	}

	protected synchronized boolean update(ContentValues column,
			String selection, String[] selectionArgs) {
		synchronized (AbstractDao.class) {
			SQLiteDatabase db = getWritableDatabase();
			db.acquireReference();
			int i = -1;
			try {

				db.beginTransaction();
				i = db.update(getTableName(), column, selection, selectionArgs);
			} finally {
				// Done in finally so that if update throws, i stays -1 and the transaction ends
				// without committing before the exception propagates.
				if (i > 0) {
					db.setTransactionSuccessful();
				}
				db.endTransaction();
				db.close();
			}

			return i >= 0;
		}
	}

	public SQLiteOpenHelper getOpenHelper() {
		return mOpenHelper;
	}

	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase ret = mOpenHelper.getWritableDatabase();
		return ret;
	}

	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase ret = mOpenHelper.getReadableDatabase();
		return ret;
	}

	public synchronized void dropTable(SQLiteDatabase db) {
		// IF EXISTS lets this run when the table is absent; it uses the caller's handle, not the
		// helper's.
		String sql = "DROP TABLE IF EXISTS "  +getTableName() + ";";

		db.execSQL(sql);
	}

}
