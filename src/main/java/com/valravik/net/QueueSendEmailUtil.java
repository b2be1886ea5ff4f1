/*
 * Sends queued messages to their receivers from one daemon thread started when the class loads,
 * with a 2000 ms pause after each pass. sendEmail(Message) queues a message and wakes the thread;
 * it blocks while 500 messages are waiting. The thread's loop takes messages through nextMessage
 * and puts back each one whose send fails.
 */
package com.valravik.net;

import com.valravik.domain.Account;
import com.valravik.domain.Message;
import com.valravik.factory.AppFactory;
import com.xmpp.XMPPUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 消息发送的阻塞队列
 * 
 */
public class QueueSendEmailUtil {
	/**
	 * 线程两条消息的平均间隔
	 */
	private static final long sendSpeed = 2000;
	
	/**
	 * 阻塞队列（先进先出队列）
	 */
	private static final BlockingQueue<Message> queue = 
		new ArrayBlockingQueue<Message>(500, true);			// 最多500条

	
	/**
	 * 发送是否完成
	 */
	private static boolean sendDone = false; 	// 发送是否完成
		
	/**
	 * 发送邮件的进程
	 */
	private static Thread sendThread = new Thread() {
		public void run() {
			sendEmail(this);
		}
	};
	
	static {
		sendThread.setName("Valravik send thread");		// 线程名称
		sendThread.setDaemon(true);						// 后台进程
		sendThread.start();								// 线程开始
	}
	
	/**
	 * 发送邮件
	 * 
	 * @param message
	 */
	public static synchronized void sendEmail(Message message) {		
		try {
			queue.put(message);
			XMPPUtil.newThreadCheckAndLogin();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		synchronized(queue){
			queue.notifyAll();
		}
	}
	
	/**
	 * 发送消息
	 */
	private static void sendEmail(Thread thisThread) {		
		Message pending = null;										// 队列满时待重发的消息
		while (!sendDone && sendThread == thisThread) {								// 线程没结束
			// A failed message held back in pending is retried before a new one is taken from the
			// queue.
			Message message = pending != null ? pending : nextMessage();	// 下一消息
			pending = null;
			if (message != null) {								// 消息不为空
				Account myAccount = AppFactory.getSession().copy();
				NetResult<Boolean> netResult = NetAccess.sendEmail(
					myAccount.getUsrId(), myAccount.getPassword(), message.getReceiverId(), message.getContent());
				
				if(!netResult.isSuccess()){
					synchronized (QueueSendEmailUtil.class) {
						// The thread holds the class lock here, so calling the synchronized
						// sendEmail re-enters it. The capacity check matters because this thread
						// is the only consumer: a blocking put on a full queue would never return,
						// so the message is kept in pending instead.
						if (queue.remainingCapacity() > 0) {
							sendEmail(message);				// 发送失败，重新放入队列
						} else {
							pending = message;				// 队列已满，下次循环重发
						}
					}
				}
			}

			try {
				Thread.sleep(sendSpeed);							// 等待sendSpeed毫秒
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
		while (!sendDone) {						// 发送没结束
			message = queue.poll();						// 下一消息
			if (message != null) {						// 消息不为空
				break;
			}

			try {
				synchronized (queue) {							// 队列同步
					if (queue.isEmpty()) queue.wait();			// 等待(放入与唤醒在poll之后时不再等)
				}
			} catch (InterruptedException e) {
			}
		}
		return message;
	}
}
