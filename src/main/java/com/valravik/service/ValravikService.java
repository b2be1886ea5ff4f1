/*
 * Runs one XMPP connection as an Android service and connects it to the rest of the app through
 * broadcasts. onCreate builds the XMPPAccessImpl with xmppListener and sentListener and registers
 * four receivers: network change, login, send message and send packet. If the session account is
 * not new, it broadcasts LOGIN_XMPP, and its own login receiver then logs in on a worker thread.
 * Outgoing messages and presences arrive as broadcasts and are sent after a login or re-login, and
 * failures go back out as APPLICATION_ERROR. Incoming messages and presences are filtered, stored
 * through the DAOs and broadcast again, and loginJabberBefore is shared by every login path.
 */
package com.valravik.service;

import java.io.Serializable;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dalranix.core.utils.LogUtils;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.dto.NotificationConfig;
import com.valravik.dto.Packet;
import com.valravik.dto.Presence;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactDao;
import com.valravik.factory.MessageDao;
import com.valravik.factory.ProfileDao;
import com.valravik.net.NetAccess;
import com.valravik.net.NetAccessImpl;
import com.valravik.net.NetResult;
import com.valravik.system.Config;
import com.valravik.utils.RecordLocationUtil;
import com.valravik.utils.ValravikUtil;
import com.valravik.xmpp.MessageSentListener;
import com.valravik.xmpp.TnXmppException;
import com.valravik.xmpp.XMPPAccess;
import com.valravik.xmpp.XMPPAccessImpl;
import com.valravik.xmpp.XmppListener;

public class ValravikService extends Service{
	
	/**
	 * Handler code posted by loginJabberServer when the stored user id or password is missing; the
	 * handler shows the toast because the login can run on a worker thread.
	 */
	private static final int LOGIN_XMPP_ERROR = 2001;
	
	/**
	 * Preferences holding userid, password, id and netname; assigned in onCreate and read by the
	 * receivers and listeners.
	 */
	private SharedPreferences sharedData;
	private XMPPAccessImpl xmppAccess;
	/**
	 * Returned from onBind so a bound client can call getService.
	 */
	private Binder binder = new Binder();
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch(what){
			case LOGIN_XMPP_ERROR:
				Toast.makeText(ValravikService.this, R.string.you_account_not_exist, 
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	
	
	//监听xmpp ip 变化类 
	private boolean registerNetworkChangeReceiver = false;
	private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = intent.getParcelableExtra("networkInfo");
			String temp = info.getExtraInfo();
			// Extra info can be null, and it is lower-cased so the comparison below ignores case.
			if(temp != null){
				temp = temp.toLowerCase();
			}
			LogUtils.log("NeWork is changed " + temp);			
			// Sets the static flag in NetAccessImpl, true only when the extra info is exactly
			// "cmwap" after lower-casing.
			NetAccessImpl.isCmwap = "cmwap".equals(temp);
			xmppAccess.onReceive(info);
		}
	};
	
	
	/**
	 * Stays false until the first successful loginJabberServer; after that the send receivers call
	 * reLogin instead of a full login.
	 */
	private boolean loginJabberBefore = false;
	
