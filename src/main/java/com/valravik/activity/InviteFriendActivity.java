/*
 * Shows the signed-in account's friends in two expandable lists, one by contact group and one
 * alphabetical, and lets the top bar switch to an invite panel. onCreate builds both adapters,
 * registers the presence and UI-refresh receivers, and calls loadAllContacts. That method reads
 * group members on a worker thread, appends them to the adapter's lists on the UI thread, and then
 * lets a Handler choose between the friend list and the "no friends" invite text. Group and
 * contact edits run through a context menu and dialogs that write to the DAO first and then update
 * the adapter and call notifyDataSetChanged. onDestroy nulls the views and adapters and
 * unregisters the receivers, so late callbacks check those fields before using them.
 */
package com.valravik.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalranix.core.utils.HandlerUtil;
import com.valravik.R;
import com.valravik.adapter.FriendsAbcAdapter;
import com.valravik.adapter.FriendsActivityAdapter;
import com.valravik.adapter.UpdGroupSortAdapter;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.ContactGroup;
import com.valravik.domain.Message;
import com.valravik.dto.Presence;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactDao;
import com.valravik.factory.ContactGroupDao;
import com.valravik.service.ValravikAction;
import com.valravik.system.Config;
import com.valravik.ui.ABCScrollBar;
import com.valravik.ui.ABCScrollBar.OnWordTouchListener;
import com.valravik.ui.ActivityUtil;
import com.valravik.ui.TopBarView;
import com.valravik.utils.ImageCacheUtil;
import com.valravik.utils.ImportFriendUtil;
import com.valravik.utils.ValravikUtil;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class InviteFriendActivity extends Activity {
	
	/**
	 * Self reference, set first in onCreate, that the inner listeners and dialogs use as their
	 * Context; the load handler and onPresence skip their work while it is null.
	 */
	private InviteFriendActivity activity;
	
	private ExpandableListView listView;
	
	/**
	 * Alphabetical list with a single group at index 0 holding every contact; the letter bar swaps
	 * it in for the grouped list.
	 */
	private ExpandableListView listAbcView;
	
	
	private FriendsActivityAdapter adapter;
	
	private FriendsAbcAdapter abcAdapter;
	
	/**
	 * Letter bar, hidden in onCreate and shown by the load handler only when more than 8 contacts
	 * are loaded.
	 */
	private ABCScrollBar abcBar;
	
	/**
	 * Overlay that shows the letter under the finger while the letter bar is touched.
	 */
	private TextView notifyWord;
	
	/**
	 * Shown while the profile screen opens, and cancelled in onStop once this screen leaves the
	 * foreground.
	 */
	private ProgressDialog progressDialog;
	
	
	
	 /**
	  * Stays null until the first load finishes on the UI thread. An empty result switches the
	  * screen to invite mode, and deleteContactFromDatabase removes entries from it.
	  */
	 private ArrayList<Contact> allContacts = null;
	
	
	// 添加联系人组所用的dao对象
	private ContactGroupDao contactGroupDao;
	
	/**
	 * Set by the load handler to true when no contacts were found and read by onFocus to decide
	 * whether the invite panel or the friend list is shown.
	 */
	private boolean forward  = false;
	
	/**
	 * This view and chatListLayout are always toggled in opposite directions: one is VISIBLE while
	 * the other is GONE.
	 */
	private View  invateMoreLayout;
	
	private View chatListLayout;
	
	private TextView invatePanelTopText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;

		// The layout must be set before any findViewById call below, or every lookup returns null.
		this.setContentView(R.layout.friendlist);
	

		contactGroupDao = ContactGroupDao.get();

		Account account = AppFactory.getSession();

		// A null result is replaced with an empty list so the adapter is never built with null.
		List<ContactGroup> groups = contactGroupDao.findAllGroup(account.getId());

		if (groups == null) {
			groups = new ArrayList<ContactGroup>();
		}
		
		listView = (ExpandableListView) activity.findViewById(R.id.menu_friend_ex_list);
		
		listAbcView =  (ExpandableListView) activity.findViewById(R.id.menu_friend_ex_list_abc);
		
		// Starts empty and is filled by the load handler through resetAllContacts.
		abcAdapter = new FriendsAbcAdapter(activity,new ArrayList<Contact>());
		abcAdapter.setItemPhotoOnClickListener(itemAbcPhotoClickListener);
		
		listAbcView.setAdapter(abcAdapter);
		listAbcView.setOnChildClickListener(onAbcChildClickListener);
		listAbcView.setOnScrollListener(listViewOnScrollListener);
		listAbcView.expandGroup(0);
		
		
		abcBar = (ABCScrollBar) activity.findViewById(R.id.friendlist_abc_scroll_bar);
		notifyWord = (TextView) activity.findViewById(R.id.first_letter_overlay);
		
		// Both stay hidden until loading shows there are enough contacts for the letter bar to be
		// useful.
		abcBar.setVisibility(View.GONE);
		notifyWord.setVisibility(View.GONE);
		
		adapter = new FriendsActivityAdapter(activity, groups);
		adapter.setItemMoreOnClickListener(itemMoreClickListener);
		adapter.setItemPhotoOnClickListener(itemPhotoClickListener);
		adapter.setGroupActionListener(groupActionListener);
		// The same scroll listener serves both lists and tells them apart by view id.
		listView.setOnScrollListener(listViewOnScrollListener);
		listView.setAdapter(adapter);
		
		// The expand listener is set before expandGroup(0) below, so that call runs onGroupExpand
		// and loads group 0's contacts right away on the UI thread.
		listView.setOnGroupExpandListener(onGroupExpandListener);
		listView.setOnChildClickListener(onChildClickListener);
		

		listView.setOnCreateContextMenuListener(onCreateContextMenuListener);
		
		// Opening group 0 here fills it through onGroupExpand, which is why the background loader
		// starts at group 1.
		listView.expandGroup(0);
        
		
		invateMoreLayout = activity.findViewById(R.id.invate_more_layout);
		chatListLayout = activity.findViewById(R.id.chat_list_layout);
		
		
		// This view must be found before loadAllContacts runs, because the load handler writes the
		// tips text into it.
		invatePanelTopText = (TextView)activity.findViewById(R.id.invate_panel_top_text);
		
		// 导入好友逻辑
		ImportFriendUtil.addLogic(activity);
		
		// 加载所有的联系人
		loadAllContacts();
		
		// 注册好友状态接收器
		registerOrCancelPresenceReceiver(true);
		
		// 注册更新好友列表的接收器
		registerOrCancelUpdateUiReceiver(true);
		
		// top bar 逻辑
		
		logicForTopbar();
		
	}
	
	
	
	private void logicForTopbar(){
		  // Sets the labels for the friend-list state; the right button then toggles between this
		  // state and the invite state.
		  TopBarView.setRightText(this, "邀请");
		   TopBarView.setLeftText(this, "返回");
		   TopBarView.setCenterText(this, "我的好友");
		   
		   TopBarView.addTopBarLogic(this, new TopBarView.TopBarButtonListener() {
				
				@Override
				public void onTopBarRightButtonClicked() {
					// Scrolls the alphabetical list back to its first row, but only when it has
					// rows, since selecting child 0 of an empty group has no target.
					if(abcAdapter.getTotal() > 0){
						listAbcView.setSelectedChild(0, 0, true);
					}
					// When the invite panel is showing, this restores the friend list and its
					// labels. Otherwise the import helper is reset and the invite panel takes
					// over.
					if(InviteFriendActivity.this.invateMoreLayout.getVisibility() == View.VISIBLE){
						InviteFriendActivity.this.invateMoreLayout.setVisibility(View.GONE);
						InviteFriendActivity.this.chatListLayout.setVisibility(View.VISIBLE);
						
						TopBarView.setCenterText(InviteFriendActivity.this.activity, "我的好友");
						TopBarView.setRightText(InviteFriendActivity.this.activity, "邀请");
						
					}else{
						
						ImportFriendUtil.reset();//重置
						
						InviteFriendActivity.this.invateMoreLayout.setVisibility(View.VISIBLE);
						InviteFriendActivity.this.chatListLayout.setVisibility(View.GONE);
						
						TopBarView.setCenterText(InviteFriendActivity.this.activity, "邀请好友");
						TopBarView.setRightText(InviteFriendActivity.this.activity, "好友");
					}
				}
				
				@Override
				public void onTopBarLeftButtonClicked() {
					InviteFriendActivity.this.finish();
				}
			}, new int[] { View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE });
	}

	/**
     * 加载所有的联系人
     */
	private void loadAllContacts(){
		
		// Handler() binds to the looper of the calling thread. Both callers in this file, onCreate
		// and updateUI, run on the main thread, so handleMessage and the Runnable posted below
		// both run there.
		final Handler handler = new Handler(){

			@Override
			public void handleMessage(android.os.Message msg) {
				// Between starting the worker and this message, the activity may finish or
				// onDestroy may null abcAdapter and allContacts, so each of them is checked before
				// use.
				if(InviteFriendActivity.this.activity != null
						&& !InviteFriendActivity.this.activity.isFinishing()
						&& InviteFriendActivity.this.abcAdapter != null
						&& InviteFriendActivity.this.allContacts != null){
					
					// With an empty list, forward is set and the invite tips text is shown.
					// Otherwise the alphabetical adapter gets every contact.
					if(InviteFriendActivity.this.allContacts.isEmpty()){
						
						// 表示没有朋友
						InviteFriendActivity.this.forward = true;
						InviteFriendActivity.this.invatePanelTopText.setText(R.string.import_no_friend_tips);
						
					}else{
						
						InviteFriendActivity.this.forward = false;
						//更改头部文字的内容！
						InviteFriendActivity.this.invatePanelTopText.setText(R.string.import_has_friend_tips);
						
						//设置联系人到adpater 里面
						InviteFriendActivity.this.abcAdapter.resetAllContacts(InviteFriendActivity.this.allContacts);
						InviteFriendActivity.this.abcAdapter.notifyDataSetChanged();
						
						// For example, 9 contacts show the letter bar and 8 leave it hidden; this
						// branch only ever shows it.
						if(InviteFriendActivity.this.allContacts.size() > 8){
							InviteFriendActivity.this.abcBar.setOnWordTouchListener(wordTouchListener);
							InviteFriendActivity.this.abcBar.setVisibility(View.VISIBLE);
						}
					}
				}
				
			}
			
		};
		
		// Contacts for groups 1 and up are read off the UI thread and added to the adapter's own
		// lists on the UI thread, and group 0 is skipped. The handler above then applies the result.
		new Thread(new Runnable(){
			public void run(){
				// The adapter is read into a local so the worker and the posted Runnable keep one
				// reference even if onDestroy later nulls the field.
				final FriendsActivityAdapter adapter = InviteFriendActivity.this.adapter;
				if(adapter != null){
					Account account = AppFactory.getSession();
					List<ContactGroup> groups = adapter.getContactGroups();
					final List<ContactGroup> loadedGroups = new ArrayList<ContactGroup>();
					final List<List<Contact>> loadedContacts = new ArrayList<List<Contact>>();
					ContactGroup cg = null;
					// Only the DAO reads happen on this thread; the adapter's lists are not
					// changed until the Runnable below runs on the UI thread.
					for(int i = 1;i < groups.size();i++){
						cg = adapter.getContactGroup(i);
						loadedGroups.add(cg);
						loadedContacts.add(ContactGroupDao.get().findContacts(account.getId(), cg.getId()));
					}
					// Each loadedContacts entry lines up by index with the loadedGroups entry of
					// the same position, so entry i holds the members of group i+1 of the adapter.
					handler.post(new Runnable(){
						public void run(){
							for(int i = 0;i < loadedGroups.size();i++){
								LinkedList<Contact> contacts = adapter.getContactList(loadedGroups.get(i));
								
								if(contacts == null){
									contacts = new LinkedList<Contact>();
								}
								
								List<Contact> tempContacts = loadedContacts.get(i);
								// Only an empty list is filled, so a group already filled by
								// onGroupExpand gets no duplicates. For example, a group whose
								// list already holds 3 contacts is left unchanged.
								if(contacts.size() <= 0 && tempContacts != null){
									for(Contact contact : tempContacts){
										contacts.add(contact);
									}
								}
							}
							// One refresh follows all appends, after which the adapter's combined
							// contact list is taken as the new allContacts.
							adapter.notifyDataSetChanged();
							// allContacts is assigned on the UI thread and read by the handler. The
							// handler ignores a null list, and an empty list switches the screen to invite
							// mode.
							allContacts = adapter.getAllContacts();
							HandlerUtil.send(handler, 0);
						}
					});
				}
			}
		}).start();
	}
	

	private OnScrollListener listViewOnScrollListener = new OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			System.out.println("ddddddddddddxxxxx12312");
			// TOUCH_SCROLL and FLING mark the scrolled list's adapter busy; IDLE clears the flag
			// and loads the photos that were put off while scrolling.
			switch(scrollState){
				case OnScrollListener.SCROLL_STATE_IDLE:{
					if(view.getId() == R.id.menu_friend_ex_list_abc){
						 abcAdapter.setmBusy(false);
					}else{
						  adapter.setmBusy(false);
					}
					
					// The callback sets the drawable only if the ImageView is still on screen when
					// the image arrives.
					ImageCacheUtil.TagCallBack<ImageView> tagCallBack = new ImageCacheUtil.TagCallBack<ImageView>() {
						
						@Override
						public void success(String url, SoftReference<Drawable> srd,
								ImageView... tags) {
							ImageView imageView = tags[0];
							if(imageView.isShown()){
								imageView.setImageDrawable(srd.get());
							}
						}
					};
					
					// Only the currently visible rows are walked, since a recycled row gets its
					// tag from the adapter when it is bound again.
					int count = view.getChildCount();
					for(int i = 0;i < count;i++){
						View t = view.getChildAt(i);
						
						// Group header rows have this id and no photo view, so they are skipped.
						if(R.id.contact_list_group_item_title != t.getId()){
							ImageView iv = (ImageView) t.findViewById(R.id.contact_item_photo);
							Object  ivTag =  iv.getTag();
							// The photo tag is expected to be an Object[] where a non-null [0]
							// marks a pending load and [1] is the row's Contact.
							if(ivTag != null && ivTag instanceof Object[]){
								Object[] ivTags = (Object[]) ivTag;
								if(ivTags[0] != null){
									Contact contact = (Contact) ivTags[1];
									ImageCacheUtil.load(contact.getCustomurl(), tagCallBack,iv);
									// Clearing the marker stops the same photo from being
									// requested again on the next IDLE.
									ivTags[0] = null;
									iv.setTag(ivTags);
								}
							}
						}
					}
					break;
				}case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:{
					if(view.getId() == R.id.menu_friend_ex_list_abc){
						 abcAdapter.setmBusy(true);
					}else{
						  adapter.setmBusy(true);
					}
					break;
				}case OnScrollListener.SCROLL_STATE_FLING:{
					if(view.getId() == R.id.menu_friend_ex_list_abc){
						 abcAdapter.setmBusy(true);
					}else{
						  adapter.setmBusy(true);
					}
					break;
				}

			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	
	private OnWordTouchListener wordTouchListener = new OnWordTouchListener(){

		@Override
		public void onTouch(char word) {
	       
	        // The letter bar's listener is attached by the load handler only after a non-empty
	        // load, so allContacts is set whenever these checks pass.
	        if(null != listAbcView &&
	                null != notifyWord &&
	                null != activity &&
	                 null != abcAdapter){
	        	
	        	// Touching a letter always swaps the grouped list out for the alphabetical one.
	        	listView.setVisibility(View.GONE);
	    		listAbcView.setVisibility(View.VISIBLE);
	    		
	    		
	    		if(allContacts.size() > 0){
	    			if(!listAbcView.isGroupExpanded(0)){
	    				listAbcView.expandGroup(0);
	    			}
	    		}
	    		
	    		TopBarView.setCenterText(activity, activity.getString(R.string.my_friends));
	    		
	            notifyWord.setVisibility(View.VISIBLE);
	            notifyWord.setText(String.valueOf(word));
	            // getFirstChildPos returns -1 when no contact starts with the letter; the list
	            // then stays where it is and only the overlay letter changes.
	            int childPos = abcAdapter.getFirstChildPos(word);
	            if(-1 != childPos){
	            	listAbcView.setSelectedChild(0, childPos, true);
	            }
	        }
			
		}

		@Override
		public void onHideNotify() {
			// Only the overlay is hidden; the alphabetical list stays visible.
			notifyWord.setVisibility(View.GONE);
		}
		
	};
	
	private void backToListView(){
		
	}
	
	public boolean onBackKeyDown(){
		return false;
	}
	
	
	/**
	 * The row's "more" button opens the delete/move dialog for that contact.
	 */
	private FriendsActivityAdapter.OnItemMoreClickListener itemMoreClickListener = new FriendsActivityAdapter.OnItemMoreClickListener() {
		
		@Override
		public void onClick(Contact contact) {
			createContactItemManangerDialog(contact).show();
		}
		
	};
	
	/**
	 * A photo tap in the grouped list opens the profile screen, the same as in the alphabetical
	 * list.
	 */
	private FriendsActivityAdapter.OnItemPhotoClickListener itemPhotoClickListener = new FriendsActivityAdapter.OnItemPhotoClickListener() {
		
		@Override
		public void onClick(Contact contact) {
			
			toMemberViewActivity(contact);
		}
		
	};
	
	
	/**
	 * Group header buttons open the delete dialog for the tapped position, or the add dialog,
	 * which ignores the position.
	 */
	private FriendsActivityAdapter.OnGroupActionListener groupActionListener = new FriendsActivityAdapter.OnGroupActionListener() {
		
		@Override
		public void onDelete(int postion) {
			createDelContactGroupDialog(postion).show();
		}

		@Override
		public void onAdd(int postion) {
			createAddContactGroupDialog().show();
		}
		
	};
	
	private FriendsAbcAdapter.OnItemPhotoClickListener itemAbcPhotoClickListener = new FriendsAbcAdapter.OnItemPhotoClickListener() {
		
		@Override
		public void onClick(Contact contact) {
			
			toMemberViewActivity(contact);
		}
		
	};
	
	private OnCreateContextMenuListener onCreateContextMenuListener = new OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			// The packed position encodes both the row type and the group and child indexes, so
			// one listener serves headers and contact rows.
			ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)menuInfo;
			// A long press on a child offers only "move" (32), and a long press on a group
			// offers delete (31), rename (33) and add (32).
			int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
				int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		        int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		        Contact contact = adapter.getContact(groupPos,childPos);
		        menu.setHeaderTitle(contact.getNetname());
		        menu.add(0, 32, 0, activity.getString(R.string.move_contact_to_group));
			}else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP){
				menu.setHeaderTitle(activity.getString(R.string.manage_group));
				int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				ContactGroup cg = adapter.getContactGroup(groupPos);
				// The default group is recognised by its display name matching the my_contacts
				// string, and only that group is offered no delete or rename.
				if(!cg.getName().equals(activity.getString(R.string.my_contacts))){// 默认分组，不允许删除
					menu.add(0, 31, 0, activity.getString(R.string.delete_this_group));
					menu.add(0, 33, 0, activity.getString(R.string.rename));
				}
				menu.add(0, 32, 0, activity.getString(R.string.add_new_group));
			}
			// Passes on to the activity's own onCreateContextMenu after the items are added.
			activity.onCreateContextMenu(menu, v, menuInfo);
		}
		
	};
	
	
	/**
	 * Loads a group's members on the UI thread the first time it is opened. A list that already
	 * has entries is left as is, so expanding again does not query the DAO.
	 */
	private OnGroupExpandListener onGroupExpandListener = new OnGroupExpandListener(){

		@Override
		public void onGroupExpand(int groupPosition) {
			Account account = AppFactory.getSession();
			ContactGroup cg = adapter.getContactGroup(groupPosition);
			LinkedList<Contact> contacts = adapter.getContactList(cg);
			if(contacts == null){
				contacts = new LinkedList<Contact>();
			}
			if(contacts.size() <= 0){
				List<Contact> tempContacts = contactGroupDao.findContacts(account.getId(), cg.getId());
				if(tempContacts != null){
					for(Contact contact : tempContacts){
						contacts.add(contact);
					}
					// The list is refreshed only when the DAO returned a list; a null result
					// leaves the group empty.
					adapter.notifyDataSetChanged();
				}
			}			
		}
	};
	
	/**
	 * Request code that onActivityResult matches to handle what ContactActionsActivity returns.
	 */
	private final int REQUEST_ACTIONS = 100;

	/**
	 * The contact is read again by id from ContactDao so the actions screen gets the stored
	 * record, and it is started for a result so a "change group" answer comes back here.
	 */
	private OnChildClickListener onChildClickListener = new OnChildClickListener(){

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			
			Contact temp = adapter.getContact(groupPosition, childPosition);
			if(temp != null){
				Contact contact = ContactDao.get().findContactById(temp.getId());
				assert(contact != null);
				
				Intent intent = new Intent();
				intent.putExtra("contact",contact);
				intent.setClass(activity,ContactActionsActivity.class);
				activity.startActivityForResult(intent,REQUEST_ACTIONS);
				
				
			}
			// Returns true even when no contact is found at the position, so the click is always
			// consumed.
			return true;
		}
		
	};
	
	
	/**
	 * Unlike the grouped list, this one starts the actions screen without asking for a result, so
	 * onActivityResult never sees its answers.
	 */
	private OnChildClickListener onAbcChildClickListener = new OnChildClickListener(){

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			
			Contact temp = abcAdapter.getContact(groupPosition, childPosition);
			if(temp != null){
				Contact contact = ContactDao.get().findContactById(temp.getId());
				assert(contact != null);
				
				Intent intent = new Intent();
				intent.putExtra("contact",contact);
				intent.setClass(activity,ContactActionsActivity.class);
				activity.startActivity(intent);
			}
			return true;
		}
		
	};
	
	

	private Dialog createContactItemManangerDialog(final Contact contact){
		
		// The item index passed as which matches this order: 0 deletes and 1 moves.
		final CharSequence[] items = {
				activity.getString(R.string.delete_contact),
				activity.getString(R.string.move_contact_to_group),
		};
		
		return new AlertDialog.Builder(activity)
		.setTitle(contact.getNetname())
		.setItems(items,new DialogInterface.OnClickListener(){

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// isSuccess is still false only when a branch throws; the finally block then
				// alerts and still cancels the dialog before the exception propagates.
				boolean isSuccess = false;
				try{
					switch(which){
					case 0 : // 删除联系人
						deleteContactFromDatabase(contact);
						break;
					case 1 : //转移到组
						showSelectGroupsDialog(contact);
						break;
					}
					isSuccess = true;
				}finally{
					if(!isSuccess){
						ActivityUtil.alert(activity,activity.getString(R.string.operation_error),null);
					}
					dialog.cancel();
				}
			}
		})
		.create();
	}
	
	// 添加联系人组对话框
	private Dialog createAddContactGroupDialog(){
		//获得界面上的控件
	    LayoutInflater factory = LayoutInflater.from(activity);
	    // The same layout is inflated for adding and renaming groups; only its name field is used.
	    final View textEntryView = factory.inflate(R.layout.add_contact_group_dialog,null);
	    final TextView nameTextView = (TextView) textEntryView.findViewById(R.id.add_contact_group_dialog_name);
	    return new AlertDialog.Builder(activity)
	    .setIcon(R.drawable.logo)
	    .setTitle(R.string.add_contact_group_dialog_title_label)
	    .setView(textEntryView)
	    .setPositiveButton(R.string.sure,
	    	new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                try{
	                
	                	Account account = AppFactory.getSession();
	                	
	                	// Dialog's private mShowing field is reached by reflection: false makes
	                	// the automatic dismiss after the button click return early, so the dialog
	                	// stays open, and true lets it close.
	                	java.lang.reflect.Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" ); 
	                	field.setAccessible(true);
	                	
	                	String nameText = null;
	                	if(nameTextView.getText() != null){
	                		nameText = nameTextView.getText().toString().trim();
	                	}
	                	// A blank or whitespace-only name keeps the dialog open and shows a
	                	// prompt.
	                	if(nameText != null &&
	                			!"".equals(nameText)){
	                		
	                		// Names over 35 characters are rejected, and the dialog stays open for
	                		// editing; for example, 36 characters fail and 35 pass.
	                		if(nameText.length() > 35){
	                			field.set(dialog, false);
	                			ActivityUtil.alert(activity.getApplicationContext(),activity.getString(R.string.input_group_name_length_error),null);
	                		}else{
	                		
	                			nameTextView.setText("");
	                			
		                		ContactGroup cg = new ContactGroup();
		                		cg.setAccount(account);
		                		cg.setName(nameText);
		                		cg.setSort(2);
		                		
		                    	// save is expected to store the new id on cg; an id of 0 or less
		                    	// counts as failure and the group is not added to the adapter.
		                    	contactGroupDao.save(cg);
		                    	int id  = cg.getId();
		                    	if(id > 0){
		                    		cg.setId(id);
		                    		adapter.addContactGroup(cg);
		                    		adapter.notifyDataSetChanged();
		                    		// true lets the dialog close after a successful add, even if
		                    		// an earlier attempt set the field to false.
		                    		field.set(dialog, true);
		                    	}else{
		                    		ActivityUtil.alert(activity.getApplicationContext(),activity.getString(R.string.add_group_error),null);
		                    	}
	                		}
	                	}else{
	                		field.set(dialog, false);
	                		ActivityUtil.alert(activity.getApplicationContext(),activity.getString(R.string.input_group_name),null);
	                	}
	                }catch(Exception e){
	                    e.printStackTrace();
	                }
	            }
	    })
	    .setNegativeButton(R.string.cancel,
	    	new DialogInterface.OnClickListener() {
	            @SuppressWarnings("deprecation")
				@Override
	            public void onClick(DialogInterface dialog, int whichButton){
	                 // Clears the field and sets mShowing back to true so Cancel always closes the
	                 // dialog, even after a failed confirm set it to false.
	                 try{
						 nameTextView.setText("");
	                	 java.lang.reflect.Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" ); 
	                 	 field.setAccessible(true);
	                     field.set(dialog, true);
	                 }catch(Exception e){
	                     e.printStackTrace();
	                 }
	            }
	    })
	    .create();
	}
	
	// 重命名联系人组对话框
	private Dialog createRenameContactGroupDialog(int groupPos){
		// The current name fills the field so the user edits it rather than typing it again.
		final ContactGroup cg = adapter.getContactGroup(groupPos);
		final View textEntryView = LayoutInflater.from(activity).inflate(R.layout.add_contact_group_dialog,null);
		final TextView nameTextView = (TextView) textEntryView.findViewById(R.id.add_contact_group_dialog_name);
		nameTextView.setText(cg.getName());
		return new AlertDialog.Builder(activity)
		.setTitle(R.string.rename)
		.setView(textEntryView)
		.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String nameText = nameTextView.getText().toString().trim();
				// A blank name or one over 35 characters only shows an alert; this dialog does not
				// stop the automatic dismiss.
				if("".equals(nameText) || nameText.length() > 35){
					ActivityUtil.alert(activity,activity.getString(R.string.input_group_name_length_error),null);
				}else{
					cg.setName(nameText);
					contactGroupDao.update(cg);
					adapter.notifyDataSetChanged();
				}
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();
	}
	
	private void showSelectGroupsDialog(final int groupPos,final int childPos){
		Dialog dialog = createSelectGroupsDialog(groupPos, childPos);
		dialog.show();
	}
	
	private void showSelectGroupsDialog(final Contact contact){
		Dialog dialog = createSelectGroupsDialog(contact);
		dialog.show();
	}
	
	/**
	 * Resolves the contact at the given grouped-list position and reuses the contact-based dialog.
	 */
	private Dialog createSelectGroupsDialog(final int groupPos,final int childPos){
		Contact contact = adapter.getContact(groupPos, childPos);
		return createSelectGroupsDialog(contact);
	}
	
	private Dialog createSelectGroupsDialog(final Contact contact){
		// Items are built in the adapter's group order, so the picked index which is also the
		// target's index in groups and in sortGroup.
		final List<ContactGroup> groups = adapter.getContactGroups(); 
		CharSequence[] items = new CharSequence[groups.size()];
		for(int i=0;i<items.length;i++){
			items[i] = groups.get(i).getName();
		}
		return new AlertDialog.Builder(activity)
		.setTitle(R.string.select_groups_dialog_title)
		.setItems(items,new DialogInterface.OnClickListener(){

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean isSuccess = false;
				try{
					if(contact != null){
						ContactGroup cg = groups.get(which);
						// The move is made in the DAO first; the adapter is only updated when at
						// least one row changed, and any other case ends in the error alert.
						int count = contactGroupDao.updateContactGroup(contact.getId(), cg.getId());
						if(count > 0){
							// Removing before adding keeps the contact out of its old group, and
							// the target group is then re-sorted.
							adapter.removeContact(contact);
							adapter.addContact(cg, contact);
							adapter.sortGroup(which);
							adapter.notifyDataSetChanged();
							isSuccess = true;
						}
					}
				}finally{
					if(!isSuccess){
						ActivityUtil.alert(activity,activity.getString(R.string.operation_error),null);
					}
					dialog.cancel();
				}
			}
		})
		.create();
	}
	
	private Dialog createUpdGroupSortDialog(){
		final List<ContactGroup> groups = adapter.getContactGroups();
		UpdGroupSortAdapter groupAdapter = new UpdGroupSortAdapter(activity, groups);
		
    	//更改提示框状态的代码
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.select_groups_dialog_title)
				.setAdapter(groupAdapter,new DialogInterface.OnClickListener(){
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{
		                	Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
		                	field.setAccessible(true);
		                    field.set(dialog, false);
		                 }catch(Exception e){
		                     e.printStackTrace();
		                 }
					}
				})
				.setPositiveButton(R.string.sure,
    		      	new DialogInterface.OnClickListener() {
    		          @SuppressWarnings("deprecation")
					@Override
                	  public void onClick(DialogInterface dialog, int whichButton) {
                		  try{
		                	Field field =dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
		                	field.setAccessible(true);
		                 }catch(Exception e){
		                     e.printStackTrace();
		                 }
		            }
		        })
		        .setNegativeButton(R.string.cancel,
    		      	new DialogInterface.OnClickListener() {
    		            @SuppressWarnings("deprecation")
					@Override
               	  		public void onClick(DialogInterface dialog, int whichButton) {
               	  				 try{
		                	 		Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
		                	 		field.setAccessible(true);
		                     		field.set(dialog, true);
		                 		}catch(Exception e){
		                     		e.printStackTrace();
		                 		}
    		            	}
    		            }
    		        ).create();
	}
	
	private Dialog createDelContactGroupDialog(final int groupPos){
		return new AlertDialog.Builder(activity).setIcon(R.drawable.warn_icon48x48)
        .setTitle(R.string.valravik_warn)
        .setMessage(R.string.del_contact_group_dialog_content)
        .setPositiveButton(R.string.sure,
        	new DialogInterface.OnClickListener(){
        		@Override
                public void onClick(DialogInterface dialog, int whichButton) {
        			// A position of -1 means no group and only shows an error.
        			if(groupPos != -1){
        				ContactGroup cg = adapter.getContactGroup(groupPos);
        				// Groups with id 1 or lower are never deleted, and the adapter is only
        				// changed after the DAO reports at least one deleted row.
        				if(cg != null && cg.getId() > 1 && contactGroupDao.delete(cg) > 0){
        					ContactGroup defaultGroup = adapter.getContactGroup(0);
        					// The deleted group's contacts are read and copied to the group at
        					// position 0 before the group is removed from the adapter.
        					LinkedList<Contact> contacts = adapter.getContactList(cg);
        					if(contacts != null){
        						for(Contact contact : contacts){
        							adapter.addContact(defaultGroup, contact);
        						}
        					}
        					adapter.sortGroup(0);
        					adapter.removeContactGroup(cg);
        					adapter.notifyDataSetChanged();
        				}else{
        					ActivityUtil.alert(activity.getApplicationContext(), activity.getString(R.string.delete_error),null);
        				}
        			}else{
        				ActivityUtil.alert(activity.getApplicationContext(),activity.getString(R.string.operation_error),null);
        			}
        		}        
        	}
        )
        .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
        }).create();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		boolean result = false;
		// Ids 31, 32 and 33 mean "delete", "add" and "rename". For a child row 31 and 32 map to
		// deleting a contact and moving it to a group.
		if(item.getItemId() == 31 || item.getItemId() == 32 || item.getItemId() == 33){
			ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)item.getMenuInfo();
			int type = ExpandableListView.getPackedPositionType(info.packedPosition);
	        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	        int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
	        // For a contact row the ids mean delete and move; for a group header 31, 32 and 33
	        // mean delete, add and rename, and only the group path returns true.
	        if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
	        	switch(item.getItemId()){
	        	case 31:
	        		onChildMenuDelContactItemClick(groupPos, childPos);
	        		break;
	        	case 32:
	        		showSelectGroupsDialog(groupPos,childPos);
	        		break;
	        	}
	        }else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP){
	        	switch(item.getItemId()){
	        	case 31:
	        		createDelContactGroupDialog(groupPos).show();
	        		break;
	        	case 32:
	        		createAddContactGroupDialog().show();
	        		break;
	        	case 33:
	        		createRenameContactGroupDialog(groupPos).show();
	        		break;
	        	}
	        	result = true;
	        }
		}
		return result;
	}
	
	/**
	 * Looks up the contact at a grouped-list position and deletes it through the same path as the
	 * manage dialog.
	 */
	private void onChildMenuDelContactItemClick(int groupPos, int childPos){
		Contact contact = adapter.getContact(groupPos, childPos);
		deleteContactFromDatabase(contact);
	}
	
	/**
	 * 从数据库中删除好友
	 * @param contact
	 */
	private void deleteContactFromDatabase(Contact contact){
		// The contact leaves both adapters and allContacts before the DAO delete, then both lists
		// redraw.
		adapter.removeContact(contact);
		abcAdapter.removeContact(contact);
		if(allContacts != null){
			allContacts.remove(contact);
		}
		ContactDao.get().delete(contact);
		adapter.notifyDataSetChanged();
		abcAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 显示联系人详细信息
	 * @param contact
	 */
	private void toMemberViewActivity(Contact contact){
		// The progress dialog is shown before the profile screen starts and is closed by onStop
		// when this screen goes to the background.
		progressDialog = ValravikUtil.getRrogressDialog(activity,activity.getString(R.string.forwarding));
		progressDialog.show();
		
		Intent intent = new Intent();
		intent.setClass(activity, EditViewProfileActivity.class);
		intent.putExtra("contact", contact);
		activity.startActivity(intent);
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive after the activity started finishing are ignored.
		if(activity != null 
				&& !activity.isFinishing()){
			if(REQUEST_ACTIONS == requestCode && resultCode == Activity.RESULT_OK){
				// Action 2 from the actions screen asks for a group change, and the returned
				// contact is passed to the group picker; other actions and a missing action (-1)
				// do nothing here.
				int action = data.getIntExtra("action", -1);
				switch(action){
					case 2: //变更联系人分组操作！
					{
						Contact conatct = (Contact) data.getSerializableExtra("contact");
						Dialog dialog = createSelectGroupsDialog(conatct);
						dialog.show();
						break;
					}
				}
			}
		}
	}


	public void onStart(MenuActivity activity) {
		
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		// The parameterless onStop delegates to onStop(MenuActivity), which only uses this
		// activity's own fields, so null is accepted.
		onStop(null);
	}
	
	public void onStop(MenuActivity activity) {
		if(progressDialog != null
				&& progressDialog.isShowing()){
			progressDialog.cancel();
		}
	}

	
	/**
	 * Sets up the host MenuActivity's top bar: forward shows the invite panel and its labels,
	 * otherwise the friend list. Both branches use the same element visibilities.
	 */
	public void onFocus(MenuActivity activity) {
		
		activity.initialTopBarLeftAndRightView();
		
		// As with the top bar button, the alphabetical list returns to its first row only when it
		// has rows.
		if(abcAdapter.getTotal() > 0){
			listAbcView.setSelectedChild(0, 0, true);
		}
		if(forward){
   		 activity.setTopBarElementsVisibility(new int[]{View.INVISIBLE,View.VISIBLE,View.GONE,View.VISIBLE});
   		 invateMoreLayout.setVisibility(View.VISIBLE);
   		 chatListLayout.setVisibility(View.GONE);
   		 activity.addTopBarCenterText(activity.getString(R.string.invite));
   		 activity.addTopBarRightText(R.string.back);
		}else{
			activity.setTopBarElementsVisibility(new int[]{View.INVISIBLE,View.VISIBLE,View.GONE,View.VISIBLE});
			invateMoreLayout.setVisibility(View.GONE);
			chatListLayout.setVisibility(View.VISIBLE);
			
			activity.addTopBarCenterText(activity.getString(R.string.my_friends));
			activity.addTopBarRightText(R.string.mood);
		}
	}

	
	public void onResume(MenuActivity activity) {
		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The MenuActivity overload needs no host, so null is passed.
		onDestroy(null);
	}
	
	public void onDestroy(MenuActivity activity) {
		// These fields are nulled so the load handler, the word touch listener and other late
		// callbacks see null and skip their work.
		listView = null;
		listAbcView = null;
		adapter = null;
		abcAdapter = null;
		abcBar = null;
		allContacts = null;
		notifyWord = null;
        contactGroupDao = null;
        // unreg 状态接收器
        registerOrCancelPresenceReceiver(false);
        // unreg 数据刷新
        registerOrCancelUpdateUiReceiver(false);
        // destroy 导入好友工具 
        ImportFriendUtil.onDestroy();
        
	}
    
	
	

	//  ----------------------------------------- presence service ---------------------------------------------
	
	
	/**
	 * 当有人物状态变更时候处理！
	 * @param presence
	 */
	public void onPresence(Presence presence){
		// Only positive sender ids are handled; type 1 means online and any other type means
		// offline.
		if(activity != null){
			Integer userId = presence.getFrom();
			if(userId > 0){ 
				if(presence.getType() == 1){
					onUserOnline(userId);
				}else{
					onUserOffline(userId);
				}
			}
		}
	}
	
	/**
	 * 下线某人
	 * @param userId
	 */
	
	private void onUserOffline(Integer userId){
		// The adapter reports whether a contact's state changed, and the list redraws only then.
		if(adapter.makeUserOffline(userId)){
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 上线某人
	 */
	
	private void onUserOnline(Integer userId){
		 if(adapter.makeUserOnline(userId)){
			 adapter.notifyDataSetChanged();
		 }
	}
	
	
	
	/**
	 * presenceService listener
	 */
	private boolean presenceReceiverRegister = false;
	/**
	 * onPresence touches the adapter, so the broadcast's presence is handed to the UI thread
	 * first.
	 */
	private BroadcastReceiver presenceReceiver = new BroadcastReceiver(){ 
		 public void onReceive(Context context, Intent intent){
			 final Presence presence = (Presence) intent.getSerializableExtra("presence");
			 runOnUiThread(new Runnable(){
				public void run(){
					onPresence(presence);
				}
			 });
		 }
	};
	
	/**
	 * The flag makes both calls idempotent: registering twice adds one receiver, and unregistering
	 * when not registered does nothing. Any failure to unregister is swallowed and the flag is
	 * still cleared.
	 */
	private void registerOrCancelPresenceReceiver(boolean isReg){
		if(isReg){
			if(!presenceReceiverRegister){
				registerReceiver(presenceReceiver, ValravikAction.RECEIVED_PRESENCE_FILTER);
				presenceReceiverRegister = true;
			}
		}else{
			if(presenceReceiverRegister){
				try{
					unregisterReceiver(presenceReceiver);
				}catch(Exception e){}
				presenceReceiverRegister = false;
			}
		}
	}
	
	
	
	
	// ---------------------------------- imService service listener -----------------------------------------
	
	/**
	 * 消息广播接收器
	 */
	private boolean registerRaonanMessageReceiver = false;
	
	private BroadcastReceiver valravikMessageReceiver = new BroadcastReceiver(){
		 public void onReceive(Context context, Intent intent){
			 Message message = (Message)intent.getSerializableExtra("message");
			 if(!Config.JABBER_SYSTEM_ACCOUNT.equals(message.getSenderId())){
				 onReceiveMessage(message);
			 }
		 }
	};
	
	private void registerRaonanMessageReceiver(boolean isReg){
		if(isReg){
			if(!registerRaonanMessageReceiver){
				IntentFilter chatReceiverFilter = new IntentFilter("valravik.intent.action.RECEIVED_MESSAGE");
			    chatReceiverFilter.setPriority(1000);
				registerReceiver(valravikMessageReceiver, chatReceiverFilter, ValravikAction.PERMISSION_RECEIVED_MESSAGE, null);
				registerRaonanMessageReceiver = true;
			}
		}else{
			if(registerRaonanMessageReceiver){
				try{
					unregisterReceiver(valravikMessageReceiver);
				}catch(Exception e){}
				registerRaonanMessageReceiver = false;
			}
		}
	}
	
	private void onReceiveMessage(Message msg){
	}
	
	// 数据刷新广播接收器
	
	private boolean updateUiReceiverRegister = false;
	/**
	 * A missing action extra gives -1 and the broadcast is ignored.
	 */
	private BroadcastReceiver updateUiReceiver = new BroadcastReceiver(){ 
		 public void onReceive(Context context, Intent intent){
			 int action = intent.getIntExtra("action", -1);
			if(-1 != action){
				updateUI(intent,action);
			}
		 }
	};
	/**
	 * 注册广播接收器
	 */
	private void registerOrCancelUpdateUiReceiver(boolean isReg){
		// Works like the presence receiver's toggle, but only IllegalArgumentException is caught
		// when unregistering.
		if(isReg){
			if(!updateUiReceiverRegister){
				registerReceiver(updateUiReceiver, ValravikAction.UPDATE_UI_FILTER);
				updateUiReceiverRegister = true;
			}
		}else{
			if(updateUiReceiverRegister){
				try{
					unregisterReceiver(updateUiReceiver);
				}catch(IllegalArgumentException e){}
				updateUiReceiverRegister = false;
			}
		}
	}
	
	public void updateUI(Intent intent,int action){
		// Only actions 1 and 2 trigger a full reload; other values do nothing.
		if((1 == action || 2 == action)
    			&& activity != null){
    		// Called from onReceive on the main thread, runOnUiThread runs at once, so every group
    		// list is cleared before loadAllContacts starts its worker. Empty lists are what let
    		// the loader refill groups 1 and up.
    		activity.runOnUiThread(new Runnable(){
    			@Override
    			public void run() {
    				//调整好是否要整个页面重绘！
    				 List<ContactGroup> groups = adapter.getContactGroups();
    				 for(int i=0;i<groups.size();i++){
    					 ContactGroup cg = groups.get(i);
    					 LinkedList<Contact> contacts = adapter.getContactList(cg);
    					 if(contacts != null){
    						 // The list is cleared under a lock on itself.
    						 synchronized(contacts){
    							 contacts.clear();
    						 }
    					 }
 						// Every group is collapsed, then group 0 is expanded again, which makes
 						// onGroupExpand reload its now-empty list from the DAO.
 						listView.collapseGroup(i);
    				 }
    				 listView.expandGroup(0);
    			}
    		});
    		//重新加载好友
    		loadAllContacts();
    	}
		
	}
	
}
