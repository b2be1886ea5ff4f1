/*
 * Gives access to one app-private SharedPreferences file under a fixed name, so all callers share
 * the same store.
 */
package com.dalranix.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
	private static final String NAME = "com_dalranix_core_minjiekaifa.properties"; 
	public static SharedPreferences getMinJieKaiFaPreferences(Context context){
		return context.getSharedPreferences(NAME , Context.MODE_PRIVATE);
	}
}
