/*
 * Looks up resource ids by name and type in the context's own package, so names must match
 * exactly; getIdentifier returns 0 when none matches.
 */
package com.dalranix.core.utils;

import android.content.Context;

/**
 * 按名称查找资源ID
 */
public class RUtils {

	private static int get(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getRID(Context context, String name) {
		return get(context, name, "id");
	}

	public static int getRDrawableID(Context context, String name) {
		return get(context, name, "drawable");
	}

	public static int getRRawID(Context context, String name) {
		return get(context, name, "raw");
	}

	/**
	 * An unknown name yields id 0, and getString then throws Resources.NotFoundException.
	 */
	public static String getRString(Context context, String name) {
		return context.getString(get(context, name, "string"));
	}
}
