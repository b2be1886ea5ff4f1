/*
 * Runs as an unbound Android service that keeps an XMPP connection up and turns what arrives on it
 * into stored messages and local broadcasts. onCreate registers three broadcast receivers (network
 * change, login request, send message) and, for a session that is not new, broadcasts the login
 * action so loginToXmppReceiver logs in on a worker thread. The XmppListener drops senders found
 * in two comma-separated block lists kept in shared preferences, then routes system messages by
 * their marker text to the block-list handlers, the read-email command queue, or storage plus a
 * RECEIVED_MESSAGE broadcast. Each receiver has a paired boolean flag, so onDestroy unregisters
 * only receivers that are registered.
 */
package com.valravik.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dalranix.core.utils.LogUtils;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Message;
import com.valravik.dto.NotificationConfig;
import com.valravik.dto.Presence;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactDao;
import com.valravik.factory.MessageDao;
import com.valravik.net.NetAccessImpl;
import com.valravik.net.NetResult;
import com.valravik.net.QueueReadEmailUtil;
import com.valravik.net.QueueSendEmailUtil;
import com.valravik.system.Config;
import com.valravik.utils.RecordLocationUtil;
import com.valravik.utils.TagRunnable;
import com.valravik.utils.ValravikUtil;
import com.valravik.xmpp.TnXmppException;
import com.valravik.xmpp.XMPPAccessImpl;
import com.valravik.xmpp.XmppListener;

public class ValravikPushService extends Service {

	/**
	 * Posted to the handler by loginJabberServer when no usable user id and password are stored,
	 * so the Toast is shown on the handler's thread.
	 */
	private static final int LOGIN_XMPP_ERROR = 2001;
	/**
	 * Created by startGetMessageThread and kept so stopGetMessageThread can interrupt its sleep.
	 */
	private Thread autoReadMessageThread;
	/**
	 * Set once in onCreate and logged out in onDestroy; it is used from receiver callbacks and
	 * from background threads.
	 */
	private XMPPAccessImpl xmppAccess;

	@Override
	public void onCreate() {
		super.onCreate(); 
		
		// xmppListener is already built here, because field initializers run before onCreate.
		XMPPAccessImpl xmppAccess = new XMPPAccessImpl(xmppListener,
				null);
		this.registerAndCancelXmppAccess(true);
		this.registerAndCancelLoginToXmppReceiver(true);
		this.registerAndCancelSendMessageReceiver(true);
		this.xmppAccess = xmppAccess;
		Account account = AppFactory.getSession();
		// The login broadcast is handled by loginToXmppReceiver, so that receiver has to be
		// registered before this point or the broadcast would reach nothing.
		if (!account.isNew()) { 
			sendOrderedBroadcast(new Intent("valravik.intent.action.LOGIN_XMPP"),
					null);
		}
	}
	
