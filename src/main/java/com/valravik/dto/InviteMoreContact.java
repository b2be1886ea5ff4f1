package com.valravik.dto;

import com.valravik.domain.Contact;

/**
 * 邀请列表中的一行: 联系人及是否选中
 */
public class InviteMoreContact {

	private final Contact contact;

	private boolean checked;

	public InviteMoreContact(Contact contact, boolean checked) {
		this.contact = contact;
		this.checked = checked;
	}

	public Contact getContact() {
		return contact;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
