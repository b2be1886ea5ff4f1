/*
 * Thin wrapper delegating decoding, with the same flags, to android.util.Base64.
 */
package com.valravik.utils;

/**
 * Base64解码，同android.util.Base64
 */
public class Base64 {

	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