	//监听对外发送消息类
	private boolean registerSendMessageReceiver = false;
	private BroadcastReceiver sendMessageReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Serializable serializable = intent.getSerializableExtra("message");
			com.valravik.domain.Message message = (com.valravik.domain.Message) serializable;
			try{
				if(loginJabberBefore){
					xmppAccess.reLogin();
				}else{
					// Returns quietly when credentials are missing, because loginJabberServer has
					// already queued the toast.
					if(!loginJabberServer()){
						return;
					}
				}
				xmppAccess.sendMessage(message);
			}catch(TnXmppException e){
				// Converts the error code to text through NetResult and falls back to the
				// exception message, then broadcasts code and text together as an ordered
				// APPLICATION_ERROR.
				Intent i = new Intent("valravik.intent.action.APPLICATION_ERROR");
				String errMsg = NetResult.getErrString(ValravikService.this, 
						e.getCode());
				if(errMsg == null){
					errMsg = e.getMessage();
				}
				i.putExtra("errMsg", errMsg);
				i.putExtra("errCode", e.getCode());
				sendOrderedBroadcast(i, null);
			}
		}
	};
	
	//监听对外发送xmpp package 类
	private boolean registerSendPacketReceiver = false;
	/**
	 * Same login-then-send flow as sendMessageReceiver, but for serialized Packet extras.
	 */
	private BroadcastReceiver sendPacketReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Serializable serializable = intent.getSerializableExtra("packet");
			Packet packet = (Packet)serializable;
			try {
				if(loginJabberBefore){
					xmppAccess.reLogin();
				}else{
					if(!loginJabberServer()){
						return;
					}
				}
				// Only Presence packets are converted and sent; other Packet types are dropped
				// after the login step.
				if (packet instanceof Presence) {
					xmppAccess.sendPacket(((Presence) packet).toXMPPPresence());
				}
			} catch (TnXmppException e) {
				Intent i = new Intent("valravik.intent.action.APPLICATION_ERROR");
				String errMsg = NetResult.getErrString(ValravikService.this,
						e.getCode());
				if (errMsg == null) {
					errMsg = e.getMessage();
				}
				i.putExtra("errMsg", errMsg);
				i.putExtra("errCode", e.getCode());
				sendOrderedBroadcast(i, null);
			}
		}
	};
	
	
	//监听登录xmpp服务器类
	private boolean registerLoginToXmppReceiver = false;
	/**
	 * Runs the login on a new thread so the network work happens off the thread that delivers the
	 * broadcast; a TnXmppException is swallowed, so a failed login here sends no error broadcast.
	 */
	private BroadcastReceiver loginToXmppReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context cnt, Intent intent) {
			Log.i("ValravikService.loginToXmppReceiver.onReceive", 
					"login jabber server");
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						loginJabberServer();
					} catch (TnXmppException e) {
						//do nothing
					}
				}
			}).start();
		}
	};

	//接受xmpp 服务器发来的数据包
	private XmppListener xmppListener = new XmppListener() {
		
		//用户消息
		public void receive(com.valravik.domain.Message message) {
			// The checks run in order: own messages, block-listed senders, add-to-blacklist
			// command, delete-from-blacklist command, then normal chat, so a command from a
			// block-listed sender is dropped before it is parsed.
			LogUtils.log("Receive XMPP Message[ValravikService.xmppListener.receive] " + message );
			//如果发件人id 为自己
			if(message.getSenderId().equals(
					AppFactory.getSession().getUsrId())){
				LogUtils.log("Receive XMPP Message[ValravikService.xmppListener.receive]," +
						"the message from yourself");				
			
			}
			//消息是否是黑名单消息
			else if(inBlockList(message.getSenderId())){
				LogUtils.log("Receive XMPP Message[ValravikService.xmppListener.receive]," +
						"the userid["
								+ message.getSenderId()
								+ "] in block list");			
			//黑名单命令消息 添加
			}else if(message.isSystemMessage() &&
					message.isMark("<!---msg_type=add_black--->")){
				LogUtils.log("Receive XMPP Message[ValravikService.xmppListener.receive]," +
						"the messge is command Message.Type.ADD_TO_BLACK");				
				handleAddToBlackListMessage(message);
				
			}
			//黑名单命令消息 移除
			else if(message.isSystemMessage() &&
					message.isMark("<!---msg_type=delete_black--->")){
				
				LogUtils.log("Receive XMPP Message[ValravikService.xmppListener.receive]," +
						"the messge is command Message.Type.DELETE_FROM_BLACK");				
				handleDeleteFromBlackListMessage(message);
				
			}
			//普通聊天消息
			else {
				// Normal and system chat: names are filled in, the message is saved, and then it
				// is broadcast.
				Context appContext = getApplicationContext();
				// Falls back to the numeric user id as text, or "0" when neither preference is
				// set.
				String receiverName = sharedData.getString("netname", null);
				if(receiverName == null){
					receiverName = String.valueOf(sharedData.getInt("userid", 0));
				}
				message.setReceiverName(receiverName);
				String senderName;
				//系统消息
				if(message.isSystemMessage()){
					senderName = appContext.getString(R.string.system);
				}
				//普通消息
				else {
					senderName = getMessageSenderName(appContext,
							message.getSenderId());
				}
				message.setSenderName(senderName);
				//保存消息
				MessageDao.get().save(message);
				//广播 
				Intent intent = new Intent("valravik.intent.action.RECEIVED_MESSAGE");
				intent.putExtra("message", message);
				LogUtils.log("Receive XMPP Message[ValravikService.xmppListener.receive.sendOrderedBroadcast]");				
				// Broadcast only after MessageDao has saved the message, so receivers can find it
				// stored.
				sendOrderedBroadcast(intent, null);
			}
		}

		// 接受 JABBER 用户状态信息
		public void receive(Presence presence) {
			// Presences from block-listed users are ignored completely; a presence with a
			// non-positive sender id is not saved but is still broadcast.
			LogUtils.log("Receive XMPP Presence[ValravikService.xmppListener.receive]" + presence);			
			int userId = presence.getFrom();
			// 如果接受是黑名单里的消息，不接收
			if (!inBlockList(userId)) {
				int accountId = sharedData.getInt("id", 0);
				String accountName = sharedData.getString("netname", "");
				// 保存
				if (userId > 0) {
					ContactDao dao = ContactDao.get();
					int line = dao.saveOrUpdateContactPresence(accountId,
							userId, presence);
					
					// The online/offline notice appears only when the DAO reports at least one
					// changed row and the notification setting is on.
					if (line > 0 && NotificationConfig.isUoolNotify()) {
						userOnlineOrOfflineNotification(presence, accountId,
								accountName, userId);
					}
				}
				Intent intent = new Intent("valravik.intent.action.RECEIVED_PRESENCE");
				intent.putExtra("presence", presence);
				// Sent as a normal broadcast, unlike the ordered broadcasts used for messages.
				sendBroadcast(intent,null);
			}
		}

		@Override
		public void error(int errCode) {
			// Unlike the send receivers, an unknown error code falls back to the unknow_error
			// string resource.
			Intent intent = new Intent("valravik.intent.action.APPLICATION_ERROR");
			String errMsg = NetResult.getErrString(ValravikService.this,
					errCode);
			if(errMsg == null){
				errMsg = getString(R.string.unknow_error);
			}
			intent.putExtra("errMsg", errMsg);
			intent.putExtra("errCode", errCode);
			sendOrderedBroadcast(intent, null);
		}
	};
	
	/**
	 * Marks the message as sent (state 1) in memory and in MessageDao, then broadcasts
	 * MESSAGE_SENT with no extras.
	 */
	private MessageSentListener sentListener = new MessageSentListener(){
		public void sent(com.valravik.domain.Message message){
			// 1: sent
			message.setState(1);
			MessageDao.get().updateMessageState(
					message.getId(), 1);
			sendOrderedBroadcast(new Intent("valravik.intent.action.MESSAGE_SENT"), null);
			
		}
	};
	
	@Override
	public void onCreate() {
		XMPPAccessImpl xmppAccess = new XMPPAccessImpl(xmppListener, sentListener);
		registerAndCancelXmppAccess(true);
		registerAndCancelLoginToXmppReceiver(true);
		registerAndCancelSendMessageReceiver(true);
		registerAndCancelSendPacketReceiver(true);
		this.xmppAccess = xmppAccess;
		sharedData = AppFactory.getTNSharedPreferences();
		
		Account account = AppFactory.getSession();
	
		// Triggers the automatic login only for an account that is not new; loginToXmppReceiver
		// handles the broadcast.
		if(!account.isNew()){
			sendOrderedBroadcast(new Intent("valravik.intent.action.LOGIN_XMPP"), null);
		}
	}
	
	//登录jabbser服务器
	private synchronized boolean loginJabberServer() throws TnXmppException{
		// Synchronized on the service, so the login thread and the two send receivers never run a
		// login at the same time and loginJabberBefore is read and set consistently.
		boolean flag;
		int userId = sharedData.getInt("userid", 0);
		String password = sharedData.getString("password", "");
		// Both a positive user id and a non-empty password are required; for example, userid 0
		// leads to the toast message and a false result with no network call.
		if(userId > 0 && password.length() > 0){
			xmppAccess.login(String.valueOf(userId), password);
			// The last known location is recorded only on the first successful login during the
			// service's lifetime.
			if (loginJabberBefore == false) {
				// 登录时 记录 新登录用户 位置点
				Location location = RecordLocationUtil
						.getLastKnownLocation(ValravikService.this);
				if (location != null) {
					RecordLocationUtil.record(AppFactory.getSession(), location);
				}
			}
			// Reached only when login did not throw, so a failed first login leaves the flag
			// false.
			loginJabberBefore = true;
			flag = true;
		}else{
			if (handler != null) {
				handler.sendEmptyMessage(LOGIN_XMPP_ERROR);
			}
			flag = false;
		}
		return flag;	
	}
	
	/**
	 * 处理 移除单个用户 添加到 黑名单里的消息
	 */
	private void handleDeleteFromBlackListMessage(
			com.valravik.domain.Message message) {
		// Parses the ids from the end of the content: for "x_17_42--->", the actor is 42 (between
		// the last "_" and "--->") and, after cutting at that "_", the target is 17; any parse
		// failure is silently ignored.
		try {
			String s = message.getContent();
			int start = s.lastIndexOf("_") + 1;
			int end = s.lastIndexOf("--->");
			int actUserId = Integer.parseInt(s.substring(start, end));
			s = s.substring(0, start - 1);
			int targetUserId = Integer.parseInt(s.substring(s.lastIndexOf("_") + 1));
			int sesionId = AppFactory.getSession().getUsrId();
			// When the session user is the actor, ValravikUtil.removeUidToBlackList is called;
			// otherwise ValravikUtil.removeUidFromBlockedList is called.
			if(sesionId == actUserId){
				ValravikUtil.removeUidToBlackList(targetUserId);				
			}else{
				ValravikUtil.removeUidFromBlockedList(targetUserId);				
			}
		} catch (Exception e) {
		}
	}

	//处理 单个用户 添加到 黑名单里的消息
	private void handleAddToBlackListMessage(
			com.valravik.domain.Message message) {
		// Same parsing as handleDeleteFromBlackListMessage: the actor is the last number before
		// "--->" and the target is the number before it.
		try {
			String s = message.getContent();
			int start = s.lastIndexOf("_") + 1;
			int end = s.lastIndexOf("--->");
			int actUserId = Integer.parseInt(s.substring(start, end));
			s = s.substring(0, start - 1);
			int targetUserId = Integer.parseInt(s.substring(s.lastIndexOf("_") + 1));
			int sesionId = AppFactory.getSession().getUsrId();
			// When the session user is the actor, the target goes to the black list; otherwise it
			// goes to the blocked list.
			if(sesionId == actUserId){
				ValravikUtil.addUidToBlackList(targetUserId);				
			}else{
				ValravikUtil.addUidToBlockedList(targetUserId);				
			}			
		} catch (Exception e) {
			//do nothing
		}
	}
	
	//判断 userId 是否在 黑名单里
	private boolean inBlockList(Integer senderId) {
		// Checks two comma-separated preference strings for the id: "tainyourblacklist" first,
		// then "youintablacklist".
		SharedPreferences sp = AppFactory.getTNSharedPreferences();
		boolean flag;
		String ti = sp.getString("tainyourblacklist", null);
		String contactId = new StringBuffer().append(',').append(senderId).append(',')
				.toString();
		// A leading comma is added so whole ids match: with a stored "5,12," id 12 matches ",12,"
		// and id 2 does not; an id is found only when a comma follows it in the stored string.
		if (ti != null && (',' + ti).contains(contactId)) {
			flag = true;
		} else {
			String yt = sp.getString("youintablacklist", null);
			if (yt != null && (',' + yt).contains(contactId)) {
				flag = true;
			} else {
				flag = false;
			}
		}
		return flag;
	}

	//用户 "上线" "离线" 提示 
	private void userOnlineOrOfflineNotification(Presence presence,
			Integer accountId, String accountName, Integer userId) {
		String endfix;
		// 1: online, 2: offline
		if (presence.getType() == 1
				|| presence.getType() == 2) {
			ContactDao dao = ContactDao.get();
			String userName = dao.findNetNameByUsrId(userId);
			// No notice is made for users without a non-blank net name in the local contacts.
			if (userName != null && userName.trim().length() > 0) {
				com.valravik.domain.Message message = new com.valravik.domain.Message();
				message.setSenderId(Config.JABBER_SYSTEM_ACCOUNT);
				message.setSenderName(getString(R.string.system));
				message.setReceiverName(accountName);
				message.setReceiverId(accountId);
				message.setSysTime(System.currentTimeMillis());
				message.setState(2);
				if (presence.getType() == 1) {
					endfix = getString(R.string.user_online);
				} else {
					endfix = getString(R.string.user_offline);
				}
				// The content is the user name followed by the online or offline resource text,
				// saved and then broadcast as a received message.
				message.setContent(new StringBuffer()
						.append(userName)
						.append(endfix)
						.toString());
				MessageDao.get().save(message);
				Intent intent = new Intent(
						"valravik.intent.action.RECEIVED_MESSAGE");
				intent.putExtra("message", message);
				sendOrderedBroadcast(intent, null);
			}
		}
	}

	//获取发件人某个用户昵称
	private static String getMessageSenderName(Context context,
			Integer senderId) {
		// Looks in the local contacts first; only when no name is found does it fetch member info
		// from the network.
		String senderName;
		ContactDao dao = ContactDao.get();
		senderName = dao.findNetNameByUsrId(senderId);
		if (senderName == null) {
			Contact contact = new Contact();
			contact.setUsrId(senderId);
			Account session = AppFactory.getSession();
			NetAccess.getMemberInfo(session, Config.ITEM_PHOTO_WIDTH,
					Config.ITEM_PHOTO_HEIGHT, contact);
			contact.setProperty(4);
			// When a profile comes back, it is saved; the contact itself is saved under the
			// session's account id only while the session is available. Without a profile, the
			// sender id as text is used.
			if (contact.getProfile() != null) {
				ProfileDao.get().save(contact.getProfile());
				if (session.isAvailable()) {
					Account account = new Account();
					account.setId(session.getId());
					contact.setAccount(account);
					dao.save(contact);
				}
				senderName = contact.getNetname();
			} else {
				senderName = String.valueOf(senderId);
			}
		}
		return senderName;
	}
	
	@Override
	public void onDestroy() {
		// Logs out before unregistering the receivers; the flags make repeated unregister calls do
		// nothing.
		super.onDestroy();
		xmppAccess.logout();
		registerAndCancelXmppAccess(false);
		registerAndCancelLoginToXmppReceiver(false);
		registerAndCancelSendMessageReceiver(false);
		registerAndCancelSendPacketReceiver(false);
	}
	
	/**
	 * Without the flag guard, a second registration would duplicate callbacks, and unregistering a
	 * receiver that is not registered would throw IllegalArgumentException.
	 */
	private void registerAndCancelXmppAccess(boolean isReg){
		if(isReg){
			if(!registerNetworkChangeReceiver){
				registerReceiver(networkChangeReceiver, ValravikAction.CONNECT_CHANGE_FILTER);
				registerNetworkChangeReceiver = true;
			}
		}else{
			if(registerNetworkChangeReceiver){
				unregisterReceiver(networkChangeReceiver);
				registerNetworkChangeReceiver = false;
			}
		}
	}
	
	private void registerAndCancelLoginToXmppReceiver(boolean isReg){
		if(isReg){
			if(!registerLoginToXmppReceiver){
				registerReceiver(loginToXmppReceiver, ValravikAction.LOGIN_XMPP_FILTER);
				registerLoginToXmppReceiver = true;
			}
		}else{
			if(registerLoginToXmppReceiver){
				unregisterReceiver(loginToXmppReceiver);
				registerLoginToXmppReceiver = false;
			}
		}
	}
	
	private void registerAndCancelSendMessageReceiver(boolean isReg){
		if(isReg){
			if(!registerSendMessageReceiver){
				registerReceiver(sendMessageReceiver, ValravikAction.SEND_MESSAGE_FILTER);
				registerSendMessageReceiver = true;
			}
		}else{
			if(registerSendMessageReceiver){
				unregisterReceiver(sendMessageReceiver);
				registerSendMessageReceiver = false;
			}
		}
	}
	
	private void registerAndCancelSendPacketReceiver(boolean isReg){
		if(isReg){
			if(!registerSendPacketReceiver){
				registerReceiver(sendPacketReceiver, ValravikAction.SEND_PACKET_FILTER);
				registerSendPacketReceiver = true;
			}
		}else{
			if(registerSendPacketReceiver){
				unregisterReceiver(sendPacketReceiver);
				registerSendPacketReceiver = false;
			}
		}
	}

	/**
	 * Returns the connection object assigned in onCreate.
	 */
	public XMPPAccess getXmppAccess() {
		return xmppAccess;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Local binder that gives a bound client a direct reference to this service object.
	 */
	public class Binder extends android.os.Binder{
		
		public ValravikService getService(){
			return ValravikService.this;
		}
		
	}
	
}
