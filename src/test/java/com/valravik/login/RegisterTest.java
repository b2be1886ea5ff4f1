/*
 * Walks through registration screen by screen, and a Weibo sign-in done twice under one name. The
 * form path goes from NewLoginActivity to LoginOrRegisterActivity, then to
 * RegisterSuccessActivity, where the password is changed. MobileCertificationActivity is then
 * skipped, ending in MenuActivity marked as a new registration. weiboSignIn runs the dialog flow
 * and returns the MenuActivity intent, whose "register" extra tells a first sign-in from a repeat.
 */
package com.valravik.login;

import static com.valravik.Support.newLogin;
import static com.valravik.Support.nextStarted;
import static com.valravik.Support.signUp;
import static com.valravik.Support.sim;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.activity.LoginOrRegisterActivity;
import com.valravik.activity.MenuActivity;
import com.valravik.activity.MobileCertificationActivity;
import com.valravik.activity.NewLoginActivity;
import com.valravik.activity.RegisterSuccessActivity;
import com.valravik.domain.Account;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Before
	public void setUp() {
		sim();
	}

	@Test
	public void newAccountThroughTheScreensLandsInMenu() throws Exception {
		NewLoginActivity welcome = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
		welcome.findViewById(R.id.mainNewUserRegisterButton).performClick();
		final LoginOrRegisterActivity screen = Robolectric
				.buildActivity(LoginOrRegisterActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		// The gender is chosen by this button before signUp, and the session's isFemale check
		// below depends on it.
		screen.findViewById(R.id.womanRegisterButton).performClick();
		String login = newLogin();
		signUp(screen, login, "secret1", "小雪");
		// The session is already set once the avatar step shows, before the success screen is
		// reached.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.register_upload_avatar).getVisibility() == View.VISIBLE;
			}
		});
		Account session = AppFactory.getSession();
		assertEquals(login, session.getLogin());
		assertTrue(session.isFemale());
		screen.findViewById(R.id.top_bar_button_search).performClick();

		final RegisterSuccessActivity confirm = Robolectric
				.buildActivity(RegisterSuccessActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals("小雪", ((TextView) confirm.findViewById(R.id.reg_success_your_nickname)).getText().toString());
		((EditText) confirm.findViewById(R.id.reg_success_your_password)).setText("secret22");
		// The password was replaced with "secret22" just before this click, and the new value must
		// reach both the session and the server login below.
		confirm.findViewById(R.id.reg_success_button).performClick();
		Intent certification = nextStarted();
		assertEquals("secret22", AppFactory.getSession().getPassword());
		assertTrue(NetAccess.login(login, "secret22").isSuccess());

		MobileCertificationActivity mobile = Robolectric
				.buildActivity(MobileCertificationActivity.class, certification).setup().get();
		mobile.findViewById(R.id.skip_mobile_button).performClick();
		Intent menu = shadowOf(mobile).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		// Skipping verification still carries "register" true into the menu.
		assertTrue(menu.getBooleanExtra("register", false));
	}

	@Test
	public void weiboSignInRegistersThenLogsIn() throws Exception {
		// nanoTime makes the name new for each run, so the first sign-in must register rather than
		// log in.
		String name = "fan" + System.nanoTime();
		Intent first = weiboSignIn(name);
		assertTrue(first.getBooleanExtra("register", false));
		Account registered = AppFactory.getSession();
		// The stored login is not the typed name; it ends with "@users.example".
		assertTrue(registered.getLogin().endsWith("@users.example"));
		assertEquals(name, registered.getProfile().getNetname());
		assertTrue(AppFactory.getWeiboLoginStatus());

		Intent again = weiboSignIn(name);
		// The default is true, so this holds only when "register" is explicitly false.
		assertEquals(false, again.getBooleanExtra("register", true));
		assertEquals(registered.getUsrId(), AppFactory.getSession().getUsrId());
	}

	private Intent weiboSignIn(String account) throws Exception {
		final NewLoginActivity welcome = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
		welcome.findViewById(R.id.qq_weibo_login_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.uname)).setText(account);
		dialog.findViewById(R.id.weibo_login_button).performClick();
		final String ask = welcome.getString(R.string.weither_send_a_weibo_to_share_valravik);
		// The sign-in either finishes welcome or asks whether to post a share, and the condition
		// accepts either. && binds tighter than ||, and String.valueOf turns a null message into
		// "null", so equals returns false instead of throwing.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return welcome.isFinishing() || d.isShowing() && ask.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
		// Declining the share question lets the flow go on to the menu.
		if (!welcome.isFinishing())
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the work posted by the dialog button before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent menu = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		return menu;
	}
}
