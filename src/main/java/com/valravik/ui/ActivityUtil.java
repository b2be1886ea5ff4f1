/*
 * Builds and shows a warning dialog with the given message and a single confirm button, and
 * returns the dialog already shown. If no click listener is passed, a default one cancels and
 * dismisses the dialog.
 */
package com.valravik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valravik.R;

public class ActivityUtil {
    public static AlertDialog alert(Context context, String msg, DialogInterface.OnClickListener positiveOnClickListener) {
        if (positiveOnClickListener == null) {
            positiveOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            };
        }
        // The title and the button label are resolved from string resources through the given
        // context.
        AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.valravik_warn))
                .setMessage(msg).setPositiveButton(context.getString(R.string.sure), positiveOnClickListener).show();
        return alertDialog;
    }
}
