package com.dalranix.core.third.qq.weibo;

import android.content.Context;

/**
 * 腾讯微博登录信息
 */
public final class LoginDialogUtils {
	private static final String PREFERENCES = "qq_weibo_preferences";

	/**
	 * 清除保存的微博授权(退出登录时)
	 */
	public static void clear(Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
