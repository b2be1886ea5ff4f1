/*
 * Shows a dialog for entering a weibo account name and hands the result of OAuth.signIn to a
 * callback; clear empties the preference file named by PREFERENCES. The dialog's layout, view ids
 * and strings are looked up by name through ExActivity. The host app must therefore supply
 * resources named weibo_login, uname, weibo_login_button and weibo_login_account_hit.
 */
package com.dalranix.core.third.qq.weibo;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.tencent.weibo.beans.OAuth;
import com.valravik.activity.ExActivity;

/**
 * 腾讯微博登录信息
 */
public final class LoginDialogUtils {
	private static final String PREFERENCES = "qq_weibo_preferences";

	/**
	 * 微博授权完成
	 */
	public interface OnAuthListener {
		void onAuth(OAuth oauth);
	}

	/**
	 * 显示微博登录对话框(布局weibo_login)，授权成功后回调
	 */
	public static void show(final ExActivity activity, final OnAuthListener listener) {
		View view = View.inflate(activity, activity.getRLayoutID("weibo_login"), null);
		final EditText account = (EditText) view.findViewById(activity.getRID("uname"));
		final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(activity.getRString("weibo_login"))
				.setView(view).create();
		view.findViewById(activity.getRID("weibo_login_button")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = account.getText().toString().trim();
				// A name that is empty after trimming shows a hint toast and keeps the dialog
				// open.
				if (name.length() == 0) {
					activity.showToast(activity.getRString("weibo_login_account_hit"));
					return;
				}
				// The dialog is dismissed first, then signIn and the listener run on the UI thread
				// inside this click handler.
				dialog.dismiss();
				listener.onAuth(OAuth.signIn(name));
			}
		});
		dialog.show();
	}

	/**
	 * 清除保存的微博授权(退出登录时)
	 */
	public static void clear(Context context) {
		// commit writes the cleared preferences synchronously before returning.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
