/*
 * A title-less dialog that shows the feedback layout; its button click handler does nothing.
 */
package com.valravik.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.valravik.R;

public class FeedBackDialog extends Dialog implements DialogInterface.OnClickListener{

	
	public FeedBackDialog(Context context) {
		super(context);
		// Window features must be requested before setContentView, hence this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		setTitle(R.string.feedback_title);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
