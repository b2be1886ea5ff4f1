package com.valravik.utils;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库升级后的数据迁移
 */
public abstract class DBDataUpdateUtils {

	/**
	 * 数据迁移钩子方法, called after the tables gained their new columns.
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void update(SQLiteDatabase db, int oldVersion, int newVersion) {
		/* no data to move between the versions so far. */
	}
}
