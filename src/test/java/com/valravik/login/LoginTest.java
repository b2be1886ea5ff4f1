/*
 * Checks logging in through the screens, the refusal of bad input, and automatic login when
 * MainActivity is built again after clearSession. loginScreen reaches LoginOrRegisterActivity
 * through NewLoginActivity's old-user button. logIn types credentials there and returns the intent
 * from nextStarted. Accounts come from register, and login points the app's session at one of
 * them. The block test also reads the server through NetAccess and the app's block check through
 * Permission.
 */
package com.valravik.login;

import static com.valravik.Support.PASSWORD;
import static com.valravik.Support.contact;
import static com.valravik.Support.login;
import static com.valravik.Support.newLogin;
import static com.valravik.Support.nextStarted;
import static com.valravik.Support.register;
import static com.valravik.Support.signUp;
import static com.valravik.Support.sim;
import static com.valravik.Support.type;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valravik.R;
import com.valravik.activity.ChatActivity;
import com.valravik.activity.LoginOrRegisterActivity;
import com.valravik.activity.MainActivity;
import com.valravik.activity.MenuActivity;
import com.valravik.activity.MobileCertificationActivity;
import com.valravik.activity.NewLoginActivity;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.factory.AppFactory;
import com.valravik.factory.Permission;
import com.valravik.net.NetAccess;
import com.valravik.system.Config;
import com.valravik.utils.ValravikUtil;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		sim();
	}

	/**
	 * Builds the login form the way a user reaches it, checking on the way that the old-user
	 * button sets the "login" extra to true.
	 */
	private LoginOrRegisterActivity loginScreen() {
		NewLoginActivity welcome = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
		welcome.findViewById(R.id.mainOldUserLoginButton).performClick();
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("login", false));
		return Robolectric.buildActivity(LoginOrRegisterActivity.class, intent).setup().get();
	}

	/**
	 * Returns whatever nextStarted yields after the click, so each caller asserts the target
	 * itself.
	 */
	private Intent logIn(final Activity screen, String login, String password) throws Exception {
		type(screen, R.id.username, login);
		type(screen, R.id.password, password);
		screen.findViewById(R.id.loginButton).performClick();
		return nextStarted();
	}

	@Test
	public void existingUserLogsInToMenuKnowingWhoBlockedHim() throws Exception {
		Account a = register("2", "netname", "老王"), her = register("1");
		final LoginOrRegisterActivity screen = loginScreen();
		login(a); // the app is logged in when she blocks him, and is told so
		assertTrue(NetAccess.setBlack(her, a.getUsrId(), 1).getResult());
		// blocker is her, as seen from a's side.
		final Contact blocker = contact(a, her);
		// The app knows of the block once Permission.checkBlackListReturnString returns non-null
		// for her. This is awaited both before and after the form login, so the knowledge must
		// survive logging in through the screen.
		Callable<Boolean> known = new Callable<Boolean>() {
			public Boolean call() {
				return Permission.checkBlackListReturnString(screen, blocker) != null;
			}
		};
		waitFor(known);
		Intent menu = logIn(screen, a.getLogin(), PASSWORD);
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		// The default passed is true, so this holds only when the menu intent explicitly carries
		// "register" as false.
		assertFalse(menu.getBooleanExtra("register", true));
		Account session = AppFactory.getSession();
		assertEquals(a.getUsrId(), session.getUsrId());
		assertEquals("老王", session.getProfile().getNetname());
		waitFor(known);
		Intent chat = new Intent(screen, ChatActivity.class).putExtra("contact", blocker);
		// A ChatActivity opened for a contact who blocked the user finishes during setup and shows
		// the you_in_ta_blacklist toast.
		assertTrue(Robolectric.buildActivity(ChatActivity.class, chat).setup().get().isFinishing());
		assertEquals(screen.getString(R.string.you_in_ta_blacklist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordShowsErrorAndStays() throws Exception {
		Account a = register("1", "netname", "小红");
		final LoginOrRegisterActivity screen = loginScreen();
		type(screen, R.id.username, a.getLogin());
		type(screen, R.id.password, "wrong1");
		screen.findViewById(R.id.loginButton).performClick();
		// The error arrives as a toast after the click, so the test waits for any toast before
		// checking its text.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// A failed login leaves the form open, starts nothing and leaves the session not logged
		// in.
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(AppFactory.getSession().isLogined());
	}

	@Test
	public void screenRefusesEmptyFieldAndShortPassword() {
		LoginOrRegisterActivity login = loginScreen();
		// With every field empty, the click must stop at the first check, the login-name prompt.
		login.findViewById(R.id.loginButton).performClick();
		assertEquals("请输入登录邮箱", ShadowToast.getTextOfLatestToast());

		Intent intent = new Intent().putExtra("register", true);
		LoginOrRegisterActivity register = Robolectric.buildActivity(LoginOrRegisterActivity.class, intent).setup()
				.get();
		register.findViewById(R.id.manRegisterButton).performClick();
		String login2 = newLogin();
		// The five-character "12345" is refused with the password prompt, while RegisterTest's
		// seven-character "secret1" goes through.
		signUp(register, login2, "12345", "阿杰");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// The server refusing this pair shows that the refused sign-up created no account.
		assertFalse(NetAccess.login(login2, "12345").isSuccess());
	}

	@Test
	public void autoLoginAfterAppIsMadeAnew() throws Exception {
		Account a = register("2", "netname", "阿强");
		logIn(loginScreen(), a.getLogin(), PASSWORD);
		// Setting a compression level first keeps the compression question seen in GuestTest from
		// appearing, so MainActivity's next start can be read directly.
		AppFactory.setPhotoCompress(Integer.valueOf(Config.PHOTO_COMPRESS_LOW));
		// After the in-memory session is dropped, the usrId checked below must come back through
		// MainActivity's launch.
		AppFactory.clearSession();

		Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = nextStarted();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(a.getUsrId(), AppFactory.getSession().getUsrId());
	}

	@Test
	public void autoLoginWithUnverifiedMobileAsksToVerify() throws Exception {
		Account a = register("1", "netname", "阿美");
		logIn(loginScreen(), a.getLogin(), PASSWORD);
		// Once a mobile number is marked for this usrId, the same launch goes to
		// MobileCertificationActivity with "review" true instead of MenuActivity.
		ValravikUtil.markCertificationMobile(a.getUsrId(), "13900139000");
		AppFactory.setPhotoCompress(Integer.valueOf(Config.PHOTO_COMPRESS_LOW));
		AppFactory.clearSession();

		Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = nextStarted();
		assertEquals(MobileCertificationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("review", false));
	}
}
