/*
 * Wires the contacts screen's expandable list to a static adapter and DAO, and drives the
 * long-press menus and pop-up dialogs for contacts and groups. addFriendListLogic must run first,
 * because it stores the activity, DAO and adapter in static fields that the listeners and dialogs
 * read later. Group rows start without their contacts, and expanding a group fills its list from
 * the DAO. A menu action goes from the context menu built here, through the activity, and back
 * into onContextItemSelected. That opens a dialog, which writes to the DAO, mirrors the change in
 * the adapter and then refreshes the list.
 */
package com.valravik.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.activity.ChatActivity;
import com.valravik.adapter.FriendsActivityAdapter;
import com.valravik.adapter.FriendsActivityAdapter.OnItemMoreClickListener;
import com.valravik.adapter.UpdGroupSortAdapter;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.ContactGroup;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactGroupDao;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 联系人列表视图
 */
public class FriendListView
{
	/** 联系人分组数据库操作Dao */
	private static ContactGroupDao contactGroupDao;
	
	/** 主窗口对象 */
	private static Activity activity;
	
	/** 联系人列表数据适配器 */
	private static FriendsActivityAdapter adapter;
	
	/**
	 * 联系人列表更多按钮点击监听事件
	 */
	private static OnItemMoreClickListener itemMoreClickListener = new OnItemMoreClickListener(){
		// Called by the adapter when a row's more button is pressed. Each press builds a new
		// dialog with the same delete and move choices as the child long-press menu.
		@Override
		public void onClick(Contact contact)
		{
			createContactItemManangerDialog(contact).show();
		}
	};
	
	/**
	 * 联系人列表用于删除和添加分组长按弹出菜单
	 */
	private static OnCreateContextMenuListener onCreateContextMenuListener = new OnCreateContextMenuListener(){
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
		{
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			// Packed position type 1 is a child row and 0 is a group row. The item ids 1 and 2
			// added in each branch are the ids onContextItemSelected switches on, so the two
			// methods must stay in step.
			if (type == 1)
			{// 长按子项
				int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
				Contact contact = adapter.getContact(groupPos, childPos);
				// 设置头部标题与内容
				menu.setHeaderTitle(contact.getNetname());
				menu.add(0, 1, 0, activity.getString(R.string.delete_contact));
				menu.add(0, 2, 0, activity.getString(R.string.move_contact_to_group));
			}
			else if (type == 0)
			{// 长按父项
				menu.setHeaderTitle(activity.getString(R.string.manage_group));
				int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				ContactGroup cg = adapter.getContactGroup(groupPos);
				// The group is matched by its displayed name against the my_contacts string, so
				// only a group with exactly that name loses the delete option. The delete dialog
				// separately refuses any group whose id is 1 or below.
				if (!cg.getName().equals(activity.getString(R.string.my_contacts)))
				{// 我的好友分组（一级分组）禁止删除
					menu.add(0, 1, 0, activity.getString(R.string.delete_this_group));
				}
				menu.add(0, 2, 0, activity.getString(R.string.add_new_group));
			}
			// Hands the menu on to the activity so it can add or adjust entries after these.
			activity.onCreateContextMenu(menu, v, menuInfo);
		}
	};
	
