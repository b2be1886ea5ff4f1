package com.valravik.system;

import com.valravik.domain.Contact;

import java.util.ArrayList;

public final class GlobalRecentChat {
	private static ArrayList<Integer> rclist;
	
	public static void setRecentChatList(ArrayList<Contact> recentChatContactList){
		ArrayList<Integer> list=new ArrayList<Integer>();
		for(int i=0;i<recentChatContactList.size();i++){
			list.add(recentChatContactList.get(i).getUsrId());
		}
		rclist=list;
	}

	public static boolean add(Integer usrId) {
		if(!rclist.contains(usrId)){
			rclist.add(usrId);
			return true;
		}
		return false;
	}

	public static boolean remove(Integer usrId) {
		if(rclist.contains(usrId)){
			rclist.remove(usrId);
			return true;
		}
		return false;
	}

}
