/*
 * Writes debug messages under tag "LogUtils" only while the public isPrint switch is true; a null
 * message prints as "null".
 */
package com.dalranix.core.utils;

import android.util.Log;

/**
 * 调试日志，isPrint为false时不输出
 */
public class LogUtils {
	private static final String TAG = "LogUtils";

	public static boolean isPrint = false;

	public static void log(String msg) {
		if (isPrint) {
			Log.d(TAG, String.valueOf(msg));
		}
	}
}
