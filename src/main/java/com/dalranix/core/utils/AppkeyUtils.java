/*
 * Reads the app key from the manifest's application meta-data entry "APPKEY", turning a value of
 * any type into text. It falls back to the package name when the entry or the package info is
 * missing.
 */
package com.dalranix.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppkeyUtils {

	/**
	 * 应用的APPKEY：manifest中meta-data "APPKEY"，没有时为包名
	 */
	public static String Get(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("APPKEY") != null) {
				return String.valueOf(info.metaData.get("APPKEY"));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return context.getPackageName();
	}
}
