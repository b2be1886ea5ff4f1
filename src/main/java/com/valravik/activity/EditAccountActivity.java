/*
 * Lets the user change the account's login email and password and saves the change to the server.
 * Input is validated on the main thread, the update request runs in an AsyncTask, and only a
 * successful reply updates the in-memory session, the database and the saved session. A static
 * timestamp shared by all instances blocks a new save for one minute after the last success.
 */
package com.valravik.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.factory.AppDao;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccessImpl;
import com.valravik.net.NetResult;
import com.valravik.ui.TopBarView;
import com.valravik.utils.StringUtil;

public class EditAccountActivity extends TnActivity {
	
	EditText accountText;
	EditText passwordText;
	
	ProgressDialog progressDialog;
	Account session;
	
	/**
	 * Time in milliseconds of the last successful save; 0 means none, so the first save is never
	 * throttled.
	 */
	private static long lastModifiedTime = 0;
	
	private TopBarView.TopBarButtonListener topBarButtonListener = new TopBarView.TopBarButtonListener() {		
		@Override
		public void onTopBarRightButtonClicked() {
			// Example: a save succeeds at time t; a tap at t + 30 000 ms is rejected, and a tap at
			// t + 60 000 ms passes.
			if(System.currentTimeMillis() - lastModifiedTime < 60*1000) {
				Toast.makeText(EditAccountActivity.this, R.string.modify_too_fast, Toast.LENGTH_LONG).show();
				return;
			}
			final String newEmail = accountText.getText().toString();
			// The display name is sent unchanged; this screen edits only the email and password.
			final String newNetName = session.getDisplayName();
			final String newPassword = passwordText.getText().toString();
			
			if(!StringUtil.isEmail(newEmail)){
				Toast.makeText(EditAccountActivity.this, R.string.input_your_email_tips, Toast.LENGTH_SHORT).show();
			}
			else if(newPassword.length() < 6 || newPassword.length() > 20){
				Toast.makeText(EditAccountActivity.this, R.string.input_your_password_tips, Toast.LENGTH_SHORT).show();
			}
			else{
				new AsyncTask<Void, Void, NetResult<Boolean>>(){
					@Override
					protected NetResult<Boolean> doInBackground(Void... params) {
						Account account = AppFactory.getSession();
						return NetAccessImpl.accountUpdate(account, newEmail, newNetName, newPassword);
					}
					
					@Override
					protected void onPostExecute(NetResult<Boolean> result) {
						if (progressDialog != null && progressDialog.isShowing()) 
							progressDialog.cancel();
						progressDialog = null;
						
						if (result != null && result.isSuccess()){
							MobclickAgent.onEvent(getTnActivity(), "tn_account_setting", "修改账户密码成功");
							
							// The local session is changed only after the server accepts the
							// update. It is then written through the DAO (profile and account) and
							// saved again via AppFactory.
							session.setLogin(newEmail);
							session.getProfile().setNetname(newNetName);
							session.setPassword(newPassword);
							
							AppDao dao = AppFactory.getAppDao();
							dao.update(session.getProfile());
							dao.update(session);
							
							AppFactory.saveSession(session);
							Toast.makeText(getApplicationContext(), R.string.save_success, Toast.LENGTH_LONG).show();
							// Set only on success, so a failed attempt doesn't start the
							// one-minute wait.
							lastModifiedTime = System.currentTimeMillis();
						}
						else if(result!=null)
							Toast.makeText(getApplicationContext(), NetResult.getErrString(EditAccountActivity.this, result.getCode()), Toast.LENGTH_LONG).show();
						else
							Toast.makeText(getApplicationContext(), R.string.save_failed, Toast.LENGTH_LONG).show();
					}
					
					@Override
					protected void onPreExecute() {
						progressDialog = new ProgressDialog(EditAccountActivity.this);
						progressDialog.setCancelable(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(getString(R.string.datasending));
						progressDialog.show();
					}
				}.execute();
				
			}
			
		}
		@Override
		public void onTopBarLeftButtonClicked() {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_account);
        
		TopBarView.addTopBarLogic(this, topBarButtonListener, new int[]{View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE});
		TopBarView.setRightText(this, getString(R.string.save));
		TopBarView.setLeftText(this, getString(R.string.cancel));
		TopBarView.setCenterText(this, getString(R.string.modify_account));

		// Fields are prefilled with the current login and password, so saving without edits
		// resubmits the same values.
		session = AppFactory.getSession();
		accountText = (EditText)findViewById(R.id.txt_account);
		accountText.setText(session.getLogin());
		
		passwordText = (EditText)findViewById(R.id.txt_password);
		passwordText.setText(session.getPassword());
	}
	
}
