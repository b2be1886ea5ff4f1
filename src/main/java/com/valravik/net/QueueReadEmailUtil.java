/*
 * Runs one daemon thread, started when the class loads, that fetches new messages from the server
 * whenever a trigger Message is queued. putCommand queues a trigger and wakes the thread.
 * readEmail takes triggers one at a time through nextMessage, which waits on the queue monitor
 * while the queue is empty. readMessageFromServer then downloads the pending messages, fills in
 * sender and receiver names, saves them and broadcasts each newly saved one. The queue,
 * lastReadTime and the thread are shared statics.
 */
package com.valravik.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Message;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactDao;
import com.valravik.factory.MessageDao;
import com.valravik.factory.ProfileDao;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 消息读取的阻塞队列
 * 
 */
public class QueueReadEmailUtil {
	/**
	 * 线程读取两条消息的平均间隔
	 */
	private static final long readSpeed = 1000;
	
	/**
	 * 阻塞队列（先进先出队列）
	 */
	private static final BlockingQueue<Message> queue = 
		new ArrayBlockingQueue<Message>(500, true);			// 最多500条

	/**
	 * 最后一次读取的时间
	 */
	private static long lastReadTime = 0;	
	
	/**
	 * 读取是否完成
	 */
	private static boolean readDone = false; 	// 读取是否完成
		
	/**
	 * 读取的进程
	 */
	private static Thread readThread = new Thread() {
		public void run() {								
			readEmail(this);
		}
	};
	
	static {
		readThread.setName("Valravik read thread");		// 线程名称
		readThread.setDaemon(true);						// 后台进程
		readThread.start();								// 线程开始
	}
	
	/**
	 * 放进队列
	 * @param message	消息对象
	 */
	public static synchronized void putCommand(Message message) {		
		try {
			// A trigger is added only when the queue is empty, so requests made while one is still
			// waiting merge into it; a request made during a fetch is still queued, because the
			// trigger being handled has already left the queue.
			if(queue.isEmpty()){
				queue.put(message);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		
		// Wakes nextMessage if it is waiting on the queue monitor.
		synchronized(queue){
			queue.notifyAll();
		}
	}
	
	/**
	 * 得到最后一次读取邮箱的时间
	 * @return 最后一次读取邮箱的时间
	 */
	public static long getLastReadTime(){
		return lastReadTime;
	}
	
	/**
	 * 读取消息
	 */
	private static void readEmail(Thread thisThread) {		
		// Only the thread stored in readThread keeps looping; the 1000 ms sleep after each pass
		// limits fetches to about one per second.
		while (!readDone && readThread == thisThread) {								// 线程没结束
			Message message = nextMessage();						// 下一消息
			if (message != null) {								// 消息不为空
				readMessageFromServer(message);									// 读取邮箱
			}

			try {
				Thread.sleep(readSpeed);							// 等待readSpeed毫秒
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * 下一消息
	 * @return 下一消息
	 */
	private static Message nextMessage() {
		Message message = null;										// 下一消息
		while (!readDone) {						// 消息没读完
			message = queue.poll();						// 下一消息
			if (message != null) {						// 消息不为空
				break;
			}

			try {
				synchronized (queue) {							// 队列同步
					// isEmpty is checked again under the monitor, so a trigger put after poll is
					// not missed: its notifyAll waits for this lock until wait releases it.
					if (queue.isEmpty()) queue.wait();			// 等待(放入与唤醒在poll之后时不再等)
				}
			} catch (InterruptedException e) {
			}
		}
		return message;
	}
	
	/**
	 * 去服务器读取消息
	 * @param command 读取邮件命令类
	 */
	private static void readMessageFromServer(Message command) {
		Context context = ActivityGlobal.getContext();
		
		Account myAccount = AppFactory.getSession().copy();
		NetResult<ArrayList<Message>> result = NetAccess.getEmailFromNginx(
			myAccount.getUsrId(), myAccount.getPassword());
		
		if(result.isSuccess()){
			ArrayList<Message> list = result.getResult();
			for(Message msg: list){
				msg.setReceiverName(getReciverName());
				
				/** 得到发件人的昵称 */
				String sender = getSenderName(context, msg.getSenderId());
				msg.setSenderName(sender);
				
				// Only messages that save accepts are broadcast and update lastReadTime; the
				// ordered broadcast is limited to this app's package and carries the message as
				// the 'message' extra.
				if(MessageDao.get().save(msg)) {		// 保存邮件
					Intent intent = new Intent("valravik.intent.action.RECEIVED_MESSAGE"); 		// 生成意图（intent）
					intent.setPackage(context.getPackageName());
					
					lastReadTime = System.currentTimeMillis();		// 最后一次读取邮件的时间
					
					intent.putExtra("message", msg);						// 将邮件作为附件（extra）
					context.sendOrderedBroadcast(intent, null);				// 发送有序广播		
				}
			}
		}
	}

	/**
	 * 获取收件人的昵称信息
	 * @return：收件人昵称
	 */
	public static String getReciverName() {
		SharedPreferences shprefs = AppFactory.getTNSharedPreferences();
		String receiver = shprefs.getString("netname", null);		// 收件人姓名
		if(receiver == null) {
			// Falls back to the stored user id; for example no netname and userid 42 gives "42",
			// and with neither stored it gives "0".
			receiver = String.valueOf(shprefs.getInt("userid", 0));		// 收件人昵称
		}
		return receiver;
	}
	
	/**
	 * 获取发件人昵称信息
	 * @param context : APP的上下文，便于获取Resource
	 * @param senderId : 发件人ID
	 * @return  发件人名称
	 */
	public static String getSenderName(Context context, Integer senderId) {
		String netName = ContactDao.get().findNetNameByUsrId(senderId);		// 发件人姓名
		// On a local miss the sender's profile is fetched from the server into contact. The
		// contact is saved only when a profile came back and the session is available, and the
		// sender id as text is used when no profile was returned.
		if(netName == null) {
			Contact contact = new Contact();							// 联系人对象
			contact.setUsrId(senderId);
			Account myAccount = AppFactory.getSession();
			NetAccess.getMemberInfo(myAccount, Config.ITEM_PHOTO_WIDTH, Config.ITEM_PHOTO_HEIGHT, contact);
			contact.setProperty(4);
			if(contact.getProfile() != null){
				ProfileDao.get().save(contact.getProfile());
				/** 只有用户登录时才做此操作*/
				if(myAccount.isAvailable()) {
					Account friendAccount = new Account();
					friendAccount.setId(myAccount.getId());
					contact.setAccount(friendAccount);
					
					ContactDao.get().save(contact);
				}
				netName = contact.getNetname();
			}else{
				netName = String.valueOf(senderId);
			}
		}
		
		return netName;
	}
}
