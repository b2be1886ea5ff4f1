/*
 * Turns an incoming chat message broadcast into a status-bar notification and, for marked system
 * messages, updates the stored contact list. onReceive works with the ordered broadcast's result
 * extras, then setDefault builds the tap target through generateIntentByMessageType, runs
 * handleLogicByMessage and posts the notification. Cart-add and wink-accept fetch member data on
 * an AsyncTask worker thread and apply the result on the main thread, while cart removal uses the
 * local database at once. Each contact change ends in an ACTION_UPDATE_UI broadcast.
 */
package com.valravik.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valravik.R;
import com.valravik.activity.ChatActivity;
import com.valravik.activity.MemberListActivity;
import com.valravik.activity.WinkViewForFemaleActivity;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Message;
import com.valravik.domain.Profile;
import com.valravik.dto.NotificationConfig;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactDao;
import com.valravik.factory.ProfileDao;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.service.ValravikAction;
import com.valravik.system.Config;
import com.valravik.utils.StringUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatusBarReceviedMessage extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// getResultExtras(true) creates the result bundle if there is none, so the flag written
		// here reaches later receivers of an ordered broadcast, and a chatrecevied flag set by an
		// earlier receiver suppresses the notification.
		Bundle bundle = getResultExtras(true);
		bundle.putBoolean("messagestatusbarreceived", true);
		if (!bundle.getBoolean("chatrecevied",
				false)) {
			Message message = (Message) intent
					.getSerializableExtra("message");
			boolean isPlay = intent.getBooleanExtra("isPlay", true);
			// Zero defaults means no default sound, vibration or lights, so with isPlay false the
			// notification posts silently; an absent isPlay extra counts as true.
			int defaults = 0;
			if (isPlay)
				defaults = NotificationConfig.onNfc();

			System.out.println("dddddddddd: " + isPlay + "   " + defaults);
			setDefault(context, defaults, message);
		}
	}

	/**
	 * The sender id and name form a minimal Contact that is handed to the chat screen when the
	 * message opens one; side-effect handlers run before the notification is posted.
	 */
	private void setDefault(Context context, int defaults, Message message) {
		Contact contact = new Contact();
		contact.setUsrId(message.getSenderId());
		Profile profile = new Profile();
		profile.setNetname(message.getSenderName());
		contact.setProfile(profile);
		contact.setPreType(1);
		Intent intent = generateIntentByMessageType(context, message, contact);
		handleLogicByMessage(context, message);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		String contentText = new StringBuffer().append(message.getSenderName())
				.append(context.getString(R.string.dexiaoxi)).append(
						message.getContent()).toString();
		contentText = StringUtil.filter(contentText);
		Notification notification = new Notification(R.drawable.logo,
				contentText, message.getSysTime());
		notification.setLatestEventInfo(context, context
				.getString(R.string.app_name), contentText, contentIntent);
		notification.defaults = defaults;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out
				.println("dddddddddd:  mNotificationManager.notify "
						+ notification.defaults);
		// The id is one fixed constant, so each new message replaces the notification already
		// shown instead of adding another.
		mNotificationManager.notify(R.layout.chat, notification);
	}

	/**
	 * Markers are tested in order and the first match wins; an ordinary chat message matches none
	 * and changes no contacts.
	 */
	private void handleLogicByMessage(Context context, Message message) {
		// 添加到心情车
		if (message.isMark("<!---msg_type=add_cart--->")) {
			handleAddCart(context, message);
		}
		// 从心情车移除
		else if (message.isMark("<!---msg_type=kick_cart--->")) {
			handleKickCart(context, message);
		}
		// 同意 wink
		else if (message.isMark("<!---msg_type=accept_wink--->")) {
			handleAcceptWink(context, message);
		}
	}

	/**
	 * Finds the first digit run after prof_id= that is closed by an ampersand: content with
	 * prof_id=123&t=1 yields 123, while prof_id=123 at the very end does not match and the handler
	 * does nothing.
	 */
	private static final Pattern add_cart_pattern = Pattern
			.compile("prof_id=(\\d+)&");

	private void handleAddCart(final Context context, Message message) {
		Matcher matcher = add_cart_pattern.matcher(message.getContent());
		if (matcher.find()) {
			final Integer uid = Integer.decode(matcher.group(1));
			final Account session = AppFactory.getSession();
			final Contact finalContact = new Contact(session, uid);
			// doInBackground does the network call off the main thread; onPostExecute runs on the
			// main thread and saves and broadcasts only when a contact came back.
			new AsyncTask<Void, Void, Contact>() {
				@Override
				protected Contact doInBackground(Void... voids) {
					NetResult<ArrayList<Contact>> netResult = NetAccess
							.getMemberInfo(session, Config.ITEM_PHOTO_WIDTH,
									Config.ITEM_PHOTO_HEIGHT, finalContact);
					Contact contact = null;
					if (null != netResult && netResult.isSuccess()
							&& null != netResult.getResult()
							&& !netResult.getResult().isEmpty()) {
						ArrayList<Contact> contacts = netResult.getResult();
						// Only the first contact is used.
						contact = contacts.get(0);
					}
					return contact;
				}

				@Override
				protected void onPostExecute(Contact contact) {
					if (contact != null) {
						notifyUiUpdateAndAddToJabberFriend(context, contact,
								true);
					}
				}

			}.execute();

		}
	}

	private static final Pattern kick_cart_pattern = Pattern
			.compile("prof_id=(\\d+)&");

	/**
	 * Removal needs no network: the contact is looked up locally by session id and extracted user
	 * id, and an unknown user is ignored.
	 */
	private void handleKickCart(Context context, Message message) {
		Matcher matcher = kick_cart_pattern.matcher(message.getContent());
		if (matcher.find()) {
			Integer uid = Integer.decode(matcher.group(1));
			ContactDao contactDao = ContactDao.get();
			Contact contact = contactDao.findContactByUsrId(AppFactory
					.getSession().getId(), uid);
			if (contact != null) {
				notifyUiUpdateAndAddToJabberFriend(context, contact, false);
			}
		}
	}

	/**
	 * Adding saves the fetched contact for the session; removing deletes the stored profile, then
	 * the contact. Both paths broadcast action 1, so listeners cannot tell add from removal by the
	 * extras.
	 */
	private void notifyUiUpdateAndAddToJabberFriend(Context context,
			final Contact contact, final boolean add) {
		if (add) {
			ContactDao.get()
					.saveValravikContact(AppFactory.getSession(), contact);
		} else {
			ContactDao.get().delete(contact.getProfile());
			ContactDao.get().delete(contact);
		}
		Intent intent = new Intent(ValravikAction.ACTION_UPDATE_UI);
		intent.putExtra("action", 1);
		context.sendBroadcast(intent);
	}

	private static final Pattern accept_wink_pattern = Pattern
			.compile("prof_id=(\\d+)&");

	/**
	 * Member info with the large photo size is requested only after setChatList succeeds; a failed
	 * or null result leaves resultContact null and nothing further happens.
	 */
	private void handleAcceptWink(final Context context, Message message) {
		Matcher matcher = accept_wink_pattern.matcher(message.getContent());
		if (matcher.find()) {
			final Integer uid = Integer.decode(matcher.group(1));
			final Account session = AppFactory.getSession();
			final Contact contact = new Contact(session, uid);
			new AsyncTask<Void, Void, Contact>() {
				@Override
				protected Contact doInBackground(Void... params) {
					// add user to cart
					boolean canGetInfo = false;
					NetResult<Boolean> result = NetAccess.setChatList(session
							.getUsrId(), session.getPassword(), uid, 1);
					if (result != null && result.isSuccess()) {
						canGetInfo = true;
					}
					// get info
					Contact resultContact = null;
					if (canGetInfo) {
						NetResult<ArrayList<Contact>> netResult = NetAccess
								.getMemberInfo(session,
										Config.BIG_PHOTO_WIDTH,
										Config.BIG_PHOTO_HEIGHT, contact);
						if (netResult != null && netResult.isSuccess()
								&& netResult.getResult() != null
								&& !netResult.getResult().isEmpty()) {
							resultContact = netResult.getResult().get(0);
						}
					}
					return resultContact;
				}

				@Override
				protected void onPostExecute(Contact result) {
					// The stored profile is marked chat 1 only when the contact is already in the
					// database, but the action 3 broadcast with the fetched contact is sent either
					// way.
					if (result != null) {
						Contact dbContact = ContactDao.get()
								.findContactByUsrId(session.getId(),
										result.getUsrId());
						if (dbContact != null) {
							// chatlist = 1
							Profile profile = dbContact.getDbProfile();
							if (profile != null) {
								profile.setChat(1);
								ProfileDao.get().update(profile);
							}
						}
						Intent intent = new Intent(ValravikAction.ACTION_UPDATE_UI);
						intent.putExtra("action", 3);
						intent.putExtra("contact", result);
						context.sendBroadcast(intent);
					}
				}
			}.execute();
		}
	}

	/**
	 * view_profile opens the member list with type 1, send_wink opens the wink view, and every
	 * other message opens the chat with the sender contact in the extras.
	 */
	private Intent generateIntentByMessageType(Context context,
			Message message, Contact contact) {
		Intent intent;
		// 点击 信息中心
		if (message.isMark("<!---msg_type=view_profile--->")) {
			intent = new Intent(context, MemberListActivity.class);
			intent.putExtra("type", 1);
		}
		// wink 请求
		else if (message.isMark("<!---msg_type=send_wink--->")) {
			intent = new Intent(context, WinkViewForFemaleActivity.class);
		}
		// 聊天信息
		else {
			intent = new Intent(context, ChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("contact", contact);
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
