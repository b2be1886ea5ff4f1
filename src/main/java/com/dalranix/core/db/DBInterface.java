/*
 * Stores and reads Dto objects in tables named after each Dto's simple class name. Each method
 * first calls checkAndCreateTable, so a table is created on its first use. Every database call
 * then runs inside synchronized(mLock) on the handle returned by openDatabase, which serializes
 * calls made from different threads. Reads turn each row back into a Dto through its HashMap
 * constructor and cursorToDto.
 */
package com.dalranix.core.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 本地缓存表的读写; each Dto class has its own table named after its simple class name.
 */
public class DBInterface extends BaseDBInterface {

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 when the row could not be
	 * inserted.
	 */
	public static <T extends Dto> long insert(T dto) {
		checkAndCreateTable(dto);
		synchronized (mLock) {
			return openDatabase().insert(dto.getClass().getSimpleName(), null, dto.getContentValues());
		}
	}

	public static <T extends Dto> void insertList(List<T> dtos) {
		if (dtos == null || dtos.isEmpty()) {
			return;
		}
		// The table is checked only for the first element's class, so every element is expected to
		// share that class.
		checkAndCreateTable(dtos.get(0));
		synchronized (mLock) {
			SQLiteDatabase db = openDatabase();
			// One transaction covers the whole list. If an exception escapes the loop,
			// endTransaction runs without setTransactionSuccessful and every row is rolled back.
			db.beginTransaction();
			try {
				for (T dto : dtos) {
					db.insert(dto.getClass().getSimpleName(), null, dto.getContentValues());
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * whereSql is passed as it is, with no bound arguments; a null whereSql deletes every row.
	 * Returns the number of rows deleted.
	 */
	public static <T extends Dto> int deleteByWhere(Class<T> clz, String whereSql) {
		checkAndCreateTable(clz);
		synchronized (mLock) {
			return openDatabase().delete(clz.getSimpleName(), whereSql, null);
		}
	}

	/**
	 * Each row becomes a column-to-text map, handed to the Dto's (HashMap) constructor and then
	 * to cursorToDto.
	 */
	public static <T extends Dto> List<T> readByWhere(Class<T> clz, String where, String... args) {
		checkAndCreateTable(clz);
		List<T> list = new ArrayList<T>();
		synchronized (mLock) {
			// where is spliced into the SQL text, and args fill its "?" placeholders in order.
			Cursor cursor = openDatabase().rawQuery("select * from " + clz.getSimpleName() + " where " + where, args);
			try {
				// A reflection or conversion failure is caught below, so the method returns the
				// rows built so far instead of throwing. The cursor is still closed in finally.
				Constructor<T> constructor = clz.getDeclaredConstructor(HashMap.class);
				constructor.setAccessible(true);
				while (cursor.moveToNext()) {
					HashMap<String, String> data = new HashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						data.put(cursor.getColumnName(i), cursor.getString(i));
					}
					T dto = constructor.newInstance(data);
					list.add(dto.<T> cursorToDto());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		return list;
	}
}
