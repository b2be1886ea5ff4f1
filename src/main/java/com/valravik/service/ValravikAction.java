/*
 * Holds the app's broadcast action names and a shared IntentFilter for most of them, so senders
 * and receivers match on the same strings.
 */
package com.valravik.service;

import android.content.IntentFilter;

/**
 * With only static members it serves as a constant holder, and being abstract it cannot be
 * instantiated directly.
 */
public abstract class ValravikAction {

	public static final String ACTION_RECEIVED_MESSAGE = "valravik.intent.action.RECEIVED_MESSAGE";
	public static final String ACTION_LOGIN_XMPP = "valravik.intent.action.LOGIN_XMPP";
	public static final String ACTION_SEND_MESSAGE = "valravik.intent.action.SEND_MESSAGE";
	public static final String ACTION_SEND_PACKET = "valravik.intent.action.SEND_PACKET";
	public static final String ACTION_RECEIVED_PRESENCE = "valravik.intent.action.RECEIVED_PRESENCE";
	/**
	 * StatusBarReceviedMessage sends this with an int action extra: 1 after a cart add or removal,
	 * 3 together with a contact extra after an accepted wink.
	 */
	public static final String ACTION_UPDATE_UI = "valravik.intent.action.UPDATE_UI";
	public static final String ACTION_MESSAGE_SENT = "valravik.intent.action.MESSAGE_SENT";
	public static final String ACTION_SMS_MESSAGE_SENT = "valravik.intent.action.SMS_MESSAGE_SENT";
	public static final String ACTION_SMS_MESSAGE_DELIVERY = "valravik.intent.action.SMS_MESSAGE_DELIVERY";
	public static final String ACTION_COLLECTION_UPDATE = "valravik.intent.action.COLLECTION_UPDATE";
	/**
	 * Error action has no filter here; its receiver reads "errMsg", "errCode" (or "action") and "downLoadUrl"
	 * extras.
	 */
	public static final String ACTION_APPLICATION_ERROR = "valravik.intent.action.APPLICATION_ERROR";
	/** Signature permission a sender of ACTION_RECEIVED_MESSAGE must hold, so other apps cannot fake messages. */
	public static final String PERMISSION_RECEIVED_MESSAGE = "com.valravik.permission.RECEIVED_MESSAGE";

	// broadcast receiver
	public static final IntentFilter CONNECT_CHANGE_FILTER = new IntentFilter(
			"android.net.conn.CONNECTIVITY_CHANGE");
	/**
	 * Each filter is one static instance built from its constant, so changing an action string
	 * keeps its filter in step; the connectivity filter above instead uses the platform's
	 * connectivity change action.
	 */
	public static final IntentFilter RECEIVED_PRESENCE_FILTER = new IntentFilter(
			ACTION_RECEIVED_PRESENCE);
	public static final IntentFilter SEND_MESSAGE_FILTER = new IntentFilter(
			ACTION_SEND_MESSAGE);
	public static final IntentFilter SEND_PACKET_FILTER = new IntentFilter(
			ACTION_SEND_PACKET);

	public static final IntentFilter MESSAGE_SENT_FILTER = new IntentFilter(
			ACTION_MESSAGE_SENT);

	public static final IntentFilter LOGIN_XMPP_FILTER = new IntentFilter(
			ACTION_LOGIN_XMPP);
	public static final IntentFilter RECEIVED_MESSAGE_FILTER = new IntentFilter(
			ACTION_RECEIVED_MESSAGE);
	public static final IntentFilter UPDATE_UI_FILTER = new IntentFilter(
			ACTION_UPDATE_UI);
	public static final IntentFilter SMS_MESSAGE_SENT_FILTER = new IntentFilter(
			ACTION_SMS_MESSAGE_SENT);
	public static final IntentFilter SMS_MESSAGE_DELIVERY_FILTER = new IntentFilter(
			ACTION_SMS_MESSAGE_DELIVERY);
	
	/**
	 * Unlike the others, this filter's name does not follow its action's name; it matches
	 * ACTION_COLLECTION_UPDATE.
	 */
	public static final IntentFilter COLLECTION_UI_UPDATE = new IntentFilter(
			ACTION_COLLECTION_UPDATE);

}
