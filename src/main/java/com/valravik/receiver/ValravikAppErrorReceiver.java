package com.valravik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valravik.activity.AlertDialogActivity;
import com.valravik.ui.ActivityGlobal;

public class ValravikAppErrorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only one alert dialog is shown at a time; errors arriving while one is up are dropped.
		if (!ActivityGlobal.alreadyAlertDialog()) {
			int action = intent.getIntExtra("action", -1);
			// A missing action extra becomes action 1 for the dialog.
			if (-1 == action) {
				action = 1;
			}
			Intent intent2 = new Intent();
			// Starting an activity from a receiver's context needs a new task.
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
