package com.valravik.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;

import com.valravik.R;
import com.valravik.utils.ConnectionChangeReceiver;
import com.valravik.utils.RecordLocationUtil;

/**
 * Base of the app's screens: registers itself for ExitActivity, runs onResumeFirst once, and
 * holds the shared progress dialog, alert dialog and exit helpers.
 */
public class TnActivity extends ExActivity {

	private boolean firstResume = true;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every screen joins ExitActivity.activitys here and leaves it again in onDestroy, so the
		// list holds only live screens.
		ExitActivity.activitys.add(this);
		ConnectionChangeReceiver.start(this);
		RecordLocationUtil.startRecord(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag belongs to the instance, so a recreated activity runs onResumeFirst again.
		if (firstResume) {
			firstResume = false;
			onResumeFirst();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before the window goes, since a dialog still showing on a destroyed activity
		// leaks its window.
		closeProgressDialog();
		ExitActivity.activitys.remove(this);
		super.onDestroy();
	}

	/**
	 * Runs once, on the first onResume.
	 */
	protected void onResumeFirst() {
	}

	public TnActivity getTnActivity() {
		return this;
	}

	public void showProgressDialog(String msg) {
		// One dialog per screen is reused; a second call only changes the message of a dialog
		// already up.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(msg);
		// Showing a dialog on a finishing activity can throw, so it is skipped then.
		if (!progressDialog.isShowing() && !isFinishing()) {
			progressDialog.show();
		}
	}

	public void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * A null listener just closes the dialog; a null text leaves that button out.
	 */
	public void showAlertDialog(String title, String msg, boolean cancelable, boolean html,
			DialogInterface.OnClickListener positive, String positiveText,
			DialogInterface.OnClickListener negative, String negativeText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(html ? Html.fromHtml(msg) : msg).setCancelable(cancelable);
		if (positiveText != null) {
			builder.setPositiveButton(positiveText, positive);
		}
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, negative);
		}
		// Built but not shown once the activity is finishing.
		if (!isFinishing()) {
			builder.show();
		}
	}

	/**
	 * Asks before leaving; the check box "exit_dont_rev_message" also stops receiving messages.
	 */
	public void exitApplication() {
		View view = View.inflate(this, R.layout.exit_app_warn, null);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.exit_dont_rev_message_checkbox);
		// The check box is read only when the user confirms; Cancel just closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.sure_to_exit)
				.setView(view).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendIntentExitApplication(checkBox.isChecked());
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Starts ExitActivity, which closes every screen; exitService also ends the process.
	 */
	public void sendIntentExitApplication(boolean exitService) {
		Intent intent = new Intent(this, ExitActivity.class);
		intent.putExtra("exit_dont_rev_message", exitService);
		startActivity(intent);
	}
}
