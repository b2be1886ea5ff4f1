/*
 * Shows a modal message whose button labels and actions depend on an integer action code passed in
 * the launching intent, along with a msg text. The OK button re-logs in, applies a photo
 * compression setting, starts an update download, opens wireless settings, or clears the session
 * and opens the login screen. The second button either ends the whole process or just closes the
 * dialog. Back is swallowed, so one of the two buttons must be used.
 */
package com.valravik.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valravik.R;
import com.valravik.factory.AppFactory;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;

import java.util.ArrayList;

public class AlertDialogActivity extends TnActivity{
	
	/**
	 * Action codes read from the intent's action extra. Any other value, including the default 0,
	 * keeps the layout's button labels and makes both buttons do nothing.
	 */
	public static final int LOGIN_IN_OTHER_PLACE = 1;
	public static final int CHECKED_NEW_VERSION = 2;
	public static final int NETWORK_STATUS_CHANGE = 3;
	public static final int NETWORK_AVAILABLE = 4;
	public static final int YOUR_PASSWORD_ALREADY_MODIFYED = 5;
	
	private Integer action;
	ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.alert_dialog);
		String msg = getIntent().getStringExtra("msg");
		// A missing msg extra shows empty text.
		if(msg == null){
			msg = "";
		}
		action = getIntent().getIntExtra("action", 0);
		TextView msgView = (TextView) findViewById(R.id.alert_dialog_msg);
		msgView.setText(msg);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
		
		init();
	}

	private void init(){
		Button okButton = (Button)findViewById(R.id.alert_dialog_ok);
		Button exitButton = (Button)findViewById(R.id.alert_dialog_exit);
		switch (action){
		case LOGIN_IN_OTHER_PLACE:
			okButton.setText(R.string.relogin_button);
			exitButton.setText(R.string.exit_button);
			break;
		case YOUR_PASSWORD_ALREADY_MODIFYED:
			okButton.setText(R.string.relogin_button);
			exitButton.setText(R.string.exit_app);
			break;
		case NETWORK_STATUS_CHANGE:
		case NETWORK_AVAILABLE:
		case CHECKED_NEW_VERSION:	
			okButton.setText(R.string.sure);
			exitButton.setText(R.string.cancel);
			break;
		default:
			break;
		}
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch (action){
				case LOGIN_IN_OTHER_PLACE:
					onAccountLogedInOtherPlaceRelogin();
					break;
				case NETWORK_STATUS_CHANGE:
					onPhotoCompressChange();
					break;
				case CHECKED_NEW_VERSION:
					onNewVersionFound();
					break;
				case NETWORK_AVAILABLE:
					//设置界面调往设置界面
					startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
					finish();
					break;
				case YOUR_PASSWORD_ALREADY_MODIFYED:
					ArrayList<Activity> activities = new ArrayList<Activity>();
					activities.add(AlertDialogActivity.this);
					ExitActivity.finishActivity(activities);
					//此处应清除Session信息
					AppFactory.clearSession();
					// Opens the login screen in login mode without the password reminder.
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), LoginOrRegisterActivity.class);
					intent.putExtra("login", true);
					intent.putExtra("to_remind_password", false);
					startActivity(intent);
					finish();
					break;
				default:
					break;
				}
			}
		});
		exitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch (action){
				case LOGIN_IN_OTHER_PLACE:
					exitSystem();
					break;
				case YOUR_PASSWORD_ALREADY_MODIFYED:
					exitSystem();
					break;
				case NETWORK_STATUS_CHANGE:
				case NETWORK_AVAILABLE:
				case CHECKED_NEW_VERSION:
					finish();
					break;
				default:
					break;
				}
			}
		});
	
	}
	
	/**
	 * Starts ExitActivity and then ends the app process: below SDK 7 through restartPackage,
	 * otherwise by killing its own pid and exiting the VM. Build.VERSION.SDK is a string, parsed
	 * with Integer.valueOf.
	 */
	private void exitSystem(){
		Intent it = new Intent(this, ExitActivity.class);
		startActivity(it);
		
		//注销app真正结束
		if (Integer.valueOf(Build.VERSION.SDK) < 7) {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			am.restartPackage(getPackageName());
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

	private void onPhotoCompressChange(){
		// A wifi extra of true selects the high compression constant; false or missing selects the
		// low one.
		boolean wifi = getIntent().getBooleanExtra("wifi", false);
		AppFactory.setPhotoCompress(Integer.valueOf(wifi?Config.PHOTO_COMPRESS_HIGH:Config.PHOTO_COMPRESS_LOW));
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back is consumed without closing, so the dialog only leaves through its buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	private void onNewVersionFound(){
		final String downLoadUrl = getIntent().getStringExtra("downLoadUrl");
		ActivityGlobal.downLoadNextVersionAPK(downLoadUrl, this);
	}
	
	private void onAccountLogedInOtherPlaceRelogin(){
		new AsyncTask<Void, Void, Exception>(){

			@Override
			protected void onPreExecute() {
				// The dialog is not cancelable, so it blocks input until the broadcast step
				// finishes.
				progressDialog = new ProgressDialog(AlertDialogActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Please wait while loading...");
				progressDialog.show();
			}

			@Override
			protected Exception doInBackground(Void... params) {
				try{
					// The ordered broadcast is sent from the background thread. Any exception is
					// returned instead of thrown, so onPostExecute can show its message.
					sendOrderedBroadcast(new Intent("valravik.intent.action.LOGIN_XMPP"), null);
				}catch(Exception e){
					return e;
				}
				return null;
			}
			@Override
			protected void onPostExecute(Exception e) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
					progressDialog.dismiss();
				}
				progressDialog = null;
					// Success closes this dialog; on failure it stays open with a toast, so the
					// user can press a button again.
					if(e == null){
						finish();
					}else{
						Toast.makeText(AlertDialogActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
			}
		}.execute();
	}
}
