// Stand-in for the app-exchange ad SDK's string helper (com.es.common.StringUtils).
package com.es.common;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
