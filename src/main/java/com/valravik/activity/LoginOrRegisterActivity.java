/*
 * One screen holds four step views, login, gender, account and avatar, and showStep makes exactly
 * one of them visible. Login sends the credentials in an AsyncTask; on success it saves the
 * session and opens MenuActivity. Registration goes from gender to the account form, then to an
 * AsyncTask that registers and sets the nickname, then to the avatar step. Uploading an avatar or
 * skipping leads to RegisterSuccessActivity. The chosen gender is kept in a field between the
 * gender and account steps.
 */
package com.valravik.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Profile;
import com.valravik.factory.AppFactory;
import com.valravik.factory.BadWordDao;
import com.valravik.factory.ContactDao;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.ui.TopBarView;
import com.valravik.utils.StringUtil;
import com.valravik.utils.ValravikUtil;

import java.util.HashMap;

/**
 * 登录(login)、切换帐号，或注册(register)：选性别、填帐号昵称、上传头像，之后确认帐号信息
 */
public class LoginOrRegisterActivity extends TnActivity {
	/**
	 * Request code for the photo activity; onActivityResult acts only on results carrying it.
	 */
	private static final int REQUEST_AVATAR = 1;

	private View loginView;
	private View genderView;
	private View accountView;
	private View avatarView;
	private EditText username;
	private EditText password;
	private EditText rUsername;
	private EditText rPassword;
	private EditText rrPassword;
	private EditText nickname;
	/**
	 * Set by the gender buttons to the text of Contact.GENDER_MAN or GENDER_WOMAN and sent with
	 * register. It is always set before register, because only those buttons open the account
	 * step.
	 */
	private String gender;

	/**
	 * A single listener serves all five buttons and dispatches on the view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.loginButton:
				login();
				break;
			case R.id.manRegisterButton:
				gender = String.valueOf(Contact.GENDER_MAN);
				showStep(accountView, R.string.new_user_register);
				break;
			case R.id.womanRegisterButton:
				gender = String.valueOf(Contact.GENDER_WOMAN);
				showStep(accountView, R.string.new_user_register);
				break;
			case R.id.registerButton:
				register();
				break;
			case R.id.upload_button:
				Intent intent = ValravikUtil.getTakePhotoIntent(LoginOrRegisterActivity.this);
				intent.putExtra("pick", true);
				intent.putExtra("upload_avatar", true);
				// The photo activity is asked to pick and upload an avatar; its result comes back
				// in onActivityResult under REQUEST_AVATAR.
				startActivityForResult(intent, REQUEST_AVATAR);
				break;
			}
		}
	};

	/**
	 * The left button closes the screen. The right one, labelled skip, goes straight to
	 * RegisterSuccessActivity without an avatar.
	 */
	private TopBarView.TopBarButtonListener topBarButtonListener = new TopBarView.TopBarButtonListener() {
		public void onTopBarLeftButtonClicked() {
			finish();
		}

		public void onTopBarRightButtonClicked() {
			toRegisterSuccess();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_or_register);
		loginView = findViewById(R.id.login_view);
		genderView = findViewById(R.id.register_gender);
		accountView = findViewById(R.id.register_account);
		avatarView = findViewById(R.id.register_upload_avatar);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		rUsername = (EditText) findViewById(R.id.r_username);
		rPassword = (EditText) findViewById(R.id.r_password);
		rrPassword = (EditText) findViewById(R.id.r_r_password);
		nickname = (EditText) findViewById(R.id.nickname);
		findViewById(R.id.loginButton).setOnClickListener(onClickListener);
		findViewById(R.id.manRegisterButton).setOnClickListener(onClickListener);
		findViewById(R.id.womanRegisterButton).setOnClickListener(onClickListener);
		findViewById(R.id.registerButton).setOnClickListener(onClickListener);
		findViewById(R.id.upload_button).setOnClickListener(onClickListener);
		// Passes the initial visibilities to TopBarView; showStep later switches the return and
		// search buttons for each step.
		TopBarView.addTopBarLogic(this, topBarButtonListener, new int[] { View.VISIBLE, View.INVISIBLE, View.GONE,
				View.VISIBLE });
		TopBarView.setRightText(this, getString(R.string.skip));
		// Extra "register" set to true starts at the gender step; otherwise the login step is
		// prefilled from the stored session.
		if (getIntent().getBooleanExtra("register", false)) {
			showStep(genderView, R.string.new_user_register);
		} else {
			// 记住的帐号；密码被改过(to_remind_password=false)时不填旧密码
			Account session = AppFactory.getSession();
			username.setText(session.getLogin());
			if (getIntent().getBooleanExtra("to_remind_password", true)) {
				password.setText(session.getPassword());
			}
			showStep(loginView, R.string.login);
		}
	}

	/**
	 * Hides every step and then shows the given one, so step must be one of the four step views.
	 */
	private void showStep(View step, int title) {
		loginView.setVisibility(View.GONE);
		genderView.setVisibility(View.GONE);
		accountView.setVisibility(View.GONE);
		avatarView.setVisibility(View.GONE);
		step.setVisibility(View.VISIBLE);
		TopBarView.setCenterText(this, getString(title));
		// 注册成功后只能上传头像或跳过
		boolean avatar = step == avatarView;
		// On the avatar step the return button is hidden and the right skip button shown; every
		// other step is the reverse.
		findViewById(R.id.top_bar_button_return).setVisibility(avatar ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.top_bar_button_search).setVisibility(avatar ? View.VISIBLE : View.INVISIBLE);
	}

