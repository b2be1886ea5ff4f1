/*
 * Exercises the More tab's screens under Robolectric: the password change through the
 * current-password dialog and the edit screen, notification choices saved to shared preferences,
 * the exit screen, the app lists served by the server, the help page, and crash reporting. Server
 * data is seeded with Support.stub and apk. Results are checked on the screens or straight over
 * NetAccess. Names built from System.nanoTime keep entries from other runs or tests from matching
 * by accident.
 */
package com.valravik.more;

import static com.valravik.Support.PASSWORD;
import static com.valravik.Support.apk;
import static com.valravik.Support.log;
import static com.valravik.Support.login;
import static com.valravik.Support.nextStarted;
import static com.valravik.Support.register;
import static com.valravik.Support.stub;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.activity.AccountSettingsActivity;
import com.valravik.activity.BoutiqueActivity;
import com.valravik.activity.EditAccountActivity;
import com.valravik.activity.ExitActivity;
import com.valravik.activity.HelpActivity;
import com.valravik.activity.SettingMessageNotificationActivity;
import com.valravik.activity.TnMoreAppActivity;
import com.valravik.domain.Account;
import com.valravik.dto.NotificationConfig;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The More tab's own screens: account, notifications, exit, my apps, boutique, help, crash report. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	/**
	 * Opens account settings, taps modify-account and types into the dialog that asks for the
	 * current password. The positive button is then pressed and the main looper drained, so any
	 * toast or started activity is in place when the caller checks. The dialog is taken as the
	 * latest one Robolectric saw, so no other dialog may open between the click and this read.
	 */
	private static AlertDialog modifyAccountDialog(String typed) {
		AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		settings.findViewById(R.id.modify_account).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(typed);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void changePasswordThenLogInWithNewOne() throws Exception {
		final Account account = login(register("2"));
		// Typing PASSWORD, the password the account had before the change (shown by the last
		// assertion), passes the check and starts EditAccountActivity.
		modifyAccountDialog(PASSWORD);
		assertEquals(EditAccountActivity.class.getName(), nextStarted().getComponent().getClassName());
		EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
		((EditText) edit.findViewById(R.id.txt_password)).setText("secret2");
		edit.findViewById(R.id.top_bar_button_search).performClick();
		// The save is seen only through the save_success toast, so the test polls for that text.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The session and the server must both hold the new password, and the old one must stop
		// working.
		assertEquals("secret2", AppFactory.getSession().getPassword());
		assertTrue(NetAccess.login(account.getLogin(), "secret2").isSuccess());
		assertFalse(NetAccess.login(account.getLogin(), PASSWORD).isSuccess());
	}

	@Test
	public void wrongCurrentPasswordRefused() {
		login(register("2"));
		// A wrong current password gives the password_cannot_match toast, and the application
		// shadow must record no started activity.
		modifyAccountDialog("wrong1");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_cannot_match),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void notificationChoicesSavedAndReadBack() {
		login(register("2"));
		SettingMessageNotificationActivity screen = Robolectric.buildActivity(SettingMessageNotificationActivity.class)
				.setup().get();
		// Three option rows are tapped. Tapping the audio row must leave vibrate off, as the
		// assertion below requires.
		screen.findViewById(R.id.cvs_nfc_audio_item).performClick();
		screen.findViewById(R.id.nfc_nfc_nothing_item).performClick();
		screen.findViewById(R.id.uool_nfc_notification_item).performClick();
		// The choices are read back from the "notification_config" preference string after the
		// screen is left through its return button.
		screen.findViewById(R.id.top_bar_button_return).performClick();
		assertTrue(screen.isFinishing());
		NotificationConfig saved = NotificationConfig.toNotificationConfig(
				AppFactory.getTNSharedPreferences().getString("notification_config", null));
		assertTrue(saved.isCvsAudio() && !saved.isCvsVibrate() && saved.isNfcNothing() && saved.isUoolNotification());
		// The static readers must see the same saved choice: onNfc gives 0 and isUoolNotify is
		// true.
		assertEquals(0, NotificationConfig.onNfc());
		assertTrue(NotificationConfig.isUoolNotify());
		// A freshly built screen must restore its radio buttons from the saved config.
		screen = Robolectric.buildActivity(SettingMessageNotificationActivity.class).setup().get();
		assertTrue(((RadioButton) screen.findViewById(R.id.cvs_nfc_audio_checkbox)).isChecked());
		assertFalse(((RadioButton) screen.findViewById(R.id.cvs_nfc_vibrate_checkbox)).isChecked());
		assertTrue(((RadioButton) screen.findViewById(R.id.nfc_nfc_nothing_checkbox)).isChecked());
	}

	@Test
	public void exitFinishesEveryScreen() {
		login(register("2"));
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		Activity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		Activity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
		// Creating ExitActivity must finish itself and the two screens created before it, and
		// start an Intent with the home category.
		assertTrue(help.isFinishing() && settings.isFinishing() && exit.isFinishing());
		assertTrue(shadowOf(exit).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void myAppsListsTheServersAppsAndInstallsOne() throws Exception {
		final String name = "应用" + System.nanoTime();
		String url = apk("tnapp" + System.nanoTime() + ".apk");
		// One stubbed app has a unique name and package and a downloadable apk URL. The second
		// uses the package com.valravik with no apk, and its row must show the open label while
		// the other row shows download.
		stub("tnApp", "name", name, "package_name", "com.example.more" + System.nanoTime(), "version_code", "1", "apk", url);
		stub("tnApp", "name", "本应用", "package_name", "com.valravik", "version_code", "1");
		final TnMoreAppActivity screen = Robolectric.buildActivity(TnMoreAppActivity.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.tn_app_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// More than one row means both stubs can be listed. Other server apps may be
				// present too, so rows are matched by name.
				return list.getCount() > 1;
			}
		});
		View mine = null, other = null;
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String text = ((TextView) row.findViewById(R.id.name)).getText().toString();
			// The last row matching each name is kept. If a name never matches, the dereference
			// below fails the test.
			mine = "本应用".equals(text) ? row : mine;
			other = name.equals(text) ? row : other;
		}
		assertEquals(screen.getString(R.string.mjkf_recommend_soft_open), ((TextView) mine.findViewById(R.id.in_app_btn)).getText());
		TextView download = (TextView) other.findViewById(R.id.in_app_btn);
		assertEquals(screen.getString(R.string.mjkf_recommend_soft_download), download.getText());
		// Tapping download must end with an install Intent typed as a package archive.
		// peekNextStartedActivity leaves the Intent queued, so every poll sees it.
		download.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent install = shadowOf(screen).peekNextStartedActivity();
				return install != null && "application/vnd.android.package-archive".equals(install.getType());
			}
		});
	}

	@Test
	public void boutiqueListsTheServersApps() throws Exception {
		final String name = "boutique" + System.nanoTime();
		// Only an apk is placed, with no stub, yet the boutique list must show an entry whose app
		// name starts with the marker.
		apk(name + ".apk");
		final ListView list = (ListView) Robolectric.buildActivity(BoutiqueActivity.class).setup().get()
				.findViewById(R.id.boutique_list_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < list.getCount(); i++)
					if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app_name)).getText()
							.toString().startsWith(name))
						return true;
				return false;
			}
		});
	}

	@Test
	public void helpShowsTheHelpPage() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// The WebView shadow records the last loaded URL, which must equal the help_url string
		// resource.
		assertEquals(help.getString(R.string.help_url), shadowOf((android.webkit.WebView) help.findViewById(R.id.wv_help))
				.getLastLoadedUrl());
	}

	@Test
	public void uncaughtExceptionReachesTheServerAsBugReport() throws Exception {
		final String marker = "crash" + System.nanoTime();
		// The exception is thrown on a plain thread so it reaches the default uncaught-exception
		// handler. join only waits for that thread to end, and the report arrives later, so
		// bugs.log is polled for the unique marker.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException(marker);
			}
		});
		thread.start();
		thread.join();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return log("bugs.log").contains(marker);
			}
		});
	}
}
