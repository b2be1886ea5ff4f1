/*
 * Backs an expandable contact list: each ContactGroup in `groups` is a header row, and its
 * contacts, kept in a per-group LinkedList in `children`, are the child rows. The add, remove,
 * online/offline and sort methods edit these lists in place, and none of them calls
 * notifyDataSetChanged, so the caller must refresh the list afterwards. A child row first shows a
 * gender-based default head. Unless `mBusy` is set, it then asks ImageCacheUtil for the custom
 * photo, and the callback checks the view's tag before painting. Clicks on the photo, the more
 * button and the group add/delete buttons reach the optional listener interfaces through values
 * stored in view tags.
 */
package com.valravik.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.domain.Contact;
import com.valravik.domain.ContactGroup;
import com.valravik.utils.FaceUtil;
import com.valravik.utils.ImageCacheUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FriendsActivityAdapter extends BaseExpandableListAdapter {

	private Context context;

	private LayoutInflater mInflater;

	/**
	 * The caller's list, held by the same reference, so removeAllItem and addContactGroup change
	 * the caller's list too.
	 */
	public List<ContactGroup> groups;
	/**
	 * Keyed by ContactGroup in a HashMap, so lookups rely on ContactGroup's equals and hashCode; a
	 * group with no entry here reports zero children.
	 */
	private Map<ContactGroup, LinkedList<Contact>> children = new HashMap<ContactGroup, LinkedList<Contact>>();
	/**
	 * Formatted status text per user id; nothing in this class removes entries, so a profile
	 * change is not shown for a user already cached.
	 */
	private HashMap<Integer, CharSequence> miniblogCache = new HashMap<Integer, CharSequence>();

	private BitmapDrawable woman_head;
	private BitmapDrawable man_head;
	private BitmapDrawable unknow_sex;

	/**
	 * While true, getChildView leaves rows on the default head and starts no photo load; such rows
	 * keep the default until they are bound again with mBusy false.
	 */
	private boolean mBusy = false;
	private OnItemMoreClickListener itemMoreClickListener;

	private OnItemPhotoClickListener itemPhotoClickListener;

	private OnGroupActionListener groupActionListener;

	public void setmBusy(boolean mBusy) {
		this.mBusy = mBusy;
	}

	/**
	 * Reads the Contact that getChildView puts on the more button's tag, so one listener instance
	 * serves every row.
	 */
	private OnClickListener itemMoreOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Object temp = v.getTag();
			if (temp != null && temp instanceof Contact
					&& itemMoreClickListener != null) {
				itemMoreClickListener.onClick((Contact) temp);
			}
		}
	};

	/**
	 * The photo view's tag is a two-slot Object[] whose slot 1 is the bound Contact; slot 0 is not
	 * read here.
	 */
	private OnClickListener itemPhotoOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Object ivTag = v.getTag();
			if (ivTag != null && ivTag instanceof Object[]) {
				Contact contact = (Contact) ((Object[]) ivTag)[1];

				if (itemPhotoClickListener != null) {
					itemPhotoClickListener.onClick(contact);
				}
			}
		}
	};

	/**
	 * Receives photos requested in getChildView; the target ImageView arrives as the first tag.
	 */
	private ImageCacheUtil.TagCallBack<ImageView> callback = new ImageCacheUtil.TagCallBack<ImageView>() {
		@Override
		public void success(String url, SoftReference<Drawable> srd,
				ImageView... tags) {
			ImageView imageView = tags[0];
			// The row may have been recycled or scrolled off by the time the load finishes.
			// Skipping hidden views and rows now bound to another photo avoids painting a stale photo.
			Object ivTag = imageView.getTag();
			if (imageView.isShown() && ivTag instanceof Object[] && url != null
					&& url.equals(((Contact) ((Object[]) ivTag)[1]).getCustomurl())) {
				imageView.setImageDrawable(srd.get());
			}
		}

	};

	/**
	 * The three default heads are loaded once and shared by all rows; the casts require those
	 * resources to be bitmap drawables.
	 */
	public FriendsActivityAdapter(Context context, List<ContactGroup> groups) {
		this.context = context;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.groups = groups;

		woman_head = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.woman_head));
		man_head = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.man_head));
		unknow_sex = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.unknow_sex));

		// Only the groups present now get an empty child list; groups added later through
		// addContactGroup do not.
		for (ContactGroup group : groups) {
			LinkedList<Contact> list = new LinkedList<Contact>();
			children.put(group, list);
		}

	}

	// utils
	public void setItemMoreOnClickListener(OnItemMoreClickListener listener) {
		this.itemMoreClickListener = listener;
	}

	public void setItemPhotoOnClickListener(OnItemPhotoClickListener listener) {
		this.itemPhotoClickListener = listener;
	}

	public void setGroupActionListener(OnGroupActionListener groupActionListener) {
		this.groupActionListener = groupActionListener;
	}
	
	// ListAdapter
	public Object getChild(int groupPosition, int childPosition) {
		return getContact(groupPosition, childPosition);
	}

	/**
	 * Returns null when the group has no list, but an out-of-range childPosition makes
	 * LinkedList.get throw.
	 */
	public Contact getContact(int groupPosition, int childPosition) {
		ContactGroup cg = groups.get(groupPosition);
		LinkedList<Contact> contacts = children.get(cg);
		return contacts == null ? null : contacts.get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		ContactGroup cg = groups.get(groupPosition);
		LinkedList<Contact> contacts = children.get(cg);
		return contacts == null ? 0 : contacts.size();
	}

	/**
	 * Click listeners are attached once at inflation, because they read the row's current contact
	 * from tags at click time rather than capturing it.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
		ContactsListHolder holder = null;
		if (view == null) {
			view = mInflater.inflate(R.layout.list_entry_contacts, null);
			holder = new ContactsListHolder();
			holder.contactPhoto = (ImageView) view
					.findViewById(R.id.contact_item_photo);
			holder.contactPhoto.setOnClickListener(itemPhotoOnClickListener);
			holder.markOnline = (ImageView) view
					.findViewById(R.id.mark_online_photo);
			holder.usernameText = (TextView) view
					.findViewById(R.id.contact_username);
			holder.nicknameText = (TextView) view
					.findViewById(R.id.contact_nickname);
			holder.itemMore = (ImageView) view
					.findViewById(R.id.contact_list_entry_more);
			holder.itemMore.setOnClickListener(itemMoreOnClickListener);

			view.setTag(holder);
		} else {
			holder = (ContactsListHolder) view.getTag();
		}

		final Contact contact = getContact(groupPosition, childPosition);
		final Object[] tags;
		final ImageView image = holder.contactPhoto;
		Drawable draw = image.getDrawable();
		// The bitmap left in a recycled row is not freed here, because the image cache may still
		// hold it and hand it out again.
		Drawable defaultDraw = null;
		// isFemale wins first; otherwise a profile gender of 2 selects man_head, and any other
		// value selects unknow_sex.
		if (contact.isFemale()) {
			defaultDraw = woman_head;
		} else if (2 == contact.getProfile().getGender()) {
			defaultDraw = man_head;
		} else {
			defaultDraw = unknow_sex;
		}
		image.setImageDrawable(defaultDraw);
		// The tag is set before load is called, so even a callback delivered during the load call
		// finds this contact's URL on the view and passes the check in `callback`.
		if (!mBusy) {
			tags = new Object[] { null, contact };
			image.setTag(tags);
			ImageCacheUtil.load(contact.getCustomurl(), callback,
					new ImageView[] { image });
		} else {
			tags = new Object[] { "", contact };
		}

		// Stores the tag on both branches, so in the busy branch a late callback from an earlier
		// bind no longer matches this row.
		image.setTag(tags);

		holder.itemMore.setTag(contact);

		// 网名
		holder.nicknameText.setText(contact.getNetname());

		// The fallback order is miniblog, then about, then the default string. The about text is
		// used only when miniblog is present but blank. Example: miniblog "  " with about "hi"
		// gives "hi", while a null miniblog with about "hi" gives the default string.
		CharSequence miniblog = this.miniblogCache.get(contact.getUsrId());
		if (miniblog == null) {
			String _temp_miniblog = null;
			if (contact.getProfile().getMiniblog() != null) {
				_temp_miniblog = contact.getProfile().getMiniblog();
			}
			if (_temp_miniblog != null && _temp_miniblog.trim().equals("")
					&& contact.getProfile().getAbout() != null) {
				_temp_miniblog = contact.getProfile().getAbout();
			}
			if (_temp_miniblog == null || _temp_miniblog.trim().equals("")) {
				_temp_miniblog = context.getString(R.string.def_miniblog);
			}
			miniblog = FaceUtil.format(_temp_miniblog);
			miniblogCache.put(contact.getUsrId(), miniblog);
		}

		// 微博
		holder.usernameText.setText(FaceUtil.format(miniblog));

		// INVISIBLE keeps the marker's space, so the text does not shift between online and
		// offline rows.
		if (contact.isOnline()) {
			// 在线
			holder.markOnline.setVisibility(View.VISIBLE);
		} else {
			// 离线
			holder.markOnline.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	/**
	 * A drawable counts as a default head if it is one of the three shared instances or wraps an
	 * equal bitmap.
	 */
	private boolean isDefaultDrawable(Drawable draw) {
		boolean defaultDraw = false;
		if (draw instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable) draw).getBitmap();
			defaultDraw = (draw == woman_head || draw == man_head
					|| draw == unknow_sex || bm.equals(woman_head.getBitmap())
					|| bm.equals(man_head.getBitmap()) || bm.equals(unknow_sex
					.getBitmap()));
		}

		return defaultDraw;
	}

	public Object getGroup(int groupPosition) {
		return getContactGroup(groupPosition);
	}

	public ContactGroup getContactGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	/**
	 * Can return null for a group that has no entry in children.
	 */
	public LinkedList<Contact> getContactList(int groupPosition) {
		ContactGroup cg = groups.get(groupPosition);
		return getContactList(cg);
	}

	public LinkedList<Contact> getContactList(ContactGroup cg) {
		return children.get(cg);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Stores the group position on the add and delete buttons, so their shared listeners know
	 * which group was tapped.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ContactGroupHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_list_group_item, null);
			holder = new ContactGroupHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.contact_group_item_image);
			holder.name = (TextView) convertView
					.findViewById(R.id.contact_group_item_name);
			holder.addGroup = (ImageView) convertView
			.findViewById(R.id.contact_group_add);
			holder.delGroup = (ImageView) convertView
			.findViewById(R.id.contact_group_delete);
			holder.addGroup.setOnClickListener(addGroupClickListener);
			holder.delGroup.setOnClickListener(delGroupClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ContactGroupHolder) convertView.getTag();
		}

		// Position 0 never shows a delete button; the visibility is reset on every bind because
		// header views are recycled.
		if (groupPosition == 0) {// 系统默认组
			holder.delGroup.setVisibility(View.GONE);
		} else {
			holder.delGroup.setVisibility(View.VISIBLE);
		}
		holder.addGroup.setTag(groupPosition);
		holder.delGroup.setTag(groupPosition);
		ContactGroup cg = getContactGroup(groupPosition);
		holder.name.setText(cg.getName());
		if (isExpanded) {// ture is Expanded or false is not isExpanded
			holder.image.setImageResource(R.drawable.kai_on);
		} else {
			holder.image.setImageResource(R.drawable.guan_off);
		}

		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Returns false when childPos is past the end of the group's list; an out-of-range groupPos
	 * still throws from groups.get.
	 */
	public boolean removeContact(int groupPos, int childPos) {
		ContactGroup cg = groups.get(groupPos);
		if (cg == null) {
			return false;
		}

		List<Contact> contacts = children.get(cg);
		if (contacts == null || contacts.size() <= childPos) {
			return false;
		}
		contacts.remove(childPos);
		return true;
	}

	/**
	 * Searches the groups in order and removes only the first element equal to the contact.
	 */
	public boolean removeContact(Contact contact) {
		if (contact == null) {
			return false;
		}

		for (int j = 0; j < groups.size(); j++) {
			LinkedList<Contact> contacts = children.get(groups.get(j));
			if (contacts == null) {
				continue;
			}
			for (int i = 0; i < contacts.size(); i++) {
				if (contacts.get(i) != null && contacts.get(i).equals(contact)) {
					contacts.remove(i);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A contact whose group is missing or has an id of 0 or below is rejected. Removing before
	 * addFirst keeps the contact from appearing twice. The method returns false if no group in
	 * `groups` equals the contact's group or that group has no list.
	 */
	public boolean insertContactToFirst(Contact contact) {

		if (contact.getGroup() == null || contact.getGroup().getId() <= 0) {
			return false;
		}

		for (ContactGroup group : groups) {
			if (group.equals(contact.getGroup())) {
				LinkedList<Contact> contacts = children.get(group);
				if (contacts != null) {
					contacts.remove(contact);
					contacts.addFirst(contact);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Clears the caller's group list and drops every child list, so groups added afterwards have
	 * no lists until addContact(ContactGroup, Contact) creates one.
	 */
	public void removeAllItem() {
		groups.clear();
		for (LinkedList<Contact> contacts : children.values()) {
			if (contacts != null) {
				contacts.clear();
			}
		}
		children.clear();
	}

	/**
	 * Works the same as insertContactToFirst, but appends to the end of the group's list.
	 */
	public boolean addContactToLast(Contact contact) {
		if (contact.getGroup() == null || contact.getGroup().getId() <= 0) {
			return false;
		}

		for (ContactGroup group : groups) {
			if (group.equals(contact.getGroup())) {
				LinkedList<Contact> contacts = children.get(group);
				if (contacts != null) {
					contacts.remove(contact);
					contacts.addLast(contact);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Re-sorts all groups by ascending id, which can shift the positions of existing groups. No
	 * child list is created, so the new group shows zero children for now.
	 */
	public void addContactGroup(ContactGroup cg) {
		groups.add(cg);
		Collections.sort(groups, new GroupComparator());
	}

	/**
	 * Drops the group and clears its child list, so any reference to that list obtained earlier
	 * becomes empty.
	 */
	public void removeContactGroup(ContactGroup cg) {
		groups.remove(cg);
		LinkedList<Contact> contacts = children.get(cg);
		if (contacts != null) {
			children.remove(cg);
			contacts.clear();
		}
	}

	public List<ContactGroup> getContactGroups() {
		return groups;
	}

	/**
	 * Unlike the ContactGroup overload, this returns false when the group has no list. Neither
	 * overload checks for duplicates.
	 */
	public boolean addContact(int groupPos, Contact contact) {

		ContactGroup cg = groups.get(groupPos);

		if (cg == null) {
			return false;
		}

		LinkedList<Contact> contacts = this.getContactList(cg);

		if (contacts == null || contact == null) {
			return false;
		}

		contacts.addFirst(contact);

		return true;
	}

	public boolean addContact(ContactGroup cg, Contact contact) {
		if (cg == null || contact == null) {
			return false;
		}
		LinkedList<Contact> contacts = this.getContactList(cg);
		if (contacts == null) {
			contacts = new LinkedList<Contact>();
			children.put(cg, contacts);
		}
		contacts.addFirst(contact);
		return true;
	}

	/**
	 * Scans every group; each online copy of the user gets setPreType(2), but only the last match
	 * found is moved. Example: with [A on, B on, C off], B is removed to give [A, C], and the
	 * first offline contact is at index 1, so the list becomes [A, B, C].
	 */
	public boolean makeUserOffline(Integer userId) {
		int groupPos = -1;
		int childPos = -1;

		for (int i = 0; i < groups.size(); i++) {
			ContactGroup group = groups.get(i);
			LinkedList<Contact> contacts = this.getContactList(group);
			if (contacts == null) {
				continue;
			}
			for (int j = 0; j < contacts.size(); j++) {
				Contact contact = contacts.get(j);
				if (contact == null || contact.getUsrId() == null
						|| !userId.equals(contact.getUsrId())) {
					continue;
				}
				if (contact.isOnline()) {
					contact.setPreType(2);
					groupPos = i;
					childPos = j;
				}
			}
		}

		if (-1 == groupPos || -1 == childPos) {
			return false;
		} else {
			ContactGroup group = groups.get(groupPos);
			LinkedList<Contact> contacts = this.getContactList(group);
			Contact offContact = contacts.remove(childPos);
			// 放到第一个离线联系人之前, 没有离线联系人时放到最后
			boolean inserted = false;
			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = contacts.get(i);
				if (!contact.isOnline()) {
					contacts.add(i, offContact);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				contacts.addLast(offContact);
			}
		}
		return true;
	}

	/**
	 * Flattens all groups in order into a new ArrayList; the Contact objects themselves are shared
	 * with the adapter.
	 */
	public ArrayList<Contact> getAllContacts() {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		for (int i = 0; i < this.groups.size(); i++) {
			ContactGroup group = this.groups.get(i);
			LinkedList<Contact> temps = this.getContactList(group);
			if (temps == null) {
				continue;
			}
			synchronized (temps) {
				for (int j = 0; j < temps.size(); j++) {
					contacts.add(temps.get(j));
				}
			}
		}
		return contacts;
	}

	/**
	 * The reverse of makeUserOffline: every offline copy of the user gets setPreType(1), and the
	 * last match found moves to the front of its group. Returns false when no offline copy exists.
	 */
	public boolean makeUserOnline(Integer userId) {
		boolean result = true;
		int groupPos = -1;
		int childPos = -1;

		for (int i = 0; i < groups.size(); i++) {
			ContactGroup group = groups.get(i);
			LinkedList<Contact> contacts = this.getContactList(group);
			if (contacts == null) {
				continue;
			}
			for (int j = 0; j < contacts.size(); j++) {
				Contact contact = contacts.get(j);
				if (contact == null || contact.getUsrId() == null
						|| !userId.equals(contact.getUsrId())) {
					continue;
				}
				if (!contact.isOnline()) {
					contact.setPreType(1);
					groupPos = i;
					childPos = j;
				}
			}
		}
		if (-1 == groupPos || -1 == childPos) {
			return result = false;
		} else {
			ContactGroup group = groups.get(groupPos);
			LinkedList<Contact> contacts = this.getContactList(group);
			Contact olContact = contacts.remove(childPos);
			contacts.addFirst(olContact);
		}
		return result;
	}

	static class ContactGroupHolder {
		ImageView image;
		TextView name;
		ImageView addGroup;
		ImageView delGroup;
	}

	/**
	 * Orders groups by ascending id.
	 */
	private class GroupComparator implements Comparator<ContactGroup> {

		@Override
		public int compare(ContactGroup o1, ContactGroup o2) {
			return o1.getId() > o2.getId() ? 1 : (o1.getId() < o2.getId() ? -1
					: 0);
		}
	}

	// sort contact
	public void sortGroup(int groupPos) {
		// The list is null for a group with no entry in children, and there is nothing to sort then.
		LinkedList<Contact> contacts = this.getContactList(groupPos);
		if (contacts == null) {
			return;
		}
		// Online contacts come first. Within the same online state, contacts are ordered by
		// property in ascending order, with null counted as 6, and then by ascending id. Example:
		// two online contacts with properties 3 and null compare as 3 against 6, so the one with 3
		// comes first.
		Collections.sort(contacts, new Comparator<Contact>() {

			@Override
			public int compare(Contact c, Contact c1) {
				boolean c_online = c.isOnline();
				boolean c1_online = c1.isOnline();
				if (c_online == c1_online) {
					Integer c_property = c.getProperty();
					Integer c1_property = c1.getProperty();
					if (c_property == null) {
						c_property = 6;
					}
					if (c1_property == null) {
						c1_property = 6;
					}
					if (c_property == c1_property) {
						int c_id = c.getId();
						int c1_id = c1.getId();
						return c_id == c1_id ? 0 : (c_id > c1_id ? 1 : -1);
					} else {
						return c_property > c1_property ? 1 : -1;
					}
				}
				if (c_online) {
					return -1;
				}
				if (c1_online) {
					return 1;
				}
				return 0;
			}
		});
	}

	/**
	 * The group position comes from the tag that getGroupView sets on each bind.
	 */
	private OnClickListener addGroupClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (groupActionListener != null) {
				Object temp = v.getTag();
				if (temp instanceof Integer) {
					int pos = (Integer) temp;
					groupActionListener.onAdd(pos);
				}
			}
		}

	};

	private OnClickListener delGroupClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (groupActionListener != null) {
				Object temp = v.getTag();
				if (temp instanceof Integer) {
					int pos = (Integer) temp;
					groupActionListener.onDelete(pos);
				}
			}
		}

	};

	/**
	 * Called with the contact of the row whose more button was tapped.
	 */
	public interface OnItemMoreClickListener {
		public void onClick(Contact contact);
	}

	public interface OnItemPhotoClickListener {
		public void onClick(Contact contact);
	}

	/**
	 * Both methods receive the group position of the tapped header.
	 */
	public interface OnGroupActionListener {
		public void onAdd(int position);

		public void onDelete(int pos);
	}

}
