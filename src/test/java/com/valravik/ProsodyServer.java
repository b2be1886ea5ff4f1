package com.valravik;

import java.io.IOException;
import java.net.Socket;
import java.util.ResourceBundle;

/** Starts the XMPP server (prosody, by tools/servers.sh) unless something listens on the configured jabber port. */
public final class ProsodyServer {

	public static synchronized void ensureRunning() throws IOException, InterruptedException {
		ResourceBundle config = ResourceBundle.getBundle("valravik_config");
		try {
			new Socket(config.getString("jabber_host").trim(), Integer.parseInt(config.getString("jabber_port").trim())).close();
			return;
		} catch (IOException e) {
		}
		if (new ProcessBuilder("tools/servers.sh", "start").inheritIO().start().waitFor() != 0)
			throw new IOException("tools/servers.sh start failed");
	}
}
