/*
 * Contract for the XMPP layer: login and relogin, logout, sending domain messages or raw Smack
 * packets, and reacting to network-state changes through onReceive.
 */
package com.valravik.xmpp;

import android.net.NetworkInfo;

import org.jivesoftware.smack.packet.Packet;

public interface XMPPAccess {

	void login(String username, String password) throws TnXmppException;

	void reLogin();

	void logout();

	void sendMessage(com.valravik.domain.Message message) throws TnXmppException;

	void sendPacket(Packet packet) throws TnXmppException;

	void onReceive(NetworkInfo netInfo);
}
