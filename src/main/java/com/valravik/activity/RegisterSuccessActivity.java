/*
 * Shows the current session's display name, login and password in text fields and lets the user
 * edit them before confirming. On confirm it validates the three values and shows a spinner, then
 * sends them to the server on an AsyncTask background thread. On success it copies the values into
 * the session account and its profile, persists both through the DAO, saves the session, and opens
 * mobile certification with a "register" flag. On failure it shows a toast with the server's error
 * text for the returned code, or a generic save-failed message when there is no result.
 */
package com.valravik.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.factory.AppDao;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccessImpl;
import com.valravik.net.NetResult;
import com.valravik.ui.TopBarView;
import com.valravik.utils.StringUtil;

public class RegisterSuccessActivity extends TnActivity {
	TextView netNameText;
	TextView accountText;
	TextView passwordText;
	Button reg_success_button;
	/**
	 * The session object read once in onCreate; onPostExecute writes the accepted values back into
	 * this same instance.
	 */
	Account session;
	ProgressDialog progressDialog;
	/**
	 * Values sent by the background task. They start as the session's values and are replaced by
	 * the field contents on every click.
	 */
	private String newEmail;
	private String newNetName;
	private String newPassword;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.register_success);
		// No listener is passed, and only the last visibility slot is VISIBLE.
		TopBarView.addTopBarLogic(this, null , new int[] {View.GONE, View.GONE, View.GONE, View.VISIBLE });
		TopBarView.setCenterText(this, getString(R.string.register_success));
		netNameText = (TextView)findViewById(R.id.reg_success_your_nickname);
		accountText = (TextView)findViewById(R.id.reg_success_your_account);
		passwordText = (TextView)findViewById(R.id.reg_success_your_password);
		reg_success_button = (Button)findViewById(R.id.reg_success_button);
		session = AppFactory.getSession();
		newEmail = session.getLogin();
		newNetName = session.getDisplayName();
		newPassword = session.getPassword();
		
		netNameText.setText(session.getDisplayName());
		accountText.setText(session.getLogin());
		passwordText.setText(session.getPassword());
		reg_success_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads what the user typed, not the session values, so edits made on this screen
				// are what gets validated and sent.
				newEmail = accountText.getText().toString();
				newNetName = netNameText.getText().toString();
				newPassword = passwordText.getText().toString();
				// Display name must be 2 to 10 characters inclusive: "A" is rejected, "Alice"
				// passes.
				if (newNetName.length() < 2 || newNetName.length() > 10) {
					Toast.makeText(RegisterSuccessActivity.this, R.string.input_your_net_name_tips,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!StringUtil.isEmail(newEmail)) {
					Toast.makeText(RegisterSuccessActivity.this,
							R.string.input_your_email_tips,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Password is accepted only with length 6 to 20: 5 characters fails the first test
				// and 21 fails the second.
				if (newPassword.length() <= 5  || newPassword.length() >= 21) {
					Toast.makeText(RegisterSuccessActivity.this,
							R.string.input_your_password_tips,
							Toast.LENGTH_SHORT).show();
					return;
				}
				new AsyncTask<Void, Void, NetResult<Boolean>>(){
					@Override
					protected void onPreExecute() {
						// Not cancelable, so the user cannot dismiss it while the request is in
						// flight; onPostExecute closes it.
						progressDialog = new ProgressDialog(RegisterSuccessActivity.this);
						progressDialog.setCancelable(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(getString(R.string.datasending));
						progressDialog.show();
					}
					@Override
					protected NetResult<Boolean> doInBackground(Void... params) {
						Account account = AppFactory.getSession();
						// Runs off the UI thread. It re-reads the session from the factory and
						// sends the validated field values.
						return NetAccessImpl.accountUpdate(account, newEmail, newNetName, newPassword);
					}
					@Override
					protected void onPostExecute(NetResult<Boolean> result) {
						// The dialog is closed before the result is handled, and the field is
						// cleared so the next click builds a new dialog.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.cancel();
						}
						progressDialog = null;
						if (result != null && result.isSuccess()) {
							// The local session changes only after the server reports success, so
							// a failed request leaves the stored account untouched.
							session.setLogin(newEmail);
							session.getProfile().setNetname(newNetName);
							session.setPassword(newPassword);
							AppDao dao = AppFactory.getAppDao();
							// The profile and the account are written through the DAO before the
							// session itself is saved.
							dao.update(session.getProfile());
							dao.update(session);
							AppFactory.saveSession(session);
							Intent intent = new Intent();
							intent.setClass(RegisterSuccessActivity.this, MobileCertificationActivity.class);
							intent.putExtra("register", true);
							startActivity(intent);
							return;
						}
						// A non-null failed result has a code that is turned into a message; a
						// null result falls back to the generic save-failed text.
						if (result != null) {
							Toast.makeText(getApplicationContext(), NetResult.getErrString(RegisterSuccessActivity.this, result.getCode()),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.save_failed,
									Toast.LENGTH_LONG).show();
						}
					}
				}.execute();
			}
		});
	}
}