	private void login() {
		final String login = username.getText().toString().trim();
		final String pwd = password.getText().toString();
		// Only the login is trimmed, so the password is sent as typed, spaces included. When both
		// fields are empty, the account hint wins.
		if (login.length() == 0 || pwd.length() == 0) {
			Toast.makeText(this, login.length() == 0 ? R.string.login_account_hit : R.string.login_password_hit,
					Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncTask<Void, Void, NetResult<Account>>() {
			@Override
			protected void onPreExecute() {
				showProgressDialog(getString(R.string.login_loading));
			}

			@Override
			protected NetResult<Account> doInBackground(Void... params) {
				// Runs off the UI thread; onPostExecute then runs back on the UI thread to close
				// the dialog and act on the result.
				return NetAccess.login(login, pwd);
			}

			@Override
			protected void onPostExecute(NetResult<Account> result) {
				closeProgressDialog();
				if (result.isSuccess()) {
					// The previous account is cleared and the new one saved before MenuActivity
					// starts with "register" set to false.
					saveSession(result.getResult());
					ValravikUtil.beforeInMenu(LoginOrRegisterActivity.this);
					Intent intent = new Intent(LoginOrRegisterActivity.this, MenuActivity.class);
					intent.putExtra("register", false);
					startActivity(intent);
					finish();
				} else {
					// On failure the screen stays open, and NetResult.getErrString turns the code
					// into a message.
					Toast.makeText(getApplicationContext(),
							NetResult.getErrString(LoginOrRegisterActivity.this, result.getCode()), Toast.LENGTH_LONG)
							.show();
				}
			}
		}.execute();
	}

	private void register() {
		final String login = rUsername.getText().toString().trim();
		final String pwd = rPassword.getText().toString();
		final String netname = nickname.getText().toString().trim();
		// The checks run in order and only the first failure is shown: empty field, login not an
		// email, password length outside 6 to 20, confirmation mismatch, nickname length outside 2
		// to 10, then a sensitive word in the nickname. For example, a valid email with password
		// "abcde" gets the password-length tip.
		int tip = 0;
		if (login.length() == 0 || pwd.length() == 0 || netname.length() == 0) {
			tip = R.string.reg_filed_null;
		} else if (!StringUtil.isEmail(login)) {
			tip = R.string.input_your_email_tips;
		} else if (pwd.length() < 6 || pwd.length() > 20) {
			tip = R.string.input_your_password_tips;
		} else if (!pwd.equals(rrPassword.getText().toString())) {
			tip = R.string.input_your_password_again_tips;
		} else if (netname.length() < 2 || netname.length() > 10) {
			tip = R.string.input_your_net_name_tips;
		} else if (BadWordDao.hasSensitiveWord(netname)) {
			tip = R.string.badword_netname;
		}
		if (tip != 0) {
			Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncTask<Void, Void, NetResult<Account>>() {
			@Override
			protected void onPreExecute() {
				showProgressDialog(getString(R.string.register_loading));
			}

			@Override
			protected NetResult<Account> doInBackground(Void... params) {
				// Registration and the nickname update are two requests, both made on this
				// background thread.
				NetResult<Account> result = NetAccess.register(login, pwd, gender);
				if (result.isSuccess()) {
					Account account = result.getResult();
					// A new account may come back without a profile; one is created so the
					// nickname can be stored on it.
					if (account.getProfile() == null) {
						account.setProfile(new Profile());
					}
					HashMap<String, String> items = new HashMap<String, String>();
					items.put("netname", netname);
					// If the nickname update fails, registration still counts as a success and the
					// profile's netname is left unset.
					if (NetAccess.editProfileMore(account, items).isSuccess()) {
						account.getProfile().setNetname(netname);
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(NetResult<Account> result) {
				closeProgressDialog();
				if (result.isSuccess()) {
					// After registering, the session is saved and the avatar step shown, where
					// only upload or skip are offered.
					saveSession(result.getResult());
					showStep(avatarView, R.string.upload_avatar);
				} else {
					Toast.makeText(getApplicationContext(),
							NetResult.getErrString(LoginOrRegisterActivity.this, result.getCode()), Toast.LENGTH_LONG)
							.show();
				}
			}
		}.execute();
	}

	/**
	 * 换成新帐号：清除上一个帐号的信息再保存
	 */
	private void saveSession(Account account) {
		// Both login and registration success go through here, so both clear the previous
		// account's data before saving the new one.
		ExitActivity.executeClearLoginOut(this);
		AppFactory.saveSession(account);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes, and cancelled results, are ignored.
		if (REQUEST_AVATAR == requestCode && RESULT_OK == resultCode) {
			String url = data.getStringExtra("avatar_url");
			// A missing or blank avatar_url counts as a failed upload, and the user stays on the
			// avatar step.
			if (url != null && url.trim().length() > 0) {
				Account account = AppFactory.getSession();
				// Sets the new URL and a head state of -1 on the session's profile. It then
				// updates the stored contact and saves the session before moving on.
				account.getProfile().setHeadurl(url);
				account.getProfile().setHeadState(-1);
				ContactDao.get().update(account.getProfile());
				AppFactory.saveSession(account);
				toRegisterSuccess();
			} else {
				Toast.makeText(this, R.string.upload_avatar_failure, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void toRegisterSuccess() {
		// Both skip and a successful upload end here; finish removes this screen, so back does not
		// return to the registration steps.
		startActivity(new Intent(this, RegisterSuccessActivity.class));
		finish();
	}
}
