/*
 * Entry screen for visitors, with three buttons that share one click listener. The old-user and
 * new-user buttons both open LoginOrRegisterActivity and close this screen; they differ only in a
 * boolean extra keyed "login" or "register". The Tencent Weibo button shows the authorization
 * dialog and passes the OAuth it returns, with this activity, to LoginOrRegisterQQWeiboUtil.
 */
package com.valravik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalranix.core.third.qq.weibo.LoginDialogUtils;
import com.tencent.weibo.beans.OAuth;
import com.valravik.R;

/**
 * 游客入口：老用户登录、新用户注册或腾讯微博登录
 */
public class NewLoginActivity extends TnActivity {

	/**
	 * One listener serves all three buttons and dispatches on the view id, so a new button needs
	 * both a case here and a setOnClickListener call in onCreate.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mainOldUserLoginButton:
				toLoginOrRegister("login");
				break;
			case R.id.mainNewUserRegisterButton:
				toLoginOrRegister("register");
				break;
			case R.id.qq_weibo_login_button:
				LoginDialogUtils.show(getExActivity(), new LoginDialogUtils.OnAuthListener() {
					public void onAuth(OAuth oauth) {
						LoginOrRegisterQQWeiboUtil.OnQQWeiboAuth(NewLoginActivity.this, oauth);
					}
				});
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_login);
		findViewById(R.id.mainOldUserLoginButton).setOnClickListener(onClickListener);
		findViewById(R.id.mainNewUserRegisterButton).setOnClickListener(onClickListener);
		findViewById(R.id.qq_weibo_login_button).setOnClickListener(onClickListener);
	}

	/**
	 * The extra's name, not its value, tells the next screen which mode to open in. finish() takes
	 * this screen off the back stack, so Back from the next screen does not return here.
	 */
	private void toLoginOrRegister(String extra) {
		Intent intent = new Intent(this, LoginOrRegisterActivity.class);
		intent.putExtra(extra, true);
		startActivity(intent);
		finish();
	}
}
