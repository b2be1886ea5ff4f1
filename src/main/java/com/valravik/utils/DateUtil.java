/*
 * Formats durations and timestamps for display. Message timestamps show a localized "now" within
 * one minute and otherwise use the platform DateUtils formatters.
 */
package com.valravik.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.valravik.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static final int SECOND_OF_MINUTE = 60;
	/**
	 * 
	 * format2Time(格式化成时间:分钟:秒格式)
	 * 
	 * @param time
	 *            单位为毫秒
	 * @return
	 */
	public static String formatToTime(final int time) {
		StringBuffer sb = new StringBuffer();
		// Adding one second rounds partial seconds up: 61500 ms gives 62 and "1:02", 0 ms gives
		// "0:01", and exactly 60000 ms gives "1:01".
		int trueTime = (time / 1000) + 1;
		sb.append(trueTime / SECOND_OF_MINUTE).append(":");
		int s = trueTime % SECOND_OF_MINUTE;
		// Seconds are padded to two digits; minutes are not.
		if (s < 10) {
			sb.append(0);
		}
		sb.append(s);
		return sb.toString();
	}

	public static String format(String format, Long date) {
		String result = "";
		try {
			// A blank format returns "". A null date fails while unboxing, and the catch also
			// returns "".
			if (!StringUtil.isEmpty(format, true)) {
				Date d = new Date(date);
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				result = sdf.format(d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 取得消息时间戳
	 * 
	 * @param context
	 * @param millis
	 * @return CharSequence
	 */
	public static CharSequence getMessageTimeStamp(Context context, long millis) {
		// 判断是否是一分钟以内的
		long current = System.currentTimeMillis();
		// Future times give a negative difference and also show "now".
		if ((current - millis) < Constants.ONE_MINUTE) {
			return context.getString(R.string.now);
		} else if (DateUtils.isToday(millis)) {
			// Today shows only the time. Older times get an abbreviated relative date-time, at
			// minute resolution, up to a week back.
			return DateUtils.formatSameDayTime(millis, current,
					DateFormat.FULL, DateFormat.MEDIUM);
		} else {
			return DateUtils
					.getRelativeDateTimeString(context, millis,
							DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE);
		}
	}
	
	/**
	 * 取得最近联系人中时间戳
	 * 
	 * @param context
	 * @param millis
	 * @return CharSequence
	 */
	public static CharSequence getMessageRelativeTimeStamp(Context context, long millis) {
		long current = System.currentTimeMillis();
		// 判断是否是一分钟以内的
		if ((current - millis) < Constants.ONE_MINUTE) {
			return context.getString(R.string.now);
		} else {
			// Shows the time when millis falls on the current day, otherwise the date.
			return DateUtils.formatSameDayTime(millis,current, DateFormat.MEDIUM, DateFormat.MEDIUM);
		}
	}

}
