package com.valravik.stub;

import com.dalranix.core.utils.MD5Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.commands.AdHocCommandManager;
import org.jivesoftware.smackx.commands.AdHocCommandNote;
import org.jivesoftware.smackx.commands.RemoteCommand;

/**
 * Stand-in for the XMPP side of the app's server (the part behind ApiServer that talks to the XMPP server, prosody,
 * started by tools/servers.sh). Logged in as jabber_system_account (an admin of prosody) it keeps each account's XMPP
 * login (user = usrId, password = MD5 of the account password), makes chat partners presence contacts and pushes
 * the server's system messages as chat messages with a Base64 (UTF-8) body. Without prosody it only logs.
 */
public class XmppPush implements ApiServer.Push {
	private static final ResourceBundle CONFIG = ResourceBundle.getBundle("valravik_config");
	private static final String DOMAIN = CONFIG.getString("jabber_server").trim();
	private static final Set<String> related = Collections.synchronizedSet(new HashSet<String>());
	private static XMPPConnection system;
	private static boolean warned;

	public void send(int toUid, String text) {
		XMPPConnection c = system();
		if (c != null) {
			Message m = new Message(toUid + "@" + DOMAIN, Message.Type.chat);
			m.setBody(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
			c.sendPacket(m);
		}
	}

	/** A new account gets a fresh XMPP login (an old one of the same uid is deleted with its data); else a new password. */
	public static void account(int uid, String password, boolean isNew) {
		XMPPConnection c = system();
		if (c == null)
			return;
		String jid = uid + "@" + DOMAIN, md5 = MD5Utils.MD5(password);
		if (isNew)
			command(c, "delete-user", "accountjids", jid);
		command(c, isNew ? "add-user" : "change-user-password", "accountjid", jid, "password", md5, "password-verify", md5);
	}

	/** Makes a and b see each other's presence (once per pair): a asks, b approves and asks, a approves. */
	public static void relate(int a, String aPassword, int b, String bPassword) {
		if (system() != null && related.add(Math.min(a, b) + "_" + Math.max(a, b))) {
			presence(a, aPassword, b, Presence.Type.subscribe);
			presence(b, bPassword, a, Presence.Type.subscribed, Presence.Type.subscribe);
			presence(a, aPassword, b, Presence.Type.subscribed);
		}
	}

	/** Sends presences as uid; the login ends with an unavailable presence to the server, so no contact sees it. */
	private static void presence(int uid, String password, int to, Presence.Type... types) {
		XMPPConnection c = connect(String.valueOf(uid), MD5Utils.MD5(password), false);
		if (c != null) {
			for (Presence.Type type : types) {
				Presence p = new Presence(type);
				p.setTo(to + "@" + DOMAIN);
				c.sendPacket(p);
			}
			Presence end = new Presence(Presence.Type.unavailable);
			end.setTo(DOMAIN);
			c.disconnect(end);
		}
	}

	private static synchronized XMPPConnection system() {
		if (system == null || !system.isAuthenticated())
			system = connect(CONFIG.getString("jabber_system_account").trim(),
					CONFIG.getString("jabber_system_password").trim(), true);
		return system;
	}

	private static XMPPConnection connect(String user, String password, boolean online) {
		ConnectionConfiguration config = new ConnectionConfiguration(CONFIG.getString("jabber_host").trim(),
				Integer.parseInt(CONFIG.getString("jabber_port").trim()), DOMAIN);
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSendPresence(online);
		config.setReconnectionAllowed(false);
		XMPPConnection c = new XMPPConnection(config);
		try {
			c.connect();
			c.login(user, password, "server");
			return c;
		} catch (Exception e) {
			if (!online || !warned)
				System.err.println("XmppPush: no XMPP login for " + user + ": " + e);
			warned |= online;
			c.disconnect();
			return null;
		}
	}

	/** Runs one of prosody's admin commands (XEP-0133) with the given field answers. */
	private static void command(XMPPConnection c, String node, String... answers) {
		try {
			RemoteCommand command = AdHocCommandManager.getAddHocCommandsManager(c).getRemoteCommand(DOMAIN,
					"http://jabber.org/protocol/admin#" + node);
			command.execute();
			Form form = command.getForm().createAnswerForm();
			for (int i = 0; i < answers.length; i += 2)
				if (form.getField(answers[i]) != null)
					if ("jid-multi".equals(form.getField(answers[i]).getType()))
						form.setAnswer(answers[i], Arrays.asList(answers[i + 1]));
					else
						form.setAnswer(answers[i], answers[i + 1]);
			command.complete(form);
			for (AdHocCommandNote note : command.getNotes())
				if (note.getType() == AdHocCommandNote.Type.error && !"delete-user".equals(node))
					System.err.println("XmppPush: " + node + " " + answers[1] + ": " + note.getValue());
		} catch (Exception e) {
			System.err.println("XmppPush: " + node + " " + answers[1] + ": " + e);
		}
	}
}