	private boolean registerNetworkChangeReceiver = false;
	private BroadcastReceiver networkChangeReceiver= new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The extra info is lowercased first, so any casing of "cmwap" sets the flag, and a
			// null value clears it.
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			String temp = networkInfo.getExtraInfo();
			if( temp!=null ) {
				temp = temp.toLowerCase();
			}
			NetAccessImpl.isCmwap = "cmwap".equals( temp );
			xmppAccess.onReceive( networkInfo );
		}
	};
	/**
	 * The flag makes both directions idempotent: repeated registration adds nothing, and
	 * unregistering a receiver that is not registered, which would throw IllegalArgumentException,
	 * is skipped.
	 */
	private void registerAndCancelXmppAccess( boolean isReg ) {
		if( isReg ) {
			if( ! registerNetworkChangeReceiver ) {
				registerReceiver(networkChangeReceiver, ValravikAction.CONNECT_CHANGE_FILTER );
				registerNetworkChangeReceiver = true;
			}
		} else {
			if( registerNetworkChangeReceiver ) {
				unregisterReceiver(networkChangeReceiver);
				registerNetworkChangeReceiver = false;
			}
		}
	}
	
	
	private boolean registerLoginToXmppReceiver = false;
	private BroadcastReceiver loginToXmppReceiver= new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.i( "ValravikService.loginToXmppReceiver.onReceive", "login jabber server" );  
			// onReceive runs on the main thread, and logging in does network work, so it is moved
			// to a new thread.
			new Thread( new Runnable(){
				public void run(){
					try {
						loginJabberServer(); 
					} catch ( TnXmppException e ) {
					}
			    }
			}).start(); 
		}
	};
	private void registerAndCancelLoginToXmppReceiver( boolean isReg ) {
		if( isReg ) {
			if( ! registerLoginToXmppReceiver ) {
				registerReceiver(loginToXmppReceiver, ValravikAction.LOGIN_XMPP_FILTER );
				registerLoginToXmppReceiver = true;
			}
		} else {
			if( registerLoginToXmppReceiver ) {
				unregisterReceiver(loginToXmppReceiver);
				registerLoginToXmppReceiver = false;
			}
		}
	}
	
	private XmppListener xmppListener = new XmppListener() { 
		public void receive( final Message message) {
			// Messages whose sender id is the session user's own id are ignored entirely.
			if (!message.getSenderId().equals(AppFactory.getSession().getUsrId())){

				if (inBlockList(message.getSenderId()))
					return;

				// The two block-list markers are tested before the generic system-message branch,
				// and messages that are not system messages get no action at all.
				if (message.isSystemMessage()
						&& message.isMark("<!---msg_type=add_black--->"))
					handleAddToBlackListMessage(message);
				else if (message.isSystemMessage()
						&& message.isMark("<!---msg_type=delete_black--->"))
					handleDeleteFromBlackListMessage(message);
				else if (message.isSystemMessage()) {
					if (message
							.isMark("<!---msg_type=send_email--->")) {
						dealPushCommandMessage(message);
					} else {
						dealSystemMessage(message);
					}
				}
			}
		}
		
		public void receive( Presence presence ) {
			int userId = presence.getFrom();

			if (inBlockList(userId))
				return;

			SharedPreferences sharedData = AppFactory
					.getTNSharedPreferences();
			// The presence is stored under the account id from preferences, which is 0 when
			// absent.
			int accountId = sharedData.getInt("id", 0);
			String accountName = sharedData.getString("netname", "");
			// A non-positive sender id skips storage and notification but still gets the
			// RECEIVED_PRESENCE broadcast below.
			if (userId > 0) {
				int line = ContactDao.get()
						.saveOrUpdateContactPresence(accountId,
								userId,
								presence);
				// A notification is built only when the save touched at least one row and the
				// online/offline notify setting is on.
				if (line > 0 && NotificationConfig.isUoolNotify()) {
					userOnlineOrOfflineNotification(presence, accountId,
							accountName, userId);
				}
			}
			
			Intent intent = new Intent( "valravik.intent.action.RECEIVED_PRESENCE" );
			intent.putExtra("presence", presence);
			sendBroadcast( intent );
		}
 
		public void error( int errCode) {
			Intent intent = new Intent(
					"valravik.intent.action.APPLICATION_ERROR");
			String errMsg = NetResult.getErrString(
					ValravikPushService.this,
					errCode);
			// A code with no mapped text falls back to the generic unknown-error string.
			if (errMsg == null)
				errMsg = getString(R.string.unknow_error);
			intent.putExtra("errMsg", errMsg);
			intent.putExtra("errCode", errCode);
			sendOrderedBroadcast(intent, null);
		}
	};

	/**
	 * Builds a local system message, the contact's name followed by the online text for type 1 or
	 * the offline text for type 2. Any other type, and contacts whose name is null or blank,
	 * produce nothing. The message is saved before it is broadcast.
	 */
	private void userOnlineOrOfflineNotification(Presence presence,
			Integer accountId, String accountName, Integer userId) {
		if (presence.getType() == 1
				|| presence.getType() == 2) {
			String userName = ContactDao.get().findNetNameByUsrId(
					userId);
			if (userName != null && userName.trim().length() > 0) {
				Message message = new Message();
				message.setSenderId(Config.JABBER_SYSTEM_ACCOUNT);
				message.setSenderName(getString(R.string.system));
				message.setReceiverName(accountName);
				message.setReceiverId(accountId);
				message.setSysTime(System.currentTimeMillis());
				message.setState(2);
				String endfix;
				if (presence.getType() == 1) {
					endfix = getString(R.string.user_online);
				} else {
					endfix = getString(R.string.user_offline);
				}
				message.setContent(userName + endfix);
				MessageDao.get().save(message);

				Intent intent = new Intent(
						"valravik.intent.action.RECEIVED_MESSAGE");
				intent.putExtra("message", message);
				sendOrderedBroadcast(intent, null);
			}
		}
	}

	private void dealPushCommandMessage(Message command) {
		// Command messages are not stored; they only go to the read-email queue.
		QueueReadEmailUtil.putCommand(command);
	}

	private void dealSystemMessage(Message message) { 
		message.setReceiverName(QueueReadEmailUtil.getReciverName());

		String senderName = getApplicationContext()
				.getString(R.string.system);
		message.setSenderName(senderName); 
		MessageDao.get().save(message);

		Intent intent = new Intent(
				"valravik.intent.action.RECEIVED_MESSAGE");
		intent.putExtra("message", message);
		sendOrderedBroadcast(intent, null);
	}
	
	/**
	 * Becomes true after the first login with stored credentials. After that the send receiver
	 * calls reLogin instead of a full login, and the last known location is not recorded again.
	 */
	private boolean loginJabberBefore = false;
	/**
	 * A no-argument Handler binds to the thread that builds the service, so login errors raised on
	 * worker threads show their Toast there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			switch (what) { 
				case LOGIN_XMPP_ERROR: 
					Toast.makeText(ValravikPushService.this,
							R.string.you_account_not_exist, Toast.LENGTH_LONG)
							.show();
					break;
			} 
		} 
	};

	/**
	 * synchronized so the login receiver's thread and send threads never log in at the same time.
	 * If login throws TnXmppException, the exception propagates before loginJabberBefore is set,
	 * so a failed first login leaves it false.
	 */
	private synchronized boolean loginJabberServer() throws TnXmppException{
		SharedPreferences sharedData = AppFactory
				.getTNSharedPreferences();
		int userId = sharedData.getInt("userid", 0);
		String password = sharedData.getString("password", "");
		
		// Needs a positive stored user id and a non-empty password; otherwise LOGIN_XMPP_ERROR is
		// posted and false is returned.
		if (userId > 0 && password.length() > 0) { 
			xmppAccess.login(String.valueOf(userId), password);
			
			if (!loginJabberBefore) {
				Location location = RecordLocationUtil.getLastKnownLocation(this);
				if (null != location) {
					RecordLocationUtil.record(AppFactory.getSession(), location);
				}
			}
			loginJabberBefore = true;
			return true;
		} else { 
			if(null != handler) {
				handler.sendEmptyMessage(LOGIN_XMPP_ERROR);
			}
			return false; 
		} 
	}
	
	// Content ends with "..._<targetUserId>_<actUserId>--->"
	private void handleDeleteFromBlackListMessage(Message message) {
		try {
			String s = message.getContent();
			// Example: content "..._15_42--->" gives start just after the last underscore and end
			// at "--->", so actUserId is 42. s is then cut to "..._15", so targetUserId is 15.
			int start = s.lastIndexOf("_") + 1;
			int end = s.lastIndexOf("--->");
			int actUserId = Integer.parseInt(s.substring(start, end));
			s = s.substring(0, start - 1);
			int targetUserId = Integer.parseInt(s.substring(s
					.lastIndexOf("_") + 1));
			int sesionId = AppFactory.getSession().getUsrId();
			// The session user being the actor selects the black-list call; any other actor
			// selects the blocked-list call. A parse failure in the block above reaches the catch
			// and changes neither list.
			if (sesionId == actUserId) {
				ValravikUtil.removeUidToBlackList(targetUserId);
			} else {
				ValravikUtil.removeUidFromBlockedList(targetUserId);
			}
		} catch (Exception e) {
		}
	}

	// Content ends with "..._<targetUserId>_<actUserId>--->"
	private void handleAddToBlackListMessage(Message message) {
		try {
			String s = message.getContent();
			int start = s.lastIndexOf("_") + 1;
			int end = s.lastIndexOf("--->");
			// Parsed the same way as the delete handler, so "..._15_42--->" gives actUserId 42 and
			// targetUserId 15.
			int actUserId = Integer.parseInt(s.substring(start, end));
			s = s.substring(0, start - 1);
			int targetUserId = Integer.parseInt(s.substring(s
					.lastIndexOf("_") + 1));
			int sesionId = AppFactory.getSession().getUsrId();
			// An actor equal to the session user adds to the black list; any other actor adds to
			// the blocked list.
			if (sesionId == actUserId) {
				ValravikUtil.addUidToBlackList(targetUserId);
			} else {
				ValravikUtil.addUidToBlockedList(targetUserId);
			}
		} catch (Exception e) {
		}
	}
	 
	private boolean inBlockList(Integer senderId) {
		SharedPreferences sp = AppFactory.getTNSharedPreferences();
		String taInYour = sp.getString("tainyourblacklist", null);
		// The id is wrapped as ",42," and a comma is prepended to each stored list, so "42,7,"
		// matches while "142," does not. An id at the end of a list matches only if the stored
		// string ends with a comma.
		StringBuffer sb = new StringBuffer(",");
		sb.append(senderId).append(',');
		String contactId = sb.toString();
		if (null != taInYour && ("," + taInYour).contains(contactId)) {
			return true;
		}
		String youInTa = sp.getString("youintablacklist", null);
		if (null != youInTa && ("," + youInTa).contains(contactId)) {
			return true;
		}
		return false;
	}
	
	private boolean registerSendMessageReceiver = false;
	private BroadcastReceiver sendMessageReceiver= new BroadcastReceiver() {
		public void onReceive(Context context, final Intent intent) {
			LogUtils.log("sendEmailReceiver onReceive..."); 
			// The message is read on the main thread and handed to the worker thread through the
			// runnable's tag.
			Message msg = (Message) intent.getSerializableExtra("message"); 
			TagRunnable<Message> msgTagRunnable = new TagRunnable<Message>() {
				public void run() {
					Message message = getTag();
					try {
						LogUtils.log("add sendEmail to queue..." + intent.getAction());
						// The email is queued first, and then the connection is renewed: reLogin
						// after an earlier login, otherwise a full login with the stored
						// credentials.
						QueueSendEmailUtil.sendEmail(message);  
						if (loginJabberBefore) {
							xmppAccess.reLogin();
						} else { 
								loginJabberServer();
						}
					} catch (TnXmppException e) {
						// Any TnXmppException becomes an APPLICATION_ERROR broadcast, using the
						// exception's own message when the code has no mapped text.
						Intent errorIntent = new Intent(
								"valravik.intent.action.APPLICATION_ERROR");
						String errMsg = NetResult.getErrString(
								ValravikPushService.this,
								e.getCode());
						if (errMsg == null)
							errMsg = e.getMessage();
						errorIntent.putExtra("errMsg", errMsg);
						errorIntent.putExtra("errCode", e.getCode());
						sendOrderedBroadcast(errorIntent, null);
					}
				}
			};
			msgTagRunnable.setTag(msg);
			new Thread(msgTagRunnable).start(); 
		}
	};
	private void registerAndCancelSendMessageReceiver( boolean isReg ) {
		if( isReg ) {
			if( ! registerSendMessageReceiver ) {
				registerReceiver(sendMessageReceiver, ValravikAction.SEND_MESSAGE_FILTER );
				registerSendMessageReceiver = true;
			}
		} else {
			if( registerSendMessageReceiver ) {
				unregisterReceiver(sendMessageReceiver);
				registerSendMessageReceiver = false;
			}
		}
	}
	
	private void stopGetMessageThread() {
		// The interrupt makes the pending sleep throw, which breaks the loop at once instead of
		// waiting up to 25 s for the flag to be seen.
		stopAutoReadMessage = true;
		if (null != autoReadMessageThread) {
			autoReadMessageThread.interrupt();
		}
	}

	private boolean stopAutoReadMessage = false;
	/**
	 * The poll period in milliseconds; it is also the idle threshold after which a read is forced.
	 */
	private long autoReadMessageSpeed = 25000L;
	private void startGetMessageThread() {
		stopAutoReadMessage = false;
		
		autoReadMessageThread = new Thread(new Runnable() {
			public void run() {
				while (!stopAutoReadMessage) {
					try {
						Thread.sleep(autoReadMessageSpeed);
					} catch (Exception e) {
						break;
					}

					// Example: a last read 30 000 ms ago exceeds 25 000, so an empty Message is
					// queued as a read command, while a read 10 000 ms ago queues nothing.
					long time = System.currentTimeMillis()
							- QueueReadEmailUtil.getLastReadTime();

					if (time > autoReadMessageSpeed) {
						QueueReadEmailUtil.putCommand(new Message());
					}
				}
			}
		});
		// As a daemon thread it does not keep the JVM alive, and its minimum priority keeps it
		// behind foreground work.
		autoReadMessageThread.setDaemon(true);
		autoReadMessageThread.setName("Auto Read Message Thread");
		autoReadMessageThread.setPriority(Thread.MIN_PRIORITY);
		autoReadMessageThread.start();
	}

	@Override
	public IBinder onBind(Intent intent) { 
		// Returning null means the service can be started but not bound.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The XMPP session is logged out before the receivers are unregistered.
		xmppAccess.logout();
		this.registerAndCancelXmppAccess( false );
		this.registerAndCancelLoginToXmppReceiver( false );
		this.registerAndCancelSendMessageReceiver( false );
	}
}
