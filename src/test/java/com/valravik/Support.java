package com.valravik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.szcs.mcs.one.IMcsService;
import com.valravik.activity.EditAccountActivity;
import com.valravik.activity.EditViewProfileActivity;
import com.valravik.activity.ExitActivity;
import com.valravik.activity.MainActivity;
import com.valravik.activity.MenuFirstPanel;
import com.valravik.activity.MenuFivePanel;
import com.valravik.activity.MenuFivePanel_MoreList;
import com.valravik.activity.SettingActivity;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.dto.NotificationConfig;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.QueueReadEmailUtil;
import com.valravik.net.QueueSendEmailUtil;
import com.valravik.stub.ApiServer;
import com.valravik.system.Config;
import com.valravik.system.GlobalData;
import com.valravik.ui.ActivityGlobal;
import com.valravik.utils.ConnectionChangeReceiver;
import com.valravik.utils.RecordLocationUtil;
import com.valravik.xmpp.JabberUtil;
import com.valravik.xmpp.XMPPAccessImpl;
import com.xmpp.XMPPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared test support. As a Robolectric plugin (META-INF/services) it runs before each test makes the application:
 * the app's process state is set as a new process has it (the JVM and the app's statics outlive a test) and the API
 * stand-in and the XMPP server are started. Then: accounts on the stand-in, a logged-in session, a SIM, waiting for
 * background work with the main looper idled, dialogs and the stand-in's test hooks.
 */
public final class Support implements TestEnvironmentLifecyclePlugin {
	public static final String PASSWORD = "secret1";
	public static final File STUB = new File(System.getProperty("api.stub.dir", "target/api-stub"));
	private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();
	private static int count;

