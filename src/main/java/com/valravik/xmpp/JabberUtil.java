/*
 * Holds the one XMPP connection shared by the app and converts between user ids and JIDs on the
 * configured server. getConnection builds it lazily under the class lock without connecting it, so
 * callers must connect and log in themselves.
 */
package com.valravik.xmpp;

import com.valravik.system.Config;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public final class JabberUtil {

	private static XMPPConnection connection;

	/**
	 * 共享的XMPP连接(未连接), 断开重连后保留监听. 不用SASL: Android没有javax.security.sasl, 用jabber:iq:auth登录
	 */
	public static synchronized XMPPConnection getConnection() {
		if (connection == null) {
			ConnectionConfiguration config = new ConnectionConfiguration(
					Config.JABBER_HOST, Config.JABBER_PORT, Config.JABBER_SERVER);
			config.setSASLAuthenticationEnabled(false);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setReconnectionAllowed(true);
			connection = new XMPPConnection(config) {
				// XMPPUtil和服务共用此连接: disconnect()会清除所有监听, 断开后恢复
				@Override
				public synchronized void disconnect(Presence unavailablePresence) {
					// recvListeners is copied before super.disconnect and restored after it, so
					// packet listeners registered once, such as XMPPUtil's message listener,
					// survive a disconnect and reconnect.
					Map<PacketListener, ListenerWrapper> listeners = new HashMap<PacketListener, ListenerWrapper>(
							recvListeners);
					super.disconnect(unavailablePresence);
					recvListeners.putAll(listeners);
				}
			};
		}
		return connection;
	}

	public static String toJID(String uid) {
		return uid + "@" + Config.JABBER_SERVER;
	}

	/**
	 * JID的用户部分; 没有用户部分(如服务器域名)时抛出异常
	 */
	public static String fromJID(String jid) {
		if (jid == null) {
			return null;
		}
		// For '123@server' this returns '123'; a bare domain without '@' throws, which callers can
		// use to recognize server-sent packets.
		int at = jid.indexOf('@');
		if (at < 0) {
			throw new IllegalArgumentException("no user in jid " + jid);
		}
		return jid.substring(0, at);
	}
}
