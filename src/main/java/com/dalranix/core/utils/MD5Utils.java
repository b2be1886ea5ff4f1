/*
 * Hashes the UTF-8 bytes of src with MD5 and returns null if the algorithm or the charset is
 * unavailable.
 */
package com.dalranix.core.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，返回32位小写十六进制字符串
 */
public class MD5Utils {

	public static String MD5(String src) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] b = md.digest(src.getBytes("UTF-8"));
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				// Each byte gives two hex digits, high nibble first. Masking with 0xf drops sign
				// extension, so byte -1 (0xff) becomes "ff".
				buf.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
				buf.append(Character.forDigit(b[i] & 0xf, 16));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
