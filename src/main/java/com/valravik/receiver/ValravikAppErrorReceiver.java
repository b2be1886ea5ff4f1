/*
 * Shows the app's error dialog for an error broadcast, unless one is already showing, by starting
 * AlertDialogActivity with the message, a resolved action code and an optional download link.
 */
package com.valravik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valravik.activity.AlertDialogActivity;
import com.valravik.ui.ActivityGlobal;
import com.valravik.xmpp.TnXmppException;

public class ValravikAppErrorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ActivityGlobal.alreadyAlertDialog()) {
			int action = intent.getIntExtra("action", -1);
			// A missing action extra is taken from the sender's errCode (401: the XMPP login's password was changed).
			if (-1 == action) {
				int errCode = intent.getIntExtra("errCode", TnXmppException.OTHER_USER_LOGINED);
				// Worked cases: no errCode gives OTHER_USER_LOGINED and so LOGIN_IN_OTHER_PLACE,
				// 401 gives YOUR_PASSWORD_ALREADY_MODIFYED, and any other code, such as 500, gives
				// NETWORK_AVAILABLE.
				action = errCode == TnXmppException.OTHER_USER_LOGINED ? AlertDialogActivity.LOGIN_IN_OTHER_PLACE : errCode == 401
						? AlertDialogActivity.YOUR_PASSWORD_ALREADY_MODIFYED : AlertDialogActivity.NETWORK_AVAILABLE;
			}
			Intent intent2 = new Intent();
			// A receiver's context is not an Activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String errMsg = intent.getStringExtra("errMsg");
			intent2.putExtra("msg", errMsg);
			intent2.putExtra("action", action);
			intent2.putExtra("downLoadUrl", intent
					.getStringExtra("downLoadUrl"));
			intent2.setClass(context, AlertDialogActivity.class);
			context.startActivity(intent2);
		}
	}
}
