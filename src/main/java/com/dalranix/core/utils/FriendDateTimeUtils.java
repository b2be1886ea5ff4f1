/*
 * Turns a millisecond timestamp into a Chinese relative-time label by comparing it with the
 * current clock, falling back to a year-month-day date at 60 days or more; non-positive input gets
 * a fixed label.
 */
package com.dalranix.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FriendDateTimeUtils {

	/**
	 * ***************************************************************<br>
	 * 格式化显示为相对的时间<br>
	 * 1.刚刚(时间差小于1分钟) <br>
	 * 2.X分钟前（大于1分钟，小于半小时）<br>
	 * 3.半小时前 （大于等于半小时，小于一个小时）<br>
	 * 4.X小时前（大于等于1小时，小于半天）<br>
	 * 5.半天前（大于等于半天，小于1天）<br>
	 * 6.X天前（大于等于1天，小于15天）<br>
	 * 7.半个月前（大于等于15天，小于30天）<br>
	 * 8.1个月前（大于等于30天，小于60）<br>
	 * 9.日期显示（大于等于60天）<br>
	 * ***************************************************************
	 * 
	 * @param data
	 */
	public static String format(long data) {
		String result = "";
		if (0 >= data) {// 时间无效
			result = "很久很久前";
		} else {// 时间有效
			long ct = System.currentTimeMillis();
			// A future timestamp makes the difference negative and falls into the first branch.
			long cha = ct - data;
			if (cha < 1000 * 60) {// 时间差小于1分钟
				result = "刚刚";
			} else if (cha >= 1000 * 60 && cha < 1000 * 60 * 30) {// 大于1分钟，小于半小时
				result = (int) (cha / (1000 * 60)) + "分钟前";
			} else if (cha >= 1000 * 60 * 30 && cha < 1000 * 60 * 60) {// 大于等于半小时，小于一个小时
				result = "半个小时前";
			} else if (cha >= 1000 * 60 * 60 && cha < 1000 * 60 * 60 * 6) {// 大于等于1小时，小于半天
				result = (int) (cha / (1000 * 60 * 60)) + "个小时前";
			} else if (cha >= 1000 * 60 * 60 * 6 && cha < 1000 * 60 * 60 * 24) {// 大于等于半天，小于一天
				result = "半天前";
			} else if (cha >= 1000 * 60 * 60 * 24
					&& cha < 1000 * 60 * 60 * 24 * 15) {// 大于等于一天，小于15天
				result = (int) (cha / (1000 * 60 * 60 * 24)) + "天前";
			} else if (cha >= 1000 * 60 * 60 * 24 * 15
					&& cha < 1000L * 60 * 60 * 24 * 30) {// 大于等于半个月，小于一个月
				result = "半个月前";
			} else if ((cha >= 1000L * 60 * 60 * 24 * 30)
					&& cha < 1000L * 60 * 60 * 24 * 60) {// 大于等于一个月，小于两个月
				result = "1个月前";
			} else {// 日期显示
				result = sdf.format(new Date(data));
			}
		}
		return result;
	}
	/**
	 * 默认日期显示格式化类
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");

}
