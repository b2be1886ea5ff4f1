/*
 * Writes any object to Android's verbose log under one tag.
 */
package com.valravik.utils;

public class Log {
	private static final String LOG = "LOG";

	public static void v(Object message) {
		android.util.Log.v(LOG, String.valueOf(message));
	}
}
