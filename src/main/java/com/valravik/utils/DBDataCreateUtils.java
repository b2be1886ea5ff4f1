package com.valravik.utils;

import android.database.sqlite.SQLiteDatabase;

import com.valravik.dao.domain.DomainObject;

/**
 * 动态创建数据表
 */
public abstract class DBDataCreateUtils {
	
	/**
	 * 
	 * 数据表创建钩子方法
	 * @param ds
	 * @param c
	 */
	public static void onTableCreate(SQLiteDatabase ds, Class<? extends DomainObject> c) {
		/* implement in your own desire. */
	}
	
}
