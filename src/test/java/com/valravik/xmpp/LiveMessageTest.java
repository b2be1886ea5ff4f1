/*
 * Runs the live messaging path end to end. Accounts log in as the app does, mail and block actions
 * go over HTTP through NetAccess, and each test waits for the XMPP push to land in the app's
 * database, preferences, notifications or broadcast Intents. logIn waits until JabberUtil's shared
 * connection is authenticated as the account, and awaitMail polls MessageDao for the conversation.
 * phone opens a second XMPP connection with the same credentials to play another device, which
 * triggers presence and the logged-in-elsewhere alert. Tests that start ValravikPushService
 * destroy it at the end.
 */
package com.valravik.xmpp;

import static com.valravik.Support.login;
import static com.valravik.Support.nextStarted;
import static com.valravik.Support.register;
import static com.valravik.Support.sim;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valravik.activity.AlertDialogActivity;
import com.valravik.activity.MainActivity;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Message;
import com.valravik.dto.Presence;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactDao;
import com.valravik.factory.MessageDao;
import com.valravik.net.NetAccess;
import com.valravik.net.QueueSendEmailUtil;
import com.valravik.service.ValravikPushService;
import com.valravik.system.Config;
import com.valravik.utils.Constants;
import com.valravik.utils.RecordLocationUtil;
import com.valravik.utils.ValravikUtil;

