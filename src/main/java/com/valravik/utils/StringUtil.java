/*
 * Static string checks and cleanup: regex validators for emails, digits and phone numbers, phone
 * normalization, delimited extraction and message text filtering.
 */
package com.valravik.utils;

import java.util.regex.Pattern;

public class StringUtil {

	private static final Pattern MARK_PATTERN = Pattern.compile("<!---.*?--->");
	private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");

	/**
	 * @param trim 为true时只含空白也算空
	 */
	public static boolean isEmpty(String s, boolean trim) {
		return s == null || (trim ? s.trim() : s).length() == 0;
	}

	public static boolean isEmail(String s) {
		return s != null && s.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	public static boolean isPositiveNumber(String s) {
		return s != null && s.matches("^[0-9]+$");
	}

	/**
	 * 可拨打或发短信的号码
	 */
	public static boolean isCallNumber(String s) {
		// Allows an optional '+', then 3 to 20 characters that start and end with a digit and may
		// hold spaces or dashes between, so '12' fails and '1 2-3' passes.
		return s != null && s.matches("^\\+?[0-9][0-9 \\-]{1,18}[0-9]$");
	}

	/**
	 * 中国大陆手机号（11位）
	 */
	public static boolean isMobilePhone(String s) {
		return s != null && s.matches("^1[3-9][0-9]{9}$");
	}

	/**
	 * 去掉分隔符和国家码(+86/0086/86)
	 */
	public static String formatPhoneNumber(String s) {
		if (s == null) {
			return null;
		}
		String number = s.replaceAll("[\\s\\-()]", "");
		if (number.startsWith("+86")) {
			number = number.substring(3);
		} else if (number.startsWith("0086")) {
			number = number.substring(4);
		} else if (number.startsWith("86") && number.length() == 13) {
			number = number.substring(2);
		}
		return number;
	}

	/**
	 * 取begin与其后第一个end之间的文字；没有begin时为null，没有end时取到末尾
	 */
	public static String substring(String src, String begin, String end) {
		if (src == null) {
			return null;
		}
		int start = src.indexOf(begin);
		if (start < 0) {
			return null;
		}
		start += begin.length();
		int stop = src.indexOf(end, start);
		// For src 'a[b]c' with '[' and ']' this gives 'b'; the end search starts after begin, so
		// an end before it is ignored.
		return stop < 0 ? src.substring(start) : src.substring(start, stop);
	}

	/**
	 * 去掉消息类型标记、HTML标签和表情代码
	 */
	public static String filter(String s) {
		if (s == null) {
			return null;
		}
		// Marks go first because TAG_PATTERN would cut a mark at its first '>' and leave the rest
		// of it in the text.
		String text = MARK_PATTERN.matcher(s).replaceAll("");
		text = TAG_PATTERN.matcher(text).replaceAll("");
		text = FaceUtil.facePattern.matcher(text).replaceAll("");
		return text.trim();
	}
}
