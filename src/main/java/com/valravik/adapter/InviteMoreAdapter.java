/*
 * Shows a checkable list of InviteMoreContact entries, each showing the contact's net name and its
 * mobile number after a localized prefix. A tap anywhere on a row flips its checkbox and writes
 * the new state into the InviteMoreContact, so the selection lives in the list passed in, not in
 * the views.
 */
package com.valravik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.domain.Contact;
import com.valravik.dto.InviteMoreContact;

import java.util.ArrayList;

public class InviteMoreAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private String prefix = "";
	/**
	 * The caller's list, used directly by both getView and the click listener.
	 */
	private ArrayList<InviteMoreContact> imcs;

	public InviteMoreAdapter(Context context, ArrayList<InviteMoreContact> imcs) {
		this.inflater = LayoutInflater.from(context);
		this.prefix = context.getString(R.string.mobile);
		this.imcs = imcs;
	}

	public int getCount() {
		return this.imcs.size();
	}

	public Object getItem(int position) {
		return this.imcs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		Holder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.invate_more_list_entity, null);
			holder = new Holder();
			holder.name = (TextView) view.findViewById(R.id.contact_name);
			holder.mobile = (TextView) view.findViewById(R.id.contact_mobile);
			holder.checkBox = (CheckBox) view.findViewById(R.id.invite_moree_selected);
			// With the checkbox neither clickable nor focusable, the tap goes to the row, and the
			// row listener stays the only place that changes the state.
			holder.checkBox.setClickable(false);
			holder.checkBox.setFocusable(false);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		InviteMoreContact imc = imcs.get(position);

		Contact contact = imc.getContact();

		holder.name.setText(contact.getNetname());
		// For a prefix P and a number 123, the text reads P:123.
		holder.mobile.setText(prefix + ":" + contact.getProfile().getMobile());

		holder.checkBox.setChecked(imc.isChecked());
		// The position is rewritten on every bind because rows are recycled, and the listener uses
		// it to find the entry to update.
		holder.checkBox.setTag(position);
		view.setOnClickListener(onClickListener);
		return view;
	}

	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The row view's tag is the Holder set in getView, so the listener can reach the
			// checkbox without another lookup.
			Holder holder = (Holder) v.getTag();
			if (holder != null) {
				boolean isChecked = !holder.checkBox.isChecked();
				holder.checkBox.setChecked(isChecked);
				Integer pos = (Integer) holder.checkBox.getTag();
				InviteMoreContact imc = imcs.get(pos);
				imc.setChecked(isChecked);
			}
		}
	};

	private static class Holder {
		private TextView name;
		private TextView mobile;
		private CheckBox checkBox;
	}

}
