package com.dalranix.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地缓存数据库; tables are made on first use by BaseDBInterface.checkAndCreateTable.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "core_cache.db";

	/**
	 * onUpgrade does nothing, so raising this keeps existing tables and rows as they are.
	 */
	private static final int DB_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		/* tables are created lazily. */
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
