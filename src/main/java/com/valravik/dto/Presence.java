/*
 * Carries a presence as plain int codes and converts it to and from Smack's Presence packet.
 * toXMPPPresence builds the Smack packet through getXMPPPresenceType and getXMPPPresenceMode, and
 * attaches from and to addresses only for positive ids. toValravikPresence goes the other way: it
 * parses ids from the packet's addresses and maps its enums back through the two private lookups.
 * The int codes are the constants declared at the end of the class.
 */
package com.valravik.dto;

import com.valravik.xmpp.JabberUtil;

public class Presence extends Packet {
	/**
	 * Defaults to available with priority 1, so a presence built with the no-argument constructor
	 * is an available presence.
	 */
	private int type = type_available;
	private int priority = 1;
	private String status;
	/**
	 * Left at 0 by the no-argument constructor, which matches no mode_ constant, so such a
	 * presence converts to Smack mode dnd.
	 */
	private int mode;

	public Presence() {
	}

	/**
	 * Stores the codes as given without checking them against the constants; an out-of-range code
	 * only shows up at conversion, where it falls back to a default.
	 */
	public Presence(int type, String status, int priority, int mode) {
		this.type = type;
		this.status = status;
		this.priority = priority;
		this.mode = mode;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * convert to Smack Presence
	 * 
	 * @return Smack Presence
	 */
	public org.jivesoftware.smack.packet.Presence toXMPPPresence() {
		org.jivesoftware.smack.packet.Presence.Type type = getXMPPPresenceType();
		org.jivesoftware.smack.packet.Presence.Mode mode = getXMPPPresenceMode();
		org.jivesoftware.smack.packet.Presence pre = new org.jivesoftware.smack.packet.Presence(
				type, status, priority, mode);
		// An id of 0 or below leaves the address unset on the Smack packet, for example the 0 that
		// toValravikPresence keeps after a failed parse.
		if (from > 0) {
			pre.setFrom(JabberUtil.toJID(String.valueOf(from)));
		}
		if (to > 0) {
			pre.setTo(JabberUtil.toJID(String.valueOf(to)));
		}
		return pre;
	}

	/**
	 * get Smack Type
	 */
	public org.jivesoftware.smack.packet.Presence.Type getXMPPPresenceType() {
		org.jivesoftware.smack.packet.Presence.Type tpe = org.jivesoftware.smack.packet.Presence.Type.available;
		// An unknown type code silently maps to available, while the reverse mapping in
		// getValravikPresenceType also defaults to type_available.
		switch (type) {
		case type_available:
			tpe = org.jivesoftware.smack.packet.Presence.Type.available;
			break;
		case type_unavailable:
			tpe = org.jivesoftware.smack.packet.Presence.Type.unavailable;
			break;
		case type_subscribe:
			tpe = org.jivesoftware.smack.packet.Presence.Type.subscribe;
			break;
		case type_subscribed:
			tpe = org.jivesoftware.smack.packet.Presence.Type.subscribed;
			break;
		case type_unsubscribe:
			tpe = org.jivesoftware.smack.packet.Presence.Type.unsubscribe;
			break;
		case type_unsubscribed:
			tpe = org.jivesoftware.smack.packet.Presence.Type.unsubscribed;
			break;
		case type_error:
			tpe = org.jivesoftware.smack.packet.Presence.Type.error;
			break;
		}
		return tpe;

	}

	/**
	 * get Smack Mode
	 */
	public org.jivesoftware.smack.packet.Presence.Mode getXMPPPresenceMode() {
		// Starts at dnd, so any code other than 1 to 5, including the unset 0, converts to dnd;
		// for example, mode 9 gives dnd.
		org.jivesoftware.smack.packet.Presence.Mode md = org.jivesoftware.smack.packet.Presence.Mode.dnd;
		switch (mode) {
		case mode_available:
			md = org.jivesoftware.smack.packet.Presence.Mode.available;
			break;
		case mode_away:
			md = org.jivesoftware.smack.packet.Presence.Mode.away;
			break;
		case mode_chat:
			md = org.jivesoftware.smack.packet.Presence.Mode.chat;
			break;
		case mode_dnd:
			md = org.jivesoftware.smack.packet.Presence.Mode.dnd;
			break;
		case mode_xa:
			md = org.jivesoftware.smack.packet.Presence.Mode.xa;
			break;
		}
		return md;
	}

	/**
	 * convert to Valravik Presence
	 */
	public static Presence toValravikPresence(
			org.jivesoftware.smack.packet.Presence packet) {
		// Each id is parsed in its own try, so a bad sender address does not lose a valid
		// recipient; any exception from the conversion or the parse is ignored and leaves that id
		// 0.
		int from = 0;
		int to = 0;
		try {
			from = Integer
					.parseInt(JabberUtil.fromJID(packet
							.getFrom()));
		} catch (Exception e) {
		}
		try {
			to = Integer.parseInt(JabberUtil.fromJID(packet.getTo()));
		} catch (Exception e) {
		}
		Presence pre = new Presence();
		pre.setFrom(from);
		pre.setTo(to);
		pre.setPriority(packet.getPriority());
		pre.setType(getValravikPresenceType(packet.getType()));
		pre.setStatus(packet.getStatus());
		pre.setMode(getValravikPresenceMode(packet.getMode()));
		return pre;
	}

	/**
	 * get Valravik Mode
	 */
	private static int getValravikPresenceMode(
			org.jivesoftware.smack.packet.Presence.Mode packetMode) {
		// A packet mode that matches no branch, including null, yields mode_available, whereas the
		// forward mapping defaults to dnd.
		int result = mode_available;
		if (org.jivesoftware.smack.packet.Presence.Mode.available == packetMode) {
			result = mode_available;
		} else if (org.jivesoftware.smack.packet.Presence.Mode.away == packetMode) {
			result = mode_away;
		} else if (org.jivesoftware.smack.packet.Presence.Mode.chat == packetMode) {
			result = mode_chat;
		} else if (org.jivesoftware.smack.packet.Presence.Mode.dnd == packetMode) {
			result = mode_dnd;
		} else if (org.jivesoftware.smack.packet.Presence.Mode.xa == packetMode) {
			result = mode_xa;
		}

		return result;
	}

	/**
	 * get Valravik Type
	 */
	private static int getValravikPresenceType(
			org.jivesoftware.smack.packet.Presence.Type type) {
		// A null or unmatched packet type yields type_available.
		int result = type_available;
		if (org.jivesoftware.smack.packet.Presence.Type.available == type) {
			result = type_available;
		} else if (org.jivesoftware.smack.packet.Presence.Type.subscribe == type) {
			result = type_subscribe;
		} else if (org.jivesoftware.smack.packet.Presence.Type.subscribed == type) {
			result = type_subscribed;
		} else if (org.jivesoftware.smack.packet.Presence.Type.unavailable == type) {
			result = type_unavailable;
		} else if (org.jivesoftware.smack.packet.Presence.Type.unsubscribe == type) {
			result = type_unsubscribe;
		} else if (org.jivesoftware.smack.packet.Presence.Type.unsubscribed == type) {
			result = type_unsubscribed;
		} else if (org.jivesoftware.smack.packet.Presence.Type.error == type) {
			result = type_error;
		}
		return result;
	}

	/**
	 * Type codes 1 to 7 map one to one onto Smack's Presence.Type values; a new code needs a case
	 * in getXMPPPresenceType and a branch in getValravikPresenceType, or it converts to available.
	 */
	public static final int type_available = 1;// 可用
	public static final int type_unavailable = 2;// 不可用
	public static final int type_subscribe = 3;// 发出订阅//发出想添加好友的请求
	public static final int type_subscribed = 4;// 同意
	public static final int type_unsubscribe = 5;// 删除
	public static final int type_unsubscribed = 6;// 不同意
	public static final int type_error = 7;// 错误

	/**
	 * Mode codes are numbered separately from type codes, so the same int means different things
	 * in type and mode; an unmatched mode code maps to dnd toward Smack.
	 */
	public static final int mode_chat = 1;// 空闲
	public static final int mode_available = 2;// 在线
	public static final int mode_away = 3;// 离开
	public static final int mode_xa = 4;// 挂起
	public static final int mode_dnd = 5;// 请勿打扰
}
