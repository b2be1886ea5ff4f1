/*
 * Keeps the shared Smack connection logged in with the latest credentials and turns incoming chat
 * messages into broadcasts. init must run first: it takes the connection from JabberUtil and
 * registers the message listener, and newThreadCheckAndLogin does nothing while the connection is
 * null. login stores the credentials and starts or wakes a single background thread that retries
 * checkAndLogin with growing waits. user, password, changed and loginThread are shared across
 * threads and guarded by the XMPPUtil class monitor, which also serves as the wait and notify
 * channel.
 */
package com.xmpp;

import android.content.Intent;

import com.dalranix.core.utils.LogUtils;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;
import com.valravik.xmpp.JabberUtil;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 * XMPP连接: 后台登录、断线重登, 收到的消息以广播 valravik.intent.action.MESSAGE 发出
 */
public final class XMPPUtil {
	/**
	 * Ceiling for the retry wait in milliseconds; the wait doubles from 500 until it reaches this.
	 */
	private static final long MAX_RETRY_SLEEP = 60000;
	private static XMPPConnection connection;
	private static String user;
	private static String password;
	private static Thread loginThread;
	private static boolean changed;

	private static PacketListener messageListener = new PacketListener() {
		public void processPacket(Packet packet) {
			Message message = (Message) packet;
			// Error messages and those with a missing or empty body are dropped without a
			// broadcast.
			if (message.getError() != null || message.getBody() == null || message.getBody().length() == 0) {
				return;
			}
			int fromId;
			try {
				// A sender whose JID has no user part, or a non-numeric one, lands in the catch;
				// it is kept only when its bare address equals the server domain, and is then
				// attributed to JABBER_SYSTEM_ACCOUNT.
				fromId = Integer.parseInt(JabberUtil.fromJID(message.getFrom()));
			} catch (Exception e) {
				if (!Config.JABBER_SERVER.equals(StringUtils.parseBareAddress(message.getFrom()))) {
					return;
				}
				fromId = Config.JABBER_SYSTEM_ACCOUNT;
			}
			// The jabber:x:delay form is checked first, then urn:xmpp:delay; a delayed message
			// keeps its stamp as sentTime, any other message uses the current time.
			DelayInformation delay = (DelayInformation) message.getExtension("x", "jabber:x:delay");
			if (delay == null) {
				delay = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
			}
			Intent intent = new Intent("valravik.intent.action.MESSAGE");
			// Setting the package limits delivery to receivers in this app.
			intent.setPackage(ActivityGlobal.getContext().getPackageName());
			intent.putExtra("fromId", fromId);
			intent.putExtra("content", message.getBody());
			intent.putExtra("sentTime", delay != null ? delay.getStamp().getTime() : System.currentTimeMillis());
			ActivityGlobal.getContext().sendBroadcast(intent);
		}
	};

	public static synchronized void init() {
		// The null check makes repeated calls harmless, so the listener is added only once.
		if (connection == null) {
			connection = JabberUtil.getConnection();
			connection.addPacketListener(messageListener, new PacketTypeFilter(Message.class));
		}
	}

	/**
	 * 后台登录, 密码已经是MD5; 服务(LOGIN_XMPP)共用同一连接登录
	 */
	public static void login(String usr, String md5Pwd) {
		synchronized (XMPPUtil.class) {
			user = usr;
			password = md5Pwd;
			// changed plus notifyAll wakes a login thread sleeping in its retry wait, so the new
			// credentials are tried at once.
			changed = true;
			XMPPUtil.class.notifyAll();
		}
		newThreadCheckAndLogin();
		ActivityGlobal.getContext().sendOrderedBroadcast(new Intent("valravik.intent.action.LOGIN_XMPP"), null);
	}

	/**
	 * 新线程检查连接, 断开或未登录则重新登录, 失败后间隔递增重试(新的帐号密码立即重试)
	 */
	public static void newThreadCheckAndLogin() {
		synchronized (XMPPUtil.class) {
			// At most one login thread exists; none starts before credentials are set or before
			// init has run.
			if (loginThread != null || user == null || connection == null) {
				return;
			}
			loginThread = new Thread() {
				@Override
				public void run() {
					long sleep = 500;
					while (!checkAndLogin()) {
						synchronized (XMPPUtil.class) {
							try {
								// If login() changed the credentials during the last attempt the
								// wait is skipped; the delay still doubles, so waits run 500,
								// 1000, 2000 ms and so on, capped at 60000.
								if (!changed) {
									XMPPUtil.class.wait(sleep);
								}
							} catch (InterruptedException e) {
							}
						}
						sleep = Math.min(sleep * 2, MAX_RETRY_SLEEP);
					}
				}
			};
			loginThread.setName("XMPP login thread");
			loginThread.setDaemon(true);
			loginThread.start();
		}
	}

	private static boolean checkAndLogin() {
		String usr;
		String pwd;
		synchronized (XMPPUtil.class) {
			usr = user;
			pwd = password;
			// Credentials are copied under the class lock and changed is cleared, so a login()
			// during this attempt can be detected afterwards.
			changed = false;
		}
		try {
			synchronized (connection) {
				// A session authenticated as another user is dropped first; JabberUtil's
				// disconnect override keeps the registered listeners.
				if (connection.isAuthenticated() && !usr.equals(StringUtils.parseName(connection.getUser()))) {
					connection.disconnect();
				}
				if (!connection.isConnected()) {
					connection.connect();
				}
				if (!connection.isAuthenticated()) {
					connection.login(usr, pwd, Config.JABBER_RESOURCE);
				}
				// Wakes any thread waiting on the connection's monitor once it is connected and
				// authenticated.
				connection.notifyAll();
			}
			synchronized (XMPPUtil.class) {
				// The thread retires only if the credentials it used are still current; otherwise
				// it returns false and loops to log in with the new ones. Clearing loginThread
				// under the same lock means a concurrent login() either sees this thread still
				// running or is free to start a new one.
				if (usr.equals(user) && pwd.equals(password)) {
					loginThread = null;
					return true;
				}
			}
		} catch (Exception e) {
			// Any failure, including connect or authentication errors, is logged and reported as
			// false, so the loop waits and retries.
			LogUtils.log("XMPP login failed: " + e.getMessage());
		}
		return false;
	}
}
