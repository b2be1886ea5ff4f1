/*
 * Application subclass that sets up process-wide services when the app starts and offers static
 * helpers to activities. At startup, onCreate keeps the application context and installs a default
 * uncaught-exception handler. It also starts NetworkUtils, logs into XMPP now or after a later
 * account change, and registers a receiver for in-app message broadcasts. The dialog helpers
 * alert, prompt and select share the static showing flag: while it is true they return without
 * doing anything, and each button or cancel handler clears it. Other helpers check connectivity,
 * download an update package and hand it to the installer, and build a centered microphone toast.
 */
package com.valravik.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalranix.core.utils.LogUtils;
import com.dalranix.core.utils.NetworkUtils;
import com.valravik.R;
import com.valravik.ValraVikExceptionHandler;
import com.valravik.ValravikMessageReceiver;
import com.valravik.activity.AlertDialogActivity;
import com.valravik.activity.ExitActivity;
import com.valravik.activity.SearchActivity;
import com.valravik.domain.Account;
import com.valravik.factory.AppFactory;
import com.valravik.system.Config;
import com.valravik.utils.ValravikUtil;
import com.xmpp.XMPPUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class ActivityGlobal extends Application {

    /**
     * Shared guard for alert, prompt and select. It is set to true only just before a dialog is
     * shown and cleared by that dialog's button or cancel handlers, so at most one of these
     * dialogs is open at a time.
     */
    public static boolean showing;
    static {
        showing = false;
    }
    /**
     * Assigned in onCreate and null before it, so getContext and networkAvailable only work once
     * the Application has been created.
     */
    private static Context context;
    /**
     * Created and started in registerExceptionHandler; anything posted to handler runs on this
     * background looper rather than the main thread.
     */
    HandlerThread valraVikHandlerThread;
    Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that the static helpers reached through getContext can use it as soon as
        // the remaining startup steps run.
        context = getApplicationContext();
        registerExceptionHandler();
        LogUtils.isPrint = Config.DEVELOP;
        NetworkUtils.start();
        Account account = AppFactory.getSession();
        // With no logged-in session the XMPP login is deferred: the listener logs in with whatever
        // account AppFactory reports when it changes.
        if (!account.isLogined()) {
            AppFactory.addOnAccountChangedListener(onAccountChangedListener);
        } else {
            registerXMPPConnection(account);
        }
        // From API 33 a context-registered receiver takes an export flag, and
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, new IntentFilter("valravik.intent.action.MESSAGE"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older platform versions have no export-flag overload, so the plain registration is
            // used.
            registerReceiver(messageReceiver, new IntentFilter("valravik.intent.action.MESSAGE"));
        }
    }

    private AppFactory.OnAccountChangedListener onAccountChangedListener = new AppFactory.OnAccountChangedListener() {
        @Override
        public void onChanged(Account account) {
            registerXMPPConnection(account);
        }
    };

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras fall back to 0 and 0L, so a broadcast without them still creates and
            // starts a ValravikMessageReceiver, with those zero values and a null content.
            Integer fromId = intent.getIntExtra("fromId", 0);
            String content = intent.getStringExtra("content");
            Long sentTime = intent.getLongExtra("sentTime", 0L);
            new ValravikMessageReceiver(fromId, content, sentTime).start();
        }
    };

    private void registerExceptionHandler() {
        // The thread must be started before getLooper, because getLooper waits for the looper to
        // be prepared and yields null for a thread that was never started.
        valraVikHandlerThread = new HandlerThread("www.sample-site.example");
        valraVikHandlerThread.start();
        handler = new Handler(valraVikHandlerThread.getLooper());
        Thread.UncaughtExceptionHandler valravikEHandler = new ValraVikExceptionHandler();
        // Applies to every thread in the process that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(valravikEHandler);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * 以Activity栈的方式显示搜索页面
     *
     * @param activity
     */
    public static void search(Activity activity) {
        Intent intent = new Intent(activity, SearchActivity.class);
        // Request code 3 comes back to the calling activity's onActivityResult so it can tell this
        // search result apart.
        activity.startActivityForResult(intent, 3);
    }

    /**
     * Returns the first network in getAllNetworkInfo order whose state is CONNECTED. It returns
     * null if there is no ConnectivityManager, no network list, or no connected network.
     */
    public static NetworkInfo networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        } else {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo n : info) {
                    if (n.getState() == NetworkInfo.State.CONNECTED) {
                        return n;
                    }
                }
            }
        }
        return null;
    }

    public static boolean isWIFI(NetworkInfo networkInfo) {
        // Null-safe, so the result of networkAvailable can be passed straight in: null counts as
        // not WIFI.
        return networkInfo != null && ConnectivityManager.TYPE_WIFI == networkInfo.getType();
    }

    public interface AlertCallback {
        void do_something();

        void onCancel();
    }

    /**
     * The negative button and cancel listener are added only when isCancelable is true. Otherwise
     * the positive button is the only way to close the dialog, and it runs callback.do_something.
     */
    public static void alert(Activity owner, String title, String message, boolean isCancelable, int positiveButton,
            int negativeButton, final AlertCallback callback) {
        if (!showing) {
            Builder builder = new Builder(owner);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(R.drawable.logo);
            builder.setCancelable(isCancelable);
            builder.setPositiveButton(positiveButton, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    showing = false;
                    if (callback != null) {
                        callback.do_something();
                    }
                }
            });
            if (isCancelable) {
                builder.setNegativeButton(negativeButton, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        showing = false;
                        // cancel fires the OnCancelListener below, so callback.onCancel runs both
                        // for this button and for back-press or outside-touch cancellation.
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(android.content.DialogInterface dialog) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                        showing = false;
                    }
                });
            }
            // If the owner is null or finishing, nothing is shown and showing stays false, so
            // later dialog calls are not blocked.
            if (isActive(owner)) {
                showing = true;
                builder.create().show();
            }
        }
    }

    /**
     * Uses the app name as the title and the sure/cancel strings for the buttons.
     */
    public static void alert(Activity owner, String message, boolean isCancelable, final AlertCallback callback) {
        alert(owner, owner.getString(R.string.app_name), message, isCancelable, R.string.sure, R.string.cancel,
                callback);
    }

    public static void prompt(Activity activity, int textTitle, int hint, String value, boolean textArea,
            boolean isCancelable, final PromptCallback callback) {
        // Passes null validation, so any entered text is accepted.
        prompt(activity, textTitle, hint, value, textArea, isCancelable, callback, null);
    }

    public static void prompt(Activity activity, int textTitle, int hint, String value, boolean textArea,
            boolean isCancelable, final PromptCallback callback, final OnCancelListener onCancelListener,
            int markMethod) {
        // Forwards the cancel listener with no validation.
        prompt(activity, textTitle, hint, value, textArea, isCancelable, callback, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null, onCancelListener);
    }

    public static void prompt(Activity activity, int textTitle, int hint, String value, boolean textArea,
            boolean isCancelable, final PromptCallback callback, final PromptValidation validation) {
        prompt(activity, textTitle, hint, value, textArea, isCancelable, callback, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, validation, null);
    }

    /**
     * Core prompt. The confirm and cancel buttons live inside the inflated edit_dialog view rather
     * than being dialog buttons, so each handler has to dismiss the dialog and clear showing
     * itself.
     */
    public static void prompt(Activity activity, int textTitle, int hint, String value, boolean textArea,
            boolean isCancelable, final PromptCallback callback, int markMethod, final PromptValidation validation,
            final OnCancelListener onCancelListener) {
        if (!showing) {
            View view = LayoutInflater.from(activity).inflate(R.layout.edit_dialog, null);
            TextView dialogTitle = (TextView) view.findViewById(R.id.title);
            dialogTitle.setText(textTitle);
            final EditText editText = (EditText) view.findViewById(R.id.value);
            editText.setHint(hint);
            editText.setText(value);
            // The requested input type is applied first; for a text area the raw input type below
            // then replaces it with capitalising, auto-correcting multi-line flags.
            editText.setInputType(markMethod);
            if (textArea) {
                editText.setSingleLine(false);
                // A text area shows between 4 and 6 lines before it scrolls.
                editText.setMinLines(4);
                editText.setMaxLines(6);
                editText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }
            Builder builder = new Builder(activity);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.logo);
            builder.setView(view);
            builder.setCancelable(isCancelable);
            // Runs on back-press or outside touch when cancelable; dismiss from the custom buttons
            // does not trigger it.
            builder.setOnCancelListener(new OnCancelListener() {
                public void onCancel(android.content.DialogInterface dialog) {
                    showing = false;
                    if (onCancelListener != null) {
                        onCancelListener.onCancel(dialog);
                    }
                }
            });
            // Created before the buttons are wired so that their handlers can capture alertDialog
            // and dismiss it.
            final AlertDialog alertDialog = builder.create();
            Button dialogSure = (Button) view.findViewById(R.id.dialog_sure);
            dialogSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = editText.getEditableText().toString().trim();
                    // Text is trimmed first, so "  abc " is checked as "abc". If validate returns
                    // false the dialog stays open and showing stays true, letting the user correct
                    // the entry.
                    if (validation == null || validation.validate(value)) {
                        callbackSomething(value, callback);
                    }
                }

                private void callbackSomething(String value, final PromptCallback callback) {
                    showing = false;
                    alertDialog.dismiss();
                    if (callback != null) {
                        callback.do_something(value);
                    }
                }
            });

            Button dialogCancel = (Button) view.findViewById(R.id.dialog_cancel);
            dialogCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showing = false;
                    // Closes without calling the caller's onCancelListener, because dismiss does
                    // not count as cancellation.
                    alertDialog.dismiss();
                }
            });
            if (isActive(activity)) {
                showing = true;
                alertDialog.show();
            }
        }
    }

    public static void prompt(Activity activity, int textTitle, int hint, String value, boolean textArea,
            boolean isCancelable, final PromptCallback callback, int currentMethod, PromptValidation validation) {
        // Same as the core prompt with no cancel listener.
        prompt(activity, textTitle, hint, value, textArea, isCancelable, callback, currentMethod, validation, null);
    }

    public static interface PromptCallback {
        void do_something(String string);
    }

    public static interface PromptValidation {
        boolean validate(String string);
    }

    public static interface SelectCallback {
        void do_something(int item);

        void onCancel();
    }

    /**
     * Always cancelable. Tapping a list item closes the dialog and passes its index to
     * do_something, while back-press or outside touch calls onCancel; both paths clear showing.
     */
    public static void select(Activity activity, int title, final CharSequence[] items, final SelectCallback callback) {
        if (!showing) {
            Builder builder = new Builder(activity);
            builder.setTitle(title);
            builder.setIcon(R.drawable.logo);
            builder.setCancelable(true);
            builder.setItems(items, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int item) {
                    showing = false;
                    if (callback != null) {
                        callback.do_something(item);
                    }
                }
            });
            builder.setOnCancelListener(new OnCancelListener() {
                public void onCancel(android.content.DialogInterface dialog) {
                    showing = false;
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
            if (isActive(activity)) {
                showing = true;
                builder.create().show();
            }
        }
    }

    /**
     * The three timeouts bound, in turn, connection setup, waiting for data and waiting for a
     * pooled connection. The progress dialog ignores back-press, and its Cancel button both closes
     * it and aborts the request so the worker stops the transfer.
     */
    public static void downLoadNextVersionAPK(String lastVersionDownloadUrl, final Context activity) {
        final HttpClient client = new DefaultHttpClient();
        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, Config.HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, Config.HTTP_TIMEOUT);
        ConnManagerParams.setTimeout(httpParams, Config.HTTP_TIMEOUT);
        final HttpGet httpGet = new HttpGet(lastVersionDownloadUrl);
        final ProgressDialog checkVersionProgressDialog = new ProgressDialog(activity);
        checkVersionProgressDialog.setMessage(activity.getString(R.string.update_dialog_progress_message));
        checkVersionProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        checkVersionProgressDialog.setIndeterminate(false);
        checkVersionProgressDialog.setCancelable(false);
        checkVersionProgressDialog.setButton(activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkVersionProgressDialog.cancel();
                        httpGet.abort();
                    }
                });
        checkVersionProgressDialog.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The request and the copy run on a new thread so that network I/O stays off
                    // the caller's thread.
                    HttpResponse response = client.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    long length = entity.getContentLength();
                    // The maximum is the content length in bytes, so progress values below are
                    // byte counts.
                    checkVersionProgressDialog.setMax((int) length);
                    InputStream is = entity.getContent();
                    if (is != null) {
                        // The app's own files folder: other apps can read the package to install it
                        // but cannot replace it before the install.
                        FileOutputStream fileOutputStream = activity.openFileOutput(Config.DOWNLOAD_FILE_NAME, Context.MODE_WORLD_READABLE);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        double count = 0;
                        int temp = 0;
                        // One tenth of the total, the lead the secondary progress bar keeps over
                        // the bytes read.
                        int perCount = (int) length / 10;
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                            double precentDouble = count * 1.0 / length * 100;
                            int precent = (int) precentDouble;
                            checkVersionProgressDialog.setProgress((int) count);
                            // Example with length 10000 (perCount 1000): after the first 1024
                            // bytes, count 1024 > temp 0 gives secondary 2024; at count 2048 >
                            // 2024 it becomes 3048, so secondary stays about a tenth ahead.
                            if (count > temp) {
                                temp = (int) count + perCount;
                                checkVersionProgressDialog.setSecondaryProgress(temp);
                            }
                        }
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        // Reached only after the file is flushed and closed, so the installer sees
                        // the complete package.
                        done(checkVersionProgressDialog, activity);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Closes the progress dialog, then opens the downloaded file from the app's files directory.
     * It uses an ACTION_VIEW intent with the package-archive MIME type so the system package
     * installer handles it.
     */
    private static void done(ProgressDialog checkVersionProgressDialog, Context activity) {
        checkVersionProgressDialog.cancel();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(activity.getFileStreamPath(Config.DOWNLOAD_FILE_NAME)),
                "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    public static void selectDate(Activity activity, int year, int month, int day, OnDateSetListener dateSetListener) {
        // Month is zero-based as DatePickerDialog expects, so January is 0.
        new DatePickerDialog(activity, dateSetListener, year, month, day).show();
    }

    /**
     * Null or finishing activities report false; the dialog helpers use this to avoid showing a
     * dialog on an activity that is going away.
     */
    public static boolean isActive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    public static boolean alreadyAlertDialog() {
        // True as soon as any activity tracked in ExitActivity.activitys is an
        // AlertDialogActivity; an empty list gives false.
        for (Activity a : ExitActivity.activitys) {
            if (a instanceof AlertDialogActivity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds but does not show the toast: centered, long duration, with the audio_mic layout as
     * its view. The caller must call show.
     */
    public static Toast getAudioMICToast(Context context) {
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        View view = LayoutInflater.from(context).inflate(R.layout.audio_mic, null);
        toast.setView(view);
        return toast;
    }

    private void registerXMPPConnection(Account account) {
        // The login name is the numeric user id as a string, and the password goes through
        // ValravikUtil.md5 before being sent. XMPPUtil.init is called before login.
        String usr = String.valueOf(account.getUsrId());
        String pwd = ValravikUtil.md5(account.getPassword());
        XMPPUtil.init();
        XMPPUtil.login(usr, pwd);
    }
}