	/**
	 * 联系人列表用于实现分组展开实时从数据库加载分组所属联系人并展示到联系人列表中
	 */
	private static OnGroupExpandListener onGroupExpandListener = new OnGroupExpandListener(){
		@Override
		public void onGroupExpand(int groupPosition)
		{
			ContactGroup cg = adapter.getContactGroup(groupPosition);
			LinkedList<Contact> contacts = adapter.getContactList(cg);
			if (contacts == null)
			{
				contacts = new LinkedList<Contact>();
			}
			// Contacts load lazily. If the adapter already holds a non-empty list for this group,
			// the expand does nothing, so the database is not queried again while the group still
			// has contacts.
			if(contacts.size() > 0)
				return;
			// Appends the DAO results to the group's list in place, and refreshes the view only
			// when the DAO returned a list.
			List<Contact> tempContacts = contactGroupDao.findContacts(1, cg.getId());
			if (tempContacts != null)
			{
				for (Contact contact : tempContacts)
				{
					contacts.add(contact);
				}
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * 点击联系人打开聊天窗口
	 */
	private static OnChildClickListener onChildClickListener = new OnChildClickListener(){
		@Override
		public boolean onChildClick(ExpandableListView parent,
				View v, int groupPosition,
				int childPosition, long id)
		{
			// Only a non-null contact opens ChatActivity, passed as a Serializable extra under the
			// key "contact". True is returned either way, so the list treats the click as
			// consumed.
			Contact contact = adapter.getContact(groupPosition, childPosition);
			if(contact != null)
			{
				Intent intent = new Intent();
				intent.setClass(activity, ChatActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("contact", contact);
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
			return true;
		}
	};
	
	/** 
	 * 添加联系人列表相关逻辑
	 * @param activity 主窗口对象
	 */
	public static void addFriendListLogic(Activity activity)
	{
		// Must run before any listener fires, since the handlers and dialogs in this class read
		// these static fields. Calling it again with another activity replaces the fields for all
		// of them.
		FriendListView.activity = activity;
		contactGroupDao = ContactGroupDao.get();
		Account account = AppFactory.getSession();
		// Groups are loaded for the account held in AppFactory's session. A null result is
		// replaced by an empty list, so the adapter always receives a list.
		List<ContactGroup> groups = contactGroupDao.findAllGroup(account.getId());
		if (groups == null)
		{
			groups = new ArrayList<ContactGroup>();
		}
		ExpandableListView listView = (ExpandableListView) activity.findViewById(R.id.menu_friend_ex_list);
		adapter = new FriendsActivityAdapter(activity, groups);
		adapter.setItemMoreOnClickListener(itemMoreClickListener);
		listView.setAdapter(adapter);
		listView.setOnGroupExpandListener(onGroupExpandListener);
		listView.setOnChildClickListener(onChildClickListener);
		listView.setOnCreateContextMenuListener(onCreateContextMenuListener);
	}
	
	/** 创建联系人移动分组和删除联系人操作弹出对话框 */
	private static Dialog createContactItemManangerDialog(final Contact contact)
	{
		// The item order fixes the which index in the click handler: 0 deletes the contact and 1
		// opens the group picker.
		CharSequence[] items = new CharSequence[] {
			activity.getString(R.string.delete_contact),
			activity.getString(R.string.move_contact_to_group)
		};
		Builder builder = new AlertDialog.Builder(activity).setTitle(contact.getNetname()).setItems(items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// isSuccess stays false only if a branch throws. The finally block then shows the
				// error alert and cancels the dialog before the exception propagates.
				boolean isSuccess = false;
				try
				{
					switch (which)
					{
						case 0 :// 删除联系人
							deleteContactFromDatabase(contact);
							isSuccess = true;
							break;
						case 1 :// 联系人移动到分组
							showSelectGroupsDialog(contact);
							isSuccess = true;
							break;
						default :
							isSuccess = true;
							break;
					}
				}
				finally
				{
					if (!isSuccess)
					{
						ActivityUtil.alert(activity, activity.getString(R.string.operation_error), null);
					}					
					dialog.cancel();
				}
			}
		});
		return builder.create();
	}
	
	/** 联系人分组对话框界面初始化 */
	private static Dialog createAddContactGroupDialog()
	{
		// 创建对话框
		LayoutInflater factory = LayoutInflater.from(activity);
		// Kept final so that both button handlers read and clear the same name field.
		final View textEntryView = factory.inflate(R.layout.add_contact_group_dialog, null);
		final TextView nameTextView = (TextView) textEntryView.findViewById(R.id.add_contact_group_dialog_name);
		return new AlertDialog.Builder(activity).setIcon(R.drawable.logo).setTitle(R.string.add_contact_group_dialog_title_label).setView(textEntryView).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				try
				{
					// Reflection reaches the mShowing flag declared on the Dialog superclass.
					// Writing false makes the automatic dismiss after this button skip, so the
					// dialog stays open for the name to be corrected. Writing true lets it close.
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					String nameText = null;
					if (nameTextView.getText() != null)
					{
						nameText = nameTextView.getText().toString().trim();
					}
					// The name is trimmed first, so input made only of spaces counts as empty.
					if ((nameText == null) || ("".equals(nameText)))
					{
						field.set(dialog, false);
						ActivityUtil.alert(activity.getApplicationContext(), activity.getString(R.string.input_group_name), null);
						return;
					}
					// A name longer than 35 characters is refused; a trimmed name of exactly 35
					// characters passes.
					if (nameText.length() > 35)
					{
						field.set(dialog, false);
						ActivityUtil.alert(activity.getApplicationContext(), activity.getString(R.string.input_group_name_length_error), null);
						return;
					}
					nameTextView.setText("");
					ContactGroup cg = new ContactGroup();
					cg.setName(nameText);
					// Every new group is saved with sort value 2.
					cg.setSort(2);
					contactGroupDao.save(cg);
					int id = cg.getId();
					// A positive id after the save is taken as success. Only then is the group
					// added to the adapter and the dialog allowed to close.
					if (id > 0)
					{
						cg.setId(id);
						adapter.addContactGroup(cg);
						adapter.notifyDataSetChanged();
						field.set(dialog, true);
					}
					else
					{
						ActivityUtil.alert(activity.getApplicationContext(), activity.getString(R.string.add_group_error), null);
					}
				}
				catch (Exception e)
				{
					// Exceptions here are only printed; no alert is shown.
					e.printStackTrace();
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				try
				{
					// Cancel clears the field and resets mShowing to true so the dialog closes
					// normally. This undoes any false left behind by a rejected name.
					nameTextView.setText("");
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).create();
	}
	
	/**
	 * Used by the context menu, which knows only list positions; the row dialog uses the Contact
	 * overload instead.
	 */
	private static void showSelectGroupsDialog(int groupPos, int childPos)
	{
		Dialog dialog = createSelectGroupsDialog(groupPos, childPos);
		dialog.show();
	}
	
	private static void showSelectGroupsDialog(Contact contact)
	{
		Dialog dialog = createSelectGroupsDialog(contact);
		dialog.show();
	}
	
	/**
	 * 联系人分组选择对话框
	 * @param groupPos 父项
	 * @param childPos 子项
	 */
	private static Dialog createSelectGroupsDialog(int groupPos, int childPos)
	{
		// Turns the positions into a contact through the adapter and delegates, so both entry
		// points share one dialog.
		Contact contact = adapter.getContact(groupPos, childPos);
		return createSelectGroupsDialog(contact);
	}

	/**
	 * 联系移动到分组
	 * @param contact 联系人
	 */
	private static Dialog createSelectGroupsDialog(final Contact contact)
	{
		final List<ContactGroup> groups = adapter.getContactGroups();
		// Labels are built in adapter order, so the clicked index maps straight back to a group.
		// For example, tapping the third name moves the contact to groups.get(2).
		CharSequence[] items = new CharSequence[groups.size()];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = groups.get(i).getName();
		}
		Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.select_groups_dialog_title).setItems(items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				boolean isSuccess = false;
				try
				{
					if (contact != null)
					{
						ContactGroup cg = groups.get(which);
						// The database is updated first. The adapter changes only when the DAO
						// reports at least one row updated; otherwise the list stays as it was and
						// the error alert shows.
						int count = contactGroupDao.updateContactGroup(contact.getId(), cg.getId());
						if (count > 0)
						{
							// The contact is removed from its current group in the adapter before
							// being added to the chosen one.
							adapter.removeContact(contact);
							adapter.addContact(cg, contact);
							adapter.notifyDataSetChanged();
							isSuccess = true;
						}
					}
				}
				finally
				{
					if (!isSuccess)
					{
						ActivityUtil.alert(activity, activity.getString(R.string.operation_error), null);
					}
					dialog.cancel();
				}
			}
		});
		return builder.create();
	}

