package com.valravik.system;

import java.util.HashMap;

public final class GlobalData {
	public static int totalOfWink=0;
	public static int totalOfVisit=0;
	public static int totalOfRcent=0;
	public static HashMap<Integer, Integer> messageCache =new HashMap<Integer, Integer>();
	public static HashMap<Integer, Integer> messageId =new HashMap<Integer, Integer>();

	public static void receiveMessage(Integer usrId,Integer messageId,Integer messageCounts) {
		if (!messageCache.containsKey(usrId)) {
			messageCache.put(usrId, messageCounts);
		} else {
			if (!messageId.equals(GlobalData.messageId.get(usrId))) {
				messageCache.put(usrId, messageCache.get(usrId) + messageCounts);
			}
		}
		GlobalData.messageId.put(usrId, messageId);
	}

	public static synchronized boolean delete(Integer usrId) {
		return messageCache.remove(usrId) != null;
	}
	
	public static boolean hasMessage(Integer usrId) {
		return messageCache.containsKey(usrId);
	}
	
	public static Integer get(Integer usrId) {
		return messageCache.get(usrId);
	}

	public static int getTotalOfUnreadMessage() {
		return messageCache.size();
	}

	public static int getRealTotalOfUnreadMessage() {
		return messageCache.containsKey(Config.JABBER_SYSTEM_ACCOUNT) ? messageCache.size() - 1 : messageCache.size();
	}
	
	public static void clear(){
		totalOfWink=0;
		totalOfVisit=0;
		totalOfRcent=0;
		messageCache = new HashMap<Integer, Integer>();
		messageId = new HashMap<Integer, Integer>();
	}

	public static void clearMessage() {
		messageCache = new HashMap<Integer, Integer>();
		messageId = new HashMap<Integer, Integer>();
	}

}
