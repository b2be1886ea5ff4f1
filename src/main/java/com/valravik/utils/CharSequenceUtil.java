package com.valravik.utils;

/**
 * 类CharSequenceUtil
 */
public class CharSequenceUtil {
	
	/**
	 * 判断数据是否包含匹配项
	 * @param all 所有数据
	 * @param item 匹配项
	 * @return
	 */
	public static boolean contains(CharSequence[] all ,CharSequence item){
		// Compares with equals, so all items must be non-null, and a String will not match a
		// different CharSequence type holding the same text.
		for (int i = 0; i < all.length; i++) {
			CharSequence temp = all[i];
			if(temp.equals(item)){
				return true;
			}
		}
		return false;
	}

}