import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The live path: a mail sent over HTTP, the server's XMPP push (prosody), XMPPUtil's broadcast, fetch and save. */
@RunWith(RobolectricTestRunner.class)
public class LiveMessageTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void mailFromAReachesRunningAppOfB() throws Exception {
		// b is logged in before a sends, so the push reaches a running session. awaitMail returns
		// the message saved for b.
		Account a = register("1"), b = register("1");
		logIn(b);
		String text = "你好 " + System.nanoTime();
		assertTrue(NetAccess.sendEmail(a.getUsrId(), a.getPassword(), b.getUsrId(), text).getResult());
		assertEquals(text, awaitMail(b, a).getContent());
		// A notification must also be posted for the new mail.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getAllNotifications().isEmpty();
			}
		});
	}

	@Test
	public void mailSentWhileBOfflineArrivesAtNextLoginWithItsTime() throws Exception {
		Account a = register("1"), b = register("1");
		// Only a is logged in. The mail is queued from a's session, and a's mail on the server is
		// polled to know it left before b logs in.
		logIn(a);
		Message mail = new Message();
		mail.setReceiverId(b.getUsrId());
		mail.setContent("晚上好");
		long before = System.currentTimeMillis();
		QueueSendEmailUtil.sendEmail(mail);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<Message> sent = NetAccess.getEmail(a.getUsrId(), a.getPassword(), 2, 1, 0, 0).getResult();
				return sent != null && !sent.isEmpty();
			}
		});
		// before and after bracket the send. The 1.5 s sleep puts any time taken at b's login
		// outside that range, so the check shows the stored time is the send time and not the
		// fetch time.
		long after = System.currentTimeMillis();
		Thread.sleep(1500);
		logIn(b);
		long time = awaitMail(b, a).getSysTime();
		assertTrue(time >= before && time <= after);
	}

	@Test
	public void blockByAReachesBlockedMeListOfB() throws Exception {
		final Account a = register("1"), b = register("1");
		logIn(b);
		// a blocks b over HTTP while b is online.
		assertTrue(NetAccess.setBlack(a, b.getUsrId(), 1).getResult());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A comma is put before the stored string and around the id, so id 12 cannot match
				// inside 112. This relies on each stored id, including the last, being followed by
				// a comma.
				return ("," + AppFactory.getTNSharedPreferences().getString(Constants.YOU_IN_TA_BLACKLIST, ""))
						.contains("," + a.getUsrId() + ",");
			}
		});
	}

	@Test
	public void wrongPasswordFailsWith401AndAsksToLogInAgain() throws Exception {
		Account b = register("1");
		// The app's shared connection is dropped before logging in directly with XMPPAccessImpl.
		JabberUtil.getConnection().disconnect();
		XMPPAccessImpl access = new XMPPAccessImpl(null, null);
		try {
			// A wrong password must throw TnXmppException with code 401. The test then broadcasts
			// the error itself with errMsg and errCode extras.
			access.login(String.valueOf(b.getUsrId()), "wrong");
			fail();
		} catch (TnXmppException e) {
			assertEquals(401, e.getCode());
			app.sendOrderedBroadcast(new Intent("valravik.intent.action.APPLICATION_ERROR").putExtra("errMsg",
					e.getMessage()).putExtra("errCode", e.getCode()), null);
		} finally {
			// logout runs in finally so the connection does not carry into later tests.
			access.logout();
		}
		// Draining the main looper delivers the ordered broadcast, whose receiver must start
		// AlertDialogActivity with the password-changed action.
		shadowOf(Looper.getMainLooper()).idle();
		Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals(AlertDialogActivity.YOUR_PASSWORD_ALREADY_MODIFYED, dialog.getIntExtra("action", 0));
	}

	@Test
	public void appStartsPushServiceThatRecordsLocationAndRelaysPresence() throws Exception {
		final Account a = register("1"), b = register("1");
		logIn(b);
		assertTrue(NetAccess.sendEmail(a.getUsrId(), a.getPassword(), b.getUsrId(), "在吗").getResult());
		awaitMail(b, a);
		// b's location is set to 39.9, 116.4 through the LocationManager the app uses, and a
		// records 39.9, 116.5. At latitude 39.9, a 0.1° longitude step is about 111.3 km × cos
		// 39.9° × 0.1 ≈ 8.5 km, hence the 8000–9000 window once b's position reaches the server.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		shadowOf(RecordLocationUtil.getLocationManager(app)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		sim();
		AppFactory.setPhotoCompress(Integer.valueOf(Config.PHOTO_COMPRESS_LOW));
		Robolectric.buildActivity(MainActivity.class).setup();
		final Intent[] started = new Intent[1];
		// Robolectric only records the service Intent that MainActivity starts, so the service is
		// created by hand from that Intent.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
				return started[0] != null;
			}
		});
		ServiceController<ValravikPushService> service = Robolectric.buildService(ValravikPushService.class, started[0])
				.create();
		assertTrue(NetAccess.recordLocation(a.getUsrId(), a.getPassword(), 116.5, 39.9, 0).getResult());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Contact seen = new Contact();
				seen.setUsrId(b.getUsrId());
				NetAccess.getMemberInfo(a, 100, 100, seen);
				return seen.getDistance() > 8000 && seen.getDistance() < 9000;
			}
		});
		// Logging a in from another connection makes presence for a arrive. The test waits for a
		// RECEIVED_PRESENCE broadcast from a and for the stored contact row for a to show preType
		// 1.
		XMPPConnection phoneOfA = phone(a);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
					if ("valravik.intent.action.RECEIVED_PRESENCE".equals(i.getAction())
							&& a.getUsrId().equals(((Presence) i.getSerializableExtra("presence")).getFrom()))
						return ContactDao.get().findContactByUsrId(AppFactory.getSession().getId(), a.getUsrId())
								.getPreType() == 1;
				return false;
			}
		});
		phoneOfA.disconnect();
		service.destroy();
	}

	@Test
	public void loginOnAnotherPhoneShowsLoggedInElsewhere() throws Exception {
		Account b = register("1");
		logIn(b);
		// The service logs in on its own. The test waits for CONNECTED before the second login
		// with the same resource displaces it.
		ServiceController<ValravikPushService> service = Robolectric.buildService(ValravikPushService.class).create();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return XMPPAccessImpl.state == XMPPAccessImpl.ConnectionState.CONNECTED; // the service has logged in
			}
		});
		phone(b).disconnect();
		// The displaced session must start the alert with the LOGIN_IN_OTHER_PLACE action.
		assertEquals(AlertDialogActivity.LOGIN_IN_OTHER_PLACE, nextStarted().getIntExtra("action", 0));
		service.destroy();
	}

	/** The account logged in to XMPP as the app does, from another phone. */
	private static XMPPConnection phone(Account account) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(Config.JABBER_HOST, Config.JABBER_PORT,
				Config.JABBER_SERVER);
		// SASL is turned off and the password is passed through ValravikUtil.md5 before login,
		// with the app's resource.
		config.setSASLAuthenticationEnabled(false);
		XMPPConnection phone = new XMPPConnection(config);
		phone.connect();
		phone.login(String.valueOf(account.getUsrId()), ValravikUtil.md5(account.getPassword()), Config.JABBER_RESOURCE);
		return phone;
	}

	/** Logs in as the login screen does; the app then logs in to XMPP in the background. */
	private static void logIn(Account account) throws Exception {
		login(account);
		// The trailing @ makes the prefix match only this user id, not a longer id that starts
		// with the same digits.
		final String user = account.getUsrId() + "@";
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				XMPPConnection c = JabberUtil.getConnection();
				return c.isAuthenticated() && c.getUser().startsWith(user);
			}
		});
	}

	private static Message awaitMail(final Account to, final Account from) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MessageDao.get().findConversaionMessages(to.getUsrId(), from.getUsrId(), 1, 0) != null;
			}
		});
		return MessageDao.get().findConversaionMessages(to.getUsrId(), from.getUsrId(), 1, 0).get(0);
	}
}
