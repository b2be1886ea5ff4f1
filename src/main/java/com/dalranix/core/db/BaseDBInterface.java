/*
 * Keeps one lazily created SQLiteOpenHelper shared by all callers and guarded by mLock, and hands
 * out writable databases from it. Table checks look up the class's simple name in sqlite_master
 * and run the Dto's create SQL when no row is found. close releases both the database and the
 * helper and clears the field, so the next open builds a new helper. Nested synchronized blocks on
 * mLock do not deadlock because Java monitors are reentrant.
 */
package com.dalranix.core.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.valravik.ui.ActivityGlobal;

/**
 * 本地数据库中的事务
 */
public class BaseDBInterface {

	/**
	 * 数据库
	 */
	private static SQLiteOpenHelper DBHelper = null;

	/**
	 * 数据库读写锁
	 */
	protected static final Object mLock = new Object();

	/**
	 * 获取数据库帮助类
	 * @return 返回本地数据库的访问
	 */
	private static SQLiteOpenHelper getDatabaseHelper() {
		synchronized (mLock) {
			if (DBHelper == null) {
				DBHelper = new DatabaseHelper(ActivityGlobal.getContext());
			}
			return DBHelper;
		}
	}

	/**
	 * 对象销毁后， 调用此方法，确保数据库关闭
	 * @throws Throwable
	 */
	@Override
	protected void finalize() throws Throwable {
		// Finalizing any instance closes the shared static database, which affects every other
		// user of it.
		close();
		super.finalize();
	}

	/**
	 * 打开数据库操作
	 * @return 返回获取的数据库
	 */
	protected static SQLiteDatabase openDatabase() {
		SQLiteDatabase db = null;
		synchronized (mLock) {
			try {
				db = getDatabaseHelper().getWritableDatabase();
				// If the database came back read-only, it is closed and requested again.
				if (db.isReadOnly()) {
					db.close();
					db = getDatabaseHelper().getWritableDatabase();
				}
			} catch (SQLiteException e) {
				// On failure, the helper is dropped and rebuilt once; a second SQLiteException
				// propagates to the caller.
				getDatabaseHelper().close();
				DBHelper = null;
				db = getDatabaseHelper().getWritableDatabase();
			}
			return db;
		}
	}

	/**
	 * 关闭数据库操作
	 */
	protected static void close() {
		synchronized (mLock) {
			try {
				// A database is opened only so it can be closed. Any exception here is swallowed,
				// which also leaves DBHelper unchanged.
				openDatabase().close();
				getDatabaseHelper().close();
				DBHelper = null;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 判断表有否存在
	 * @param tableName 表名
	 * @return 是否存在
	 */
	protected static boolean isTableExist(final String tableName) {
		synchronized (mLock) {
			boolean ret = false;
			SQLiteDatabase db = BaseDBInterface.openDatabase();
			final String sql = "SELECT 1 FROM sqlite_master where type='table' and name=?";
			// The name is trimmed and bound as a parameter, not concatenated into the SQL.
			Cursor cursor = db.rawQuery(sql, new String[] { tableName.trim() });
			if (cursor.moveToNext()) {
				ret = true;
			}
			cursor.close();
			return ret;
		}
	}

	/**
	 * 检测数据表是否存在，如果不存在则建立
	 * @param clz 有数据表的类
	 */
	public static void checkAndCreateTable(final Class<? extends Dto> clz) {
		try {
			// Needs an accessible no-arg constructor. On failure the error is printed and no table
			// is created.
			checkAndCreateTable(clz.newInstance());
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检测数据表是否存在，如果不存在则建立
	 */
	public static <T extends Dto> void checkAndCreateTable(T dto) {
		synchronized (mLock) {
			// The check uses the simple class name, so getCreateSQL must create a table with
			// exactly that name, or it will run again on every call.
			final String tableName = dto.getClass().getSimpleName();
			if (!isTableExist(tableName)) {
				final String crateSql = dto.getCreateSQL();
				SQLiteDatabase db = openDatabase();
				db.execSQL(crateSql);
			}
		}
	}

}