	public void onSetupApplicationState() {
		try {
			newProcess();
			ApiServer.ensureRunning();
			prosody();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void newProcess() throws Exception {
		((Collection<?>) field(AppFactory.class, "onAccountChangedListeners").get(null)).clear();
		AppFactory.clearSession();
		XMPPConnection connection = (XMPPConnection) field(JabberUtil.class, "connection").get(null);
		if (connection != null)
			connection.disconnect();
		for (String name : new String[] { "connection", "user", "password", "loginThread" })
			field(XMPPUtil.class, name).set(null, null);
		field(JabberUtil.class, "connection").set(null, null);
		XMPPAccessImpl.state = XMPPAccessImpl.ConnectionState.DISCONNECTED;
		XMPPAccessImpl.netState = null;
		((Collection<?>) field(QueueSendEmailUtil.class, "queue").get(null)).clear();
		((Collection<?>) field(QueueReadEmailUtil.class, "queue").get(null)).clear();
		field(NotificationConfig.class, "config").set(null, null);
		field(RecordLocationUtil.class, "locationManager").set(null, null);
		field(RecordLocationUtil.class, "lastRecLoc").set(null, null);
		field(RecordLocationUtil.class, "lastUsrId").set(null, -1);
		RecordLocationUtil.clearLastLoc();
		field(ConnectionChangeReceiver.class, "networkType").set(null, -1);
		field(ConnectionChangeReceiver.class, "connectionChangeReceiverRegister").set(null, false);
		field(MenuFivePanel.class, "checkStatus").set(null, false);
		field(MenuFivePanel_MoreList.class, "checkStatus").set(null, false);
		field(SettingActivity.class, "submitFeedBacking").set(null, false);
		field(EditAccountActivity.class, "lastModifiedTime").set(null, 0L);
		ActivityGlobal.showing = false;
		MenuFirstPanel.onDestroy(null);
		ExitActivity.activitys.clear();
		GlobalData.clear();
		MainActivity.payService = null;
		IMcsService.StandIn.setPaid(false);
		Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER); // each application chains its handler to the one before
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Starts the XMPP server (prosody, by tools/servers.sh) unless something listens on the configured port. */
	private static void prosody() throws IOException, InterruptedException {
		ResourceBundle config = ResourceBundle.getBundle("valravik_config");
		try {
			new Socket(config.getString("jabber_host").trim(), Integer.parseInt(config.getString("jabber_port").trim()))
					.close();
		} catch (IOException e) {
			if (new ProcessBuilder("tools/servers.sh", "start").inheritIO().start().waitFor() != 0)
				throw new IOException("tools/servers.sh start failed");
		}
	}

	public static String newLogin() {
		return "u" + System.nanoTime() + "_" + (count++) + "@test.example";
	}

	/** An account made on the stand-in as another phone would, with the given profile fields (name, value...). */
	public static Account register(String gender, String... profile) {
		Account a = NetAccess.register(newLogin(), PASSWORD, gender).getResult();
		HashMap<String, String> edit = new HashMap<String, String>();
		for (int i = 0; i + 1 < profile.length; i += 2)
			edit.put(profile[i], profile[i + 1]);
		if (!edit.isEmpty())
			assertTrue(NetAccess.editProfileMore(a, edit).getResult());
		return a;
	}

	/** Logs the account in as the login screen does; returns a copy of the session. */
	public static Account login(Account a) {
		AppFactory.saveSession(NetAccess.login(a.getLogin(), a.getPassword()).getResult());
		return AppFactory.getSession().copy();
	}

	/** The member as the viewer's app fetches it. */
	public static Contact contact(Account viewer, Account member) {
		return NetAccess.getMemberInfo(viewer, 100, 100, new Contact(null, member.getUsrId())).getResult().get(0);
	}

	/** A SIM in the phone: the paying build refuses to run without one. */
	public static void sim() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
	}

	/** Polls the condition, running what background work posted to the main looper, for up to 30 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the next screen the app opens. */
	public static Intent nextStarted() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
			}
		});
		return next[0];
	}

	/** Whether the list or grid shows the member. */
	public static boolean shows(AdapterView<?> view, Account member) {
		for (int i = 0; view != null && i < view.getCount(); i++)
			if (view.getItemAtPosition(i) instanceof Contact
					&& member.getUsrId().equals(((Contact) view.getItemAtPosition(i)).getUsrId()))
				return true;
		return false;
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Fills the registration form of the login-or-register screen and sends it. */
	public static void signUp(Activity screen, String login, String password, String nickname) {
		type(screen, R.id.r_username, login);
		type(screen, R.id.r_password, password);
		type(screen, R.id.r_r_password, password);
		type(screen, R.id.nickname, nickname);
		screen.findViewById(R.id.registerButton).performClick();
	}

	public static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a dialog button; the dialog hands the click to its listener through the main looper. */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the positive button of the latest dialog. */
	public static void confirm() {
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	/** A context menu item for the list row at position. */
	public static RoboMenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	/** Calls a test hook of the API stand-in with the given names and values; returns its answer. */
	public static String stub(String hook, String... params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2)
			query.append(i == 0 ? "?" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		// not left open for reuse: after the "stop" hook the next request must find no server
		HttpURLConnection conn = (HttpURLConnection) new URL(Config.NET_ACCESS_SERVER_URL_1.replace("/api", "/stub/") + hook
				+ query).openConnection();
		try {
			return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		} finally {
			conn.disconnect();
		}
	}

	/** An app package the stand-in serves; returns its download address. */
	public static String apk(String name) throws Exception {
		File apps = new File(STUB, "files/apps");
		apps.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(apps, name));
		out.write(new byte[2048]);
		out.close();
		return Config.NET_ACCESS_SERVER_URL_1.replace("/api", "/files/apps/") + name;
	}

	/** A log the stand-in writes (feedback, bug reports, reports). */
	public static String log(String name) throws Exception {
		File file = new File(STUB, name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	/** A profile screen, once its base section has arrived. */
	public static EditViewProfileActivity profile(Intent intent) throws Exception {
		final EditViewProfileActivity activity = Robolectric.buildActivity(EditViewProfileActivity.class,
				intent.setClass(RuntimeEnvironment.getApplication(), EditViewProfileActivity.class)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loaded(activity);
			}
		});
		return activity;
	}

	/** The base section of a profile has arrived: the header shows the nickname (or the id). */
	public static boolean loaded(Activity screen) {
		return ((TextView) screen.findViewById(R.id.tn_edit_profile_nickname)).getText().length() > 0;
	}
}