	/** 分组排序创建对话框 */
	private static Dialog createUpdGroupSortDialog()
	{
		List<ContactGroup> groups = adapter.getContactGroups();
		UpdGroupSortAdapter groupAdapter = new UpdGroupSortAdapter(activity, groups);
		// Rows are drawn by UpdGroupSortAdapter over the adapter's group list. Tapping a row sets
		// mShowing to false, so the dialog stays open instead of closing on selection.
		return new AlertDialog.Builder(activity).setTitle(R.string.select_groups_dialog_title).setAdapter(groupAdapter, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Field field;
				try
				{
					field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				try
				{
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				try
				{
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					// Cancel restores mShowing to true, so the dialog can close even after a row
					// tap left the flag false.
					field.set(dialog, true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).create();
	}
	
	/**
	 * 删除分组确认对话框
	 * @param groupPos 所选列表分组索引
	 */
	private static Dialog createDelContactGroupDialog(final int groupPos)
	{
		return new AlertDialog.Builder(activity).setIcon(R.drawable.warn_icon48x48).setTitle(R.string.valravik_warn).setMessage(R.string.del_contact_group_dialog_content).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if(groupPos != -1)
				{
					ContactGroup cg = adapter.getContactGroup(groupPos);
					// A group with id 1 or below is never deleted here; the delete error alert
					// shows instead.
					if(cg != null && cg.getId() > 1)
					{
						if (contactGroupDao.delete(cg) > 0)
						{
							// After a successful database delete, the deleted group's loaded
							// contacts are appended to the group at adapter index 0, and only then
							// is the group removed. Only contacts already loaded by expanding are
							// moved in the list.
							ContactGroup defaultGroup = adapter.getContactGroup(0);
							LinkedList<Contact> contacts = adapter.getContactList(cg);
							if(contacts != null)
							{
								for (Contact contact : contacts)
								{
									adapter.addContact(defaultGroup, contact);
								}
							}
							adapter.removeContactGroup(cg);
							adapter.notifyDataSetChanged();
						}
						else
						{
							ActivityUtil.alert(activity.getApplicationContext(), activity.getString(R.string.delete_error), null);
						}
					}
					else
					{
						ActivityUtil.alert(activity.getApplicationContext(), activity.getString(R.string.delete_error), null);
					}
				}
				else
				{
					ActivityUtil.alert(activity.getApplicationContext(), activity.getString(R.string.operation_error), null);
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton){}
		}).create();
	}
	
	/**
	 * 长按分组列表项获得焦点弹出菜单点击事件逻辑
	 * @param item 所选菜单项
	 * @return 分组菜单返回true,其他返回false
	 */
	public static boolean onContextItemSelected(MenuItem item)
	{
		// The menu info carries the packed position of the long-pressed row. The type check
		// mirrors the one used when the menu was built.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == 1)
		{
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			switch (item.getItemId())
			{
				case 1 :// 删除好友
					onChildMenuDelContactItemClick(groupPos, childPos);
					break;
				case 2 :// 移动到分组
					showSelectGroupsDialog(groupPos, childPos);
					break;
			}
		}
		else if (type == 0)
		{// 长按父项
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			switch (item.getItemId())
			{
				case 1 :// 删除分组
					createDelContactGroupDialog(groupPos).show();
					return true;
				case 2 :// 添加分组
					createAddContactGroupDialog().show();
					return true;
				default :
					return true;
			}
		}
		// Reached for child rows, whether or not an action ran, and for any other position type.
		// For example, choosing move on a contact opens the picker and still returns false.
		return false;
	}

	private static void onChildMenuDelContactItemClick(int groupPos, int childPos)
	{
		// Looks up the long-pressed contact and passes it to the same delete routine that the row
		// dialog uses.
		Contact contact = adapter.getContact(groupPos, childPos);
		deleteContactFromDatabase(contact);
	}
	
	/** 删除一个联系人（暂未实现） */
	private static void deleteContactFromDatabase(Contact contact)
	{
		
	}
}
