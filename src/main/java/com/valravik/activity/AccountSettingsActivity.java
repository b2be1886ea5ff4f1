/*
 * Account settings screen that turns taps on its rows into account actions. onCreate inflates the
 * layout and sets up the top bar, whose left button closes the screen. It then attaches one click
 * listener to the item rows, which passes the tapped view to onItemClick, and hides rows the
 * current login state rules out. onItemClick picks the action by view id, logs an analytics event
 * for most actions, and then prompts the user, opens a browser or starts another activity.
 */
package com.valravik.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.factory.AppFactory;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;
import com.valravik.ui.TopBarView;

public class AccountSettingsActivity extends TnActivity {
	
	/**
	 * Only the left button acts, closing this screen; the right button handler does nothing.
	 */
	private TopBarView.TopBarButtonListener topBarListener = new TopBarView.TopBarButtonListener() {
		
		@Override
		public void onTopBarRightButtonClicked() {
		}
		
		@Override
		public void onTopBarLeftButtonClicked() {
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountsetting);
		TopBarView.addTopBarLogic(this,topBarListener, new int[]{View.VISIBLE, View.INVISIBLE, View.GONE, View.VISIBLE});
		TopBarView.setCenterText(this,getString(R.string.account_settings));
		
		// Must run after setContentView, because it looks up the row container by id.
		setOnItemPressedBackground(this);
		
		// Rows are hidden with GONE rather than INVISIBLE, so the rows below close the gap.
		if(Config.AUTH_CERT){
			findViewById(R.id.account_relogin).setVisibility(View.GONE);
		}
		if(AppFactory.getWeiboLoginStatus()){
			findViewById(R.id.modify_account).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only direct RelativeLayout children of the container get the shared listener; other child
	 * views and nested rows stay unclickable.
	 */
	private static void setOnItemPressedBackground(final AccountSettingsActivity activity) {

		View.OnClickListener onItemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onItemClick(v);
			}
		};
		
    	LinearLayout container = (LinearLayout) activity.findViewById(R.id.setting_items_container);
    	int count = container.getChildCount();
    	for(int i=0;i<count;i++){
    		View view = container.getChildAt(i);
    		if(view instanceof RelativeLayout){
    			view.setOnClickListener(onItemClickListener);
    		}
    	}
    }

	private void onItemClick(View view) {
		Intent intent = new Intent();
		// Declared final so the dialog's positive-button callback can read what the user typed.
		final EditText editText;
		switch (view.getId()) {
		case R.id.modify_account:
			editText = new EditText(this);
			editText.setSingleLine(true);
			// Asks for the login password before allowing account edits; cancelling just closes
			// the dialog.
			new AlertDialog.Builder(this).setTitle(R.string.verify_account).setMessage(R.string.login_password_hit).setView(editText).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Account session = AppFactory.getSession();
					MobclickAgent.onEvent(getTnActivity(), "tn_account_setting", "修改账户密码");
					// Compares the typed text exactly with the stored session password; a match
					// opens EditAccountActivity, anything else shows a toast and stays here.
					if(session.getPassword().equals(editText.getText().toString())){
						Intent intent = new Intent();
						intent.setClass(AccountSettingsActivity.this, EditAccountActivity.class);
						startActivity(intent);
					}else{
						Toast.makeText(AccountSettingsActivity.this, getString(R.string.password_cannot_match), Toast.LENGTH_LONG).show();
					}
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).create().show();
			break;
		case R.id.login_valravik_net:
			MobclickAgent.onEvent(getTnActivity(), "tn_account_setting", "登陆淘男网");
			Account account = AppFactory.getSession().copy();
			// Login and password are passed through Uri.encode so reserved characters cannot split
			// the query, for example "a&b" becomes "a%26b".
			String loginUrl = "https://www.site.example/index.php?handler=login&page_key=PAGE_KEY&page=login&action=do_login&route_to=&base64_encode=&domain=site.example&username="+Uri.encode(account.getLogin())+"&password="+Uri.encode(account.getPassword())+"&check_submit=%E7%99%BB%E5%BD%95%E6%B7%98%E7%94%B7";
			Intent itt = new Intent(Intent.ACTION_VIEW,Uri.parse(loginUrl));  
			startActivity(itt);
			break;
		case R.id.account_relogin:
			MobclickAgent.onEvent(getTnActivity(), "tn_account_setting", "切换账号");
			intent.setClass(this, LoginOrRegisterActivity.class);
			intent.putExtra("login", true);
			startActivity(intent);
			break;
		case R.id.mobile_certification:
			MobclickAgent.onEvent(getTnActivity(), "tn_account_setting", "点击手机号码认证");
			Account session = AppFactory.getSession();
			// An already certified account only gets an alert showing its profile mobile number;
			// otherwise the certification screen opens.
			if (session.isAuthCert()) {
				ActivityGlobal.alert(this, getString(R.string.already_success_mobile_cert, session.getProfile().getMobile()), false, null);
			}else{
				intent.setClass(this, MobileCertificationActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.account_logout:
			// The true argument asks for a confirm-or-cancel alert; cancelling does nothing.
			ActivityGlobal.alert(this, getString(R.string.sure_to_exit), true,
					new ActivityGlobal.AlertCallback() {
						@Override
						public void do_something() {
							MobclickAgent.onEvent(getTnActivity(), "tn_account_setting", "退出当前账号");
							// Stored login data is cleared before ExitActivity starts, so the next
							// screen no longer sees an active session.
							ExitActivity
									.executeClearLoginOut(AccountSettingsActivity.this);
							Intent intent = new Intent();
							intent.putExtra("exit_dont_rev_message", true);
							intent.setClass(AccountSettingsActivity.this,
									ExitActivity.class);
							startActivity(intent);
						}

						@Override
						public void onCancel() {
						}
					});
			break;
		default:
			break;
		}
	}
}
