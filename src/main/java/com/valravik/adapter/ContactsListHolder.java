/*
 * Holds the views of one contact list row so each is looked up once.
 */
package com.valravik.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class ContactsListHolder {
	public ImageView contactPhoto;
	public TextView nicknameText;
	public ImageView markOnline;
	public TextView usernameText;
	public ImageView itemMore;
}
