/*
 * Runs the two-step phone verification: the user enters a number, the server sends a code to it,
 * then the user enters the six-character code for the server to check. The send flag selects the
 * step, so the send button and the top bar's right button either request a code or submit one.
 * Progress, the pending number and the verified status are stored per user through ValravikUtil,
 * which lets onCreate resume at the code step. The register extra switches the screen into sign-up
 * mode: a skip button appears and leaving opens MenuActivity instead of finishing.
 */
package com.valravik.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.factory.AccountDao;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccessImpl;
import com.valravik.net.NetResult;
import com.valravik.ui.TopBarView;
import com.valravik.utils.ValravikUtil;

/**
 * 手机认证
 * 
 */
public class MobileCertificationActivity extends TnActivity {
	EditText telephone;
	EditText vCode;
	Button sendButton;
	Button skipButton;
	Button reSendButton;
	Button wrongMobileButton;
	ProgressDialog progressDialog;
	/**
	 * False while a number is being entered, true once a code has been sent and the code field is
	 * showing; set by a successful send or a resumed session, cleared by the wrong-number button.
	 */
	boolean send = false;
	/**
	 * Taken from the intent's register extra; decides the top bar layout, the skip button's
	 * visibility and where gotoMenuActivity goes.
	 */
	boolean register = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.mobile_certification);
		
		register = getIntent().getBooleanExtra("register", false);
		if (!register) {
			// The two layouts differ only in the first visibility flag, VISIBLE outside sign-up
			// and INVISIBLE during it.
			TopBarView.addTopBarLogic(this,topBarButtonListener, new int[]{View.VISIBLE, View.INVISIBLE, View.GONE, View.VISIBLE});
		} else {
			TopBarView.addTopBarLogic(this,topBarButtonListener, new int[]{View.INVISIBLE, View.INVISIBLE, View.GONE, View.VISIBLE});
		}
		TopBarView.setCenterText(this, getString(R.string.mobile_certification));
		TopBarView.setRightText(this, getString(R.string.sure));
		TopBarView.setLeftText(this, getString(R.string.back));
		telephone = (EditText) findViewById(R.id.mobile);
		vCode = (EditText) findViewById(R.id.v_code);
		sendButton = (Button) findViewById(R.id.send_mobile_button);
		sendButton.setOnClickListener(sendButtonClickListener);
		reSendButton = (Button) findViewById(R.id.re_send_mobile_button);
		reSendButton.setOnClickListener(reSendButtonClickListener);
		wrongMobileButton = (Button) findViewById(R.id.wrong_mobile);
		wrongMobileButton.setOnClickListener(wrongMobileButtonClickListener);
		skipButton = (Button) findViewById(R.id.skip_mobile_button);
		skipButton.setOnClickListener(skipButtonClickListener);
		Account account = AppFactory.getSession();
		if (!register) {
			skipButton.setVisibility(View.GONE);
		} else {
			skipButton.setVisibility(View.VISIBLE);
		}
		// A stored number without verified status means a code was already sent in an earlier
		// visit, so the screen jumps straight to the code step.
		if (ValravikUtil.getCertificationMobile(account.getUsrId()) != null && !ValravikUtil.getCertificationMobileStatus(account.getUsrId())) {
			telephone.setText(ValravikUtil.getCertificationMobile(account.getUsrId()));
			this.send = true;
			doAcceptVCode();
		}
	}

	/**
	 * 发送按钮单击事件监听器
	 */
	private View.OnClickListener sendButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String mobile = telephone.getText().toString().trim();
			// On the first send, check is false, so the send button bypasses the rate limit that
			// resend and the top bar's right button apply.
			if (!send) {
				sendVCodeToMobile(mobile, false);
			} else {
				String vcode = vCode.getText().toString().trim();
				checkVCode(vcode);
			}
		}
	};
	
	/**
	 * 再次发送按钮单击事件监听器
	 */
	private View.OnClickListener reSendButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String mobile = telephone.getText().toString().trim();
			sendVCodeToMobile(mobile, true);
		}
	};
	
	/**
	 * 手机号错误按钮单击事件监听器
	 */
	private View.OnClickListener wrongMobileButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer usrId = AppFactory.getSession().getUsrId();
			// Clearing both stored values stops onCreate from resuming the code step for this user
			// next time.
			ValravikUtil.markCertificationMobile(usrId, null);
			ValravikUtil.markCertificationMobileStatus(usrId, false);
			reSendButton.setVisibility(View.GONE);
			wrongMobileButton.setVisibility(View.GONE);
			vCode.setText("");
			vCode.setVisibility(View.GONE);
			telephone.setText("");
			telephone.setEnabled(true);
			send = false;
		}
	};
	
	/**
	 * 跳过按钮单击事件监听器
	 */
	private View.OnClickListener skipButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			gotoMenuActivity();
		}
	};
	
	/**
	 * 顶栏按钮单击事件监听器
	 */
	private TopBarView.TopBarButtonListener topBarButtonListener = new TopBarView.TopBarButtonListener() {
		@Override
		public void onTopBarRightButtonClicked() {
			String mobile = telephone.getText().toString().trim();
			if (!send) {
				sendVCodeToMobile(mobile, true);
			} else {
				String vcode = vCode.getText().toString().trim();
				checkVCode(vcode);
			}
		}

		@Override
		public void onTopBarLeftButtonClicked() {
			gotoMenuActivity();
		}
	};
	
	/**
	 * 确认手机号
	 */
	private void sendVCodeToMobile(final String mobile, boolean check) {
		// When check is true and ValravikUtil reports a send is not yet allowed, only a toast is
		// shown and no request is made.
		if (check && !ValravikUtil.isAllowSendCertification()) {
			Toast.makeText(this, R.string.send_mobile_too_fast,
					Toast.LENGTH_SHORT).show();
		} else if (mobile
				.matches("^1\\d{10}$")) {
			new AsyncTask<Void, Void, NetResult<Boolean>>() {
				@Override
				protected void onPreExecute() {
					progressDialog = new ProgressDialog(MobileCertificationActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getString(R.string.datasending));
					progressDialog.show();
				}
				@Override
				protected NetResult<Boolean> doInBackground(Void... params) {
					Account account = AppFactory.getSession();
					return NetAccessImpl.sendMobileCode(account, mobile);
				}

				@Override
				protected void onPostExecute(NetResult<Boolean> result) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					// Nulled after cancelling so onPostExecute and the next task start from a
					// known dialog state.
					progressDialog = null;
					if (result != null && result.isSuccess()) {
						Toast.makeText(getApplicationContext(), R.string.send_v_code_success,
								Toast.LENGTH_LONG).show();
						Account account = AppFactory.getSession();
						// The number and send time are saved only after the server accepts the
						// request; the time feeds the resend rate limit.
						ValravikUtil.markCertificationMobile(account.getUsrId(), mobile);
						ValravikUtil.markLastMobileCertificationTime(System.currentTimeMillis());
						send = true;
						doAcceptVCode();
					} else if (result != null) {
						Toast.makeText(getApplicationContext(), NetResult.getErrString(MobileCertificationActivity.this, result.getCode()),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.save_failed,
								Toast.LENGTH_LONG).show();
					}
				};

			}.execute();
		} else {
			Toast.makeText(this, R.string.input_your_mobile_tips,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private void checkVCode(final String vcode) {
		// Only the length is checked locally, so any six characters are sent to the server, and
		// five or seven characters give a toast instead.
		if (TextUtils.isEmpty(vcode) || vcode.length() != 6) {
			Toast.makeText(this, R.string.input_your_v_code,
					Toast.LENGTH_SHORT).show();
		} else {
			new AsyncTask<Void, Void, NetResult<Boolean>>() {
				@Override
				protected void onPreExecute() {
					progressDialog = new ProgressDialog(MobileCertificationActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getString(R.string.datasending));
					progressDialog.show();
				}
				@Override
				protected NetResult<Boolean> doInBackground(Void... params) {
					Account account = AppFactory.getSession();
					return NetAccessImpl.validateMobile(account, vcode);
				}

				@Override
				protected void onPostExecute(NetResult<Boolean> result) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					progressDialog = null;
					if (result != null && result.isSuccess()) {
						Toast.makeText(getApplicationContext(), R.string.verify_mobile_success,
								Toast.LENGTH_LONG).show();
						Account account = AppFactory.getSession();
						// On success the stored number becomes the profile's mobile and is saved
						// before leaving, so the profile gets the number the code was sent to, not
						// what the field holds now.
						ValravikUtil.markCertificationMobileStatus(account.getUsrId(), true);
						account.getProfile().setMobile(ValravikUtil.getCertificationMobile(account.getUsrId()));
						AccountDao.get().save(account.getProfile());
						gotoMenuActivity();
					} else if (result != null) {
						Toast.makeText(getApplicationContext(), NetResult.getErrString(MobileCertificationActivity.this, result.getCode()),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.save_failed,
								Toast.LENGTH_LONG).show();
					}
				};

			}.execute();
		}
	}
	
	private void gotoMenuActivity() {
		// In sign-up mode MenuActivity is started and this activity is not finished; otherwise the
		// screen just closes.
		if (register) {
			Intent intent = new Intent();
			intent.setClass(this, MenuActivity.class);
			// The register flag is forwarded to MenuActivity only when the intent's review extra
			// is absent or false.
			if (!getIntent().getBooleanExtra("review", false)) {
				intent.putExtra("register", register);
			}
			startActivity(intent);
		} else {
			finish();
		}
	}
	
	private void doAcceptVCode() {
		// Locking the number field keeps the submitted code tied to the number it was sent to; the
		// wrong-number button is how it is unlocked.
		telephone.setEnabled(false);
		vCode.setVisibility(View.VISIBLE);
		vCode.requestFocus();
		reSendButton.setVisibility(View.VISIBLE);
		wrongMobileButton.setVisibility(View.VISIBLE);
	}
}
