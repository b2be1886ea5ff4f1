/*
 * Checks the app-wide alert flow: a broadcast or a connectivity change leads to an
 * AlertDialogActivity being started, and each alert's buttons act on settings, the session or the
 * next screen. Most tests get the alert intent, build the activity from it with Robolectric, click
 * a button and then assert what was started or stored. The update test waits on a download that
 * runs in the background. The logout test ends by clearing the session and starting MainActivity
 * again, to stand in for the fresh process that follows ExitActivity.
 */
package com.valravik.more;

import static com.valravik.Support.apk;
import static com.valravik.Support.login;
import static com.valravik.Support.nextStarted;
import static com.valravik.Support.register;
import static com.valravik.Support.sim;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.activity.AccountSettingsActivity;
import com.valravik.activity.AlertDialogActivity;
import com.valravik.activity.ExitActivity;
import com.valravik.activity.HelpActivity;
import com.valravik.activity.IndexActivity;
import com.valravik.activity.MainActivity;
import com.valravik.activity.MenuActivity;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.system.Config;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** System alerts, the network-change prompt, the update download, logout. */
@RunWith(RobolectricTestRunner.class)
public class MoreAlertsTest {
	/**
	 * The Robolectric application. Broadcasts are sent through it, strings are read from it, and
	 * activities started outside a given activity are read from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sends the error broadcast with an action code, the message "提示" followed by that code, and
	 * an optional download URL. It then returns the AlertDialogActivity intent the receiver
	 * started. For action 3 the dialog must show "提示3".
	 */
	private Intent alertFor(int action, String url) throws Exception {
		app.sendBroadcast(new Intent("valravik.intent.action.APPLICATION_ERROR").putExtra("action", action)
				.putExtra("errMsg", "提示" + action).putExtra("downLoadUrl", url));
		// Broadcast receivers run on the main looper. Without idling it, nothing has started yet
		// and nextStarted would find no intent.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = nextStarted();
		assertEquals(AlertDialogActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void eachAlertActionOpensItsDialog() throws Exception {
		// Row action - 1 holds the expected labels for the ok and exit buttons. For example,
		// action 5 reads row 4: relogin_button and exit_app.
		int[][] buttons = { { R.string.relogin_button, R.string.exit_button }, { R.string.sure, R.string.cancel },
				{ R.string.sure, R.string.cancel }, { R.string.sure, R.string.cancel }, { R.string.relogin_button, R.string.exit_app } };
		for (int action = 1; action <= 5; action++) {
			ActivityController<AlertDialogActivity> controller = Robolectric.buildActivity(AlertDialogActivity.class,
					alertFor(action, null)).setup();
			final AlertDialogActivity alert = controller.get();
			assertEquals("提示" + action, ((TextView) alert.findViewById(R.id.alert_dialog_msg)).getText().toString());
			Button ok = (Button) alert.findViewById(R.id.alert_dialog_ok);
			assertEquals(app.getString(buttons[action - 1][0]), ok.getText().toString());
			assertEquals(app.getString(buttons[action - 1][1]), ((Button) alert.findViewById(R.id.alert_dialog_exit)).getText());
			// The new-version alert is not clicked here because its URL is null. Its download path
			// is covered with a real URL in newVersionAlertDownloadsAndInstalls.
			if (action != AlertDialogActivity.CHECKED_NEW_VERSION)
				ok.performClick();
			// Each action has its own effect after ok: the other-place login finishes the alert,
			// the network change lowers photo compression, the no-network alert opens wireless
			// settings, and the password alert starts a screen with the login flag.
			if (action == AlertDialogActivity.LOGIN_IN_OTHER_PLACE)
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return alert.isFinishing();
					}
				});
			else if (action == AlertDialogActivity.NETWORK_STATUS_CHANGE)
				assertEquals(Config.PHOTO_COMPRESS_LOW, AppFactory.getPhotoCompress());
			else if (action == AlertDialogActivity.NETWORK_AVAILABLE)
				assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(alert).getNextStartedActivity().getAction());
			else if (action == AlertDialogActivity.YOUR_PASSWORD_ALREADY_MODIFYED)
				assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("login", false));
			// Each alert activity is destroyed before the next action's alert is built.
			controller.destroy();
		}
	}

	@Test
	public void networkChangeOffersPhotoCompression() throws Exception {
		// The fake task list puts MenuActivity on top, and a HelpActivity is set up before the
		// connectivity broadcast is sent. Under these conditions the change must raise the
		// compression prompt.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MenuActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		Robolectric.buildActivity(HelpActivity.class).setup();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = nextStarted();
		assertEquals(AlertDialogActivity.NETWORK_STATUS_CHANGE, intent.getIntExtra("action", 0));
		AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
		// The message has to be the no-wifi compression text, and confirming it has to store
		// PHOTO_COMPRESS_LOW.
		assertEquals(app.getString(R.string.no_wifi_compress), ((TextView) alert.findViewById(R.id.alert_dialog_msg)).getText());
		alert.findViewById(R.id.alert_dialog_ok).performClick();
		assertEquals(Config.PHOTO_COMPRESS_LOW, AppFactory.getPhotoCompress());
	}

	@Test
	public void payingBuildOffersNoUpdate() throws Exception {
		// The server reports a new version (checkNewVersion succeeds), yet IndexActivity must not
		// offer it.
		apk("valravik_v99.apk");
		assertTrue(NetAccess.checkNewVersion().isSuccess());
		Robolectric.buildActivity(IndexActivity.class).setup();
		// The sleep gives IndexActivity's background check time to finish. The idle that follows
		// delivers any result it posted to the main thread.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Passes when there is no dialog at all, or when the latest dialog has a different title.
		assertTrue(dialog == null || !"发现新版本了".equals(String.valueOf(shadowOf(dialog).getTitle())));
	}

	@Test
	public void newVersionAlertDownloadsAndInstalls() throws Exception {
		String url = apk("valravik_v99.apk");
		final AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class,
				alertFor(AlertDialogActivity.CHECKED_NEW_VERSION, url)).setup().get();
		alert.findViewById(R.id.alert_dialog_ok).performClick();
		// peekNextStartedActivity does not consume the intent, so every poll sees the same pending
		// start. It passes only once an APK-typed intent points at the downloaded file in the
		// app's private file storage.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent install = shadowOf(alert).peekNextStartedActivity();
				return install != null && "application/vnd.android.package-archive".equals(install.getType())
						&& install.getData().getPath().equals(alert.getFileStreamPath(Config.DOWNLOAD_FILE_NAME).getPath());
			}
		});
	}

	@Test
	public void logoutClearsTheSessionAndTheNextStartIsAGuest() throws Exception {
		login(register("2"));
		AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		settings.findViewById(R.id.login_valravik_net).performClick();
		// The valravik-net entry opens an https address.
		assertEquals("https", shadowOf(settings).getNextStartedActivity().getData().getScheme());
		settings.findViewById(R.id.account_logout).performClick();
		// Confirming the logout dialog leads, after the looper idles, to ExitActivity with
		// exit_dont_rev_message set. It also removes userid from the TN preferences.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent exit = shadowOf(settings).getNextStartedActivity();
		assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("exit_dont_rev_message", false));
		assertFalse(AppFactory.getTNSharedPreferences().contains("userid"));
		// ExitActivity ends the process; the next start is a new one
		AppFactory.clearSession();
		AppFactory.setPhotoCompress(Integer.valueOf(Config.PHOTO_COMPRESS_LOW));
		sim();
		// With the session cleared and no stored userid, a new MainActivity must route to
		// IndexActivity as a guest who is not logged in.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(IndexActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(AppFactory.getSession().isLogined());
	}
}
