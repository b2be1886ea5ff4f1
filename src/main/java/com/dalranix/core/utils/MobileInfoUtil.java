/*
 * Returns the device's Settings.Secure ANDROID_ID, or null when no context is given.
 */
package com.dalranix.core.utils;

import android.content.Context;
import android.provider.Settings;

public class MobileInfoUtil {

	/**
	 * 设备ID（ANDROID_ID）
	 */
	public static String GetDeviceID(Context context) {
		if (context == null) {
			return null;
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
