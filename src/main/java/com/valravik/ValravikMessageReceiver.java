/*
 * Handles one incoming chat message on a low-priority daemon thread. The constructor records the
 * sender, time and login user, and Base64-decodes the content only when the sender is the system
 * account. run drops messages from the user or from a blocked contact, then dispatches system
 * messages by the marker in their content: blacklist additions and removals update local lists,
 * send-email commands are queued, and the rest are stored and broadcast. Other senders get no
 * further handling.
 */
package com.valravik;

import android.content.Intent;
import android.content.SharedPreferences;

import com.valravik.R;
import com.valravik.domain.Message;
import com.valravik.factory.AppFactory;
import com.valravik.factory.MessageDao;
import com.valravik.net.QueueReadEmailUtil;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;
import com.valravik.utils.Base64;
import com.valravik.utils.ValravikUtil;

public class ValravikMessageReceiver extends Thread{
	private Integer fromId;
	private String content;
	private Long sentTime;
	private Integer mineUsrId;
	private String mineUsrName;
	public ValravikMessageReceiver(Integer fromId, String content, Long sentTime) {
		this.fromId = fromId;
		this.sentTime = sentTime;
		if(isSystemMessage())
			this.content = new String(Base64.decode(content, 0));
		else
			this.content = content;
		// The login user is read once here, so run compares against whoever was logged in when the
		// message arrived.
		mineUsrId = AppFactory.getLoginUsrId();
		mineUsrName = AppFactory.getLoginUsrName();
		setName("Deal Valravik Message Thread");
		setPriority(Thread.MIN_PRIORITY);
		setDaemon(true);
	}
	
	@Override
	public void run() {
		if(isFromMineMessage() || inBlockList()) return;
		if(isSystemMessage() && isMarkMessageType("<!---msg_type=add_black--->")){
			handleAddToBlackListMessage();
		}/**处理添加黑名单消息**/
		else if(isSystemMessage() && isMarkMessageType("<!---msg_type=delete_black--->")){
			handleDeleteFromBlackListMessage();
		}/**处理删除黑名单消息**/
		else if(isSystemMessage()){
			if (isMarkMessageType("<!---msg_type=send_email--->")) {
				dealPushCommandMessage();
			} else {
				dealSystemMessage();
			}
		}/**处理系统消息**/
	}
	
	private void dealSystemMessage() {
		Message message = new Message();
		message.setSenderId(fromId);
		message.setContent(content);
		message.setReceiverName(mineUsrName);
		message.setReceiverId(mineUsrId);
		message.setState(2);
		message.setSysTime(sentTime);
		// This second receiver name overwrites the mineUsrName set above.
		message.setReceiverName(QueueReadEmailUtil.getReciverName());
		String senderName = ActivityGlobal.getContext().getString(R.string.system);
		message.setSenderName(senderName);
		
		MessageDao messageDao = MessageDao.get();
		messageDao.save(message);
		Intent intent = new Intent("valravik.intent.action.RECEIVED_MESSAGE");
		intent.putExtra("message", message);
		ActivityGlobal.getContext().sendOrderedBroadcast(intent, null);
	}
	
	private void dealPushCommandMessage() {
		// Only an empty Message is queued; the content is not passed along.
		QueueReadEmailUtil.putCommand(new Message());
	}

	private void handleDeleteFromBlackListMessage() {
		try {
			String s = content;
			// Content is parsed from its end: for a tail "_12_34--->", actUserId is 34, and after
			// cutting at that underscore targetUserId is 12. A parse failure throws before either
			// list call, so malformed content changes nothing.
			int start = s.lastIndexOf("_")+1;
			int end = s.lastIndexOf("--->");
			int actUserId = Integer.parseInt(s.substring(start, end));
			s = s.substring(0, start-1);
			int targetUserId = Integer.parseInt(s.substring(s.lastIndexOf("_")+1));
			int sessionId = AppFactory.getSession().getUsrId();
			// Whether the session user is the actor decides which of the two lists is updated.
			if(sessionId == actUserId){
				ValravikUtil.removeUidToBlackList(targetUserId);
			}else{
				ValravikUtil.removeUidFromBlockedList(targetUserId);
			}
		} catch (Exception e) {}
		
	}

	private boolean isMarkMessageType(String mark) {
		return Message.isMarkType(content, mark);
	}

	private boolean isFromMineMessage(){
		return fromId.equals(mineUsrId);
	}
	
	private boolean inBlockList() {
		SharedPreferences sp = AppFactory.getTNSharedPreferences();
		String taInYour = sp.getString("tainyourblacklist", null);
		// Ids match whole: a comma is prepended to the stored list, so for fromId 5 the stored
		// "3,5," becomes ",3,5," and contains ",5,", while "15," would not match.
		String contactId = "," + fromId + ",";
		if(taInYour != null && ("," + taInYour).contains(contactId)){
			return true;
		}
		
		String youInTa = sp.getString("youintablacklist", null);
		if(youInTa != null && ("," + youInTa).contains(contactId)){
			return true;
		}
		
		return false;
	}
	
	private boolean isSystemMessage() {
		return Config.JABBER_SYSTEM_ACCOUNT.equals(fromId);
	}
	
	
	private void handleAddToBlackListMessage() {
		try {
			String s = content;
			// Same parsing as the removal handler; the actor again picks between the two add
			// calls.
			int start = s.lastIndexOf("_")+1;
			int end = s.lastIndexOf("--->");
			int actUserId = Integer.parseInt(s.substring(start, end));
			s = s.substring(0, start-1);
			int targetUserId = Integer.parseInt(s.substring(s.lastIndexOf("_")+1));
			int sessionId = AppFactory.getSession().getUsrId();
			if(sessionId == actUserId){
				ValravikUtil.addUidToBlackList(targetUserId);
			}else{
				ValravikUtil.addUidToBlockedList(targetUserId);
			}
		} catch (Exception e) {}
		
	}
}
