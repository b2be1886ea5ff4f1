/*
 * Lists the domain classes that are persisted, and tells whether a class is one of them. Each call
 * builds a new list, so a caller may change it without affecting later calls.
 */
package com.valravik.dao;

import com.valravik.dao.domain.DomainObject;
import com.valravik.domain.Account;
import com.valravik.domain.Condition;
import com.valravik.domain.Contact;
import com.valravik.domain.ContactGroup;
import com.valravik.domain.Hobby;
import com.valravik.domain.Life;
import com.valravik.domain.Message;
import com.valravik.domain.Profile;
import com.valravik.pay.Payment;

import java.util.ArrayList;

public final class StoreRegistrar {

	public static ArrayList<Class<? extends DomainObject>> getAllNeedStoreList(){
		ArrayList<Class<? extends DomainObject>> list = new ArrayList<Class<? extends DomainObject>>();
		list.add(Profile.class);
		list.add(Contact.class);
		list.add(Message.class);
		list.add(Account.class);
		list.add(ContactGroup.class);
		list.add(Payment.class);
		list.add(Condition.class);
		list.add(Hobby.class);
		list.add(Life.class);
		return list;
	}
	
	public static boolean isStoreObject(Class clazz){
		// Matches only by class equality, so a subclass of a listed class is not counted as
		// stored.
		return getAllNeedStoreList().contains(clazz);
	}
}
