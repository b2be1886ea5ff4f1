/*
 * Abstract base for list adapters over contacts. The display toggles and release are empty hooks
 * that subclasses may override. Each subclass must supply the data methods: adding, replacing,
 * sorting, updating, marking online and reading contacts.
 */
package com.valravik.adapter;

import android.widget.BaseAdapter;

import com.valravik.domain.Contact;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class RecommendItemAdapter extends BaseAdapter {
	
	/**
	 * The default does nothing, so callers can set these flags on any subclass, even one that
	 * ignores them.
	 */
	public void setShowDistance(boolean b){}
	
	public void setShowMoreBtn(boolean b){}
	
	public void setShowArrow(boolean b){}
	
	public void release(){}
	
	//store data instance
	public abstract void addItems(ArrayList<Contact> adds);
	
	public abstract void setContacts(ArrayList<Contact> contacts);
	
	public abstract void sort();
	
	public abstract boolean update(Contact contact);

	public abstract boolean markOnline(HashSet<Integer> onlines);
	
	public abstract HashSet<Integer> getContactUserIds();
	
	public abstract ArrayList<Contact> getContacts();
}
