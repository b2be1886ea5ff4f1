/*
 * Shows the signed-in user's received and sent messages in two lists, with tab buttons switching
 * which list is visible. Each list has its own MessageBoxAdapter backed by an ArrayList field, and
 * loadData refills those lists in place from MessageDao on every onStart. Tapping a row opens
 * ChatActivity for the other party, and tapping a photo opens their profile if the contact is
 * found locally. The progress dialog shown before the profile screen is cancelled in onStop, and
 * both adapters are released in onDestroy.
 */
package com.valravik.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valravik.R;
import com.valravik.adapter.MessageBoxAdapter;
import com.valravik.domain.Contact;
import com.valravik.domain.Profile;
import com.valravik.dto.BoxMessage;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactDao;
import com.valravik.factory.MessageDao;
import com.valravik.system.Config;
import com.valravik.system.GlobalData;
import com.valravik.ui.TabSelectorView;
import com.valravik.ui.TopBarView;
import com.valravik.utils.ValravikUtil;

import java.util.ArrayList;

public class MessageBoxActivity extends TnActivity {
	private MessageBoxAdapter receivedAdapter; // 收件箱
	private MessageBoxAdapter sentAdapter; // 发件箱
	private ListView receivedList;
	private ListView sentList;
	private MessageDao messageDao;
	/**
	 * The same ArrayList instance is handed to receivedAdapter, so the list must be changed in
	 * place (clear/addAll) rather than reassigned for the adapter to see new data.
	 */
	private ArrayList<BoxMessage> receivedMessages; // 收件箱数据集
	private ArrayList<BoxMessage> sentMessages; // 发件箱数据集
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_box);
		// Four visibility flags configure the top bar; only the left button handler does anything
		// here, finishing the activity.
		TopBarView.addTopBarLogic(MessageBoxActivity.this, topBarListener, new int[] {
				View.VISIBLE, View.GONE, View.GONE, View.VISIBLE });
		TabSelectorView.addTabSelectorLogic(this, tabSelectorListener);
		TopBarView.setCenterText(this, getString(R.string.my_message_box));
		receivedList = (ListView) findViewById(R.id.received_list);
		sentList = (ListView) findViewById(R.id.sent_list);
		this.messageDao = MessageDao.get();
		// One listener serves both lists; onItemClick tells them apart by the id of the row's
		// parent view.
		receivedList.setOnItemClickListener(onItemClickListener);	
		sentList.setOnItemClickListener(onItemClickListener);
		receivedMessages = new ArrayList<BoxMessage>();
		receivedAdapter = new MessageBoxAdapter(receivedList, receivedMessages);
		receivedList.setAdapter(receivedAdapter);
		receivedAdapter.setItemPhotoOnClickListener(onItemPhotoClickListener);
		sentMessages = new ArrayList<BoxMessage>();
		sentAdapter = new MessageBoxAdapter(sentList, sentMessages);
		sentAdapter.setItemPhotoOnClickListener(onItemPhotoClickListener);
		// Only the sent adapter is flagged as the sender box, which is what separates it from the
		// received adapter.
		sentAdapter.setSenderBox(true);
		sentList.setAdapter(sentAdapter);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading in onStart rather than onCreate means returning from ChatActivity or the
		// profile screen refreshes both boxes.
		loadData();
	}

	private void loadData() {
		// Read once on the UI thread and captured by both tasks, which run independently, so
		// either box may update first.
		int currentUserId = AppFactory.getSession().getUsrId();
		(new AsyncTask<Integer, Void, ArrayList<BoxMessage>>() {

			@Override
			protected ArrayList<BoxMessage> doInBackground(Integer... params) {
				return messageDao.findRecevedMessages(currentUserId, 100, 0);
			}

			protected void onPostExecute(ArrayList<BoxMessage> rbms) {
				// A null or empty result leaves the previous list contents and tab text untouched,
				// so an empty box keeps its default tab label.
				if (rbms != null && rbms.size() > 0) {
					String inboxTitle = getBoxTitle(rbms, true);
					TabSelectorView.setTab1Text(MessageBoxActivity.this, inboxTitle);
					receivedMessages.clear();
					receivedMessages.addAll(rbms);
					receivedAdapter.notifyDataSetChanged();
				}
			};
		}).execute(0);
		
		(new AsyncTask<Integer, Void, ArrayList<BoxMessage>>() {

			@Override
			protected ArrayList<BoxMessage> doInBackground(Integer... params) {
				return messageDao.findSentMessages(currentUserId, 100, 0);
			}

			protected void onPostExecute(ArrayList<BoxMessage> sbms) {
				if (sbms != null && sbms.size() > 0) {
					String outBoxTitle = getBoxTitle(sbms, false);
					TabSelectorView.setTab2Text(MessageBoxActivity.this, outBoxTitle);
					sentMessages.clear();
					sentMessages.addAll(sbms);
					sentAdapter.notifyDataSetChanged();
				}
			};
		}).execute(0);
	}
	
	/**
	 * Builds a tab label from string resources: the inbox label gets the global unread count
	 * appended in parentheses when it is above zero, e.g. 3 unread gives the inbox label followed
	 * by "(3)"; the outbox label never gets a count.
	 */
	private String getBoxTitle(ArrayList<BoxMessage> rbms, boolean isIn) {
		String inboxTitle = "";
		if (isIn) {
			inboxTitle = getString(R.string.message_inbox);
		} else {
			inboxTitle = getString(R.string.message_outbox);
		}
		if (isIn && GlobalData.getTotalOfUnreadMessage() > 0) {
			inboxTitle += "(" + GlobalData.getTotalOfUnreadMessage() + ")";
		}
		return inboxTitle;
	}

	/**
	 * 列表项的单击事件监听器,如果是收件箱,则取的发件人的contact,如果是发件箱,则取的收件人的contact
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int userId = 0;
			String userName = null;
			BoxMessage bmsg = null;
			// The row's parent is the ListView, so its id is received_list or sent_list; for
			// received rows the other party is the sender, for sent rows the receiver.
			switch (((View) view.getParent()).getId()) {
			case R.id.received_list:
				bmsg = receivedMessages.get(position);
				userId = bmsg.getSenderId();
				userName = bmsg.getLastMsg().getSenderName();
				break;
			case R.id.sent_list:
				bmsg = sentMessages.get(position);
				userId = bmsg.getReceiverId();
				userName = bmsg.getLastMsg().getReceiverName();
				break;
			}
			// Nothing happens when the parent id matches neither list, or the message lacks a user
			// id or a name.
			if (bmsg != null && userId != 0 && userName != null) {
				// Recomputes the inbox tab label from the current global unread count before
				// leaving the screen.
				String inboxTitle = getBoxTitle(null, true);
				TabSelectorView.setTab1Text(MessageBoxActivity.this, inboxTitle);
				// A minimal Contact carrying only the user id and a profile net name is enough to
				// open the chat.
				Contact contact = new Contact();
				contact.setUsrId(userId);
				Profile p = new Profile();
				p.setNetname(userName);
				contact.setProfile(p);
				Intent intent = new Intent();
				intent.setClass(MessageBoxActivity.this, ChatActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("contact", contact);
				intent.putExtras(bundle);
				startActivity(intent);
				// 将该消息设置为已读状态
				bmsg.getLastMsg().setState(3);
				receivedAdapter.notifyDataSetChanged();
			}
		}
	};
	
	 //顶栏按钮点击监听器。 
    private TopBarView.TopBarButtonListener topBarListener=new TopBarView.TopBarButtonListener(){
		@Override
		public void onTopBarRightButtonClicked() {
		}
		@Override
		public void onTopBarLeftButtonClicked() {
			MessageBoxActivity.this.finish();
		}
    };
    
    //选项卡按钮事件监听器。 
    private TabSelectorView.TabSelectorButtonListener tabSelectorListener = new TabSelectorView.TabSelectorButtonListener(){
		@Override
		public void onTabOneClicked() {
			receivedList.setVisibility(View.VISIBLE);
			sentList.setVisibility(View.GONE);
		}
		@Override
		public void onTabTwoClicked() {
			sentList.setVisibility(View.VISIBLE);
			receivedList.setVisibility(View.GONE);
		}
    };
    
    private MessageBoxAdapter.OnItemPhotoClickListener onItemPhotoClickListener = new MessageBoxAdapter.OnItemPhotoClickListener() {
		@Override
		public void onClick(Integer usrId) {
			// The system account id is skipped, so its photo opens nothing.
			if (!Config.JABBER_SYSTEM_ACCOUNT.equals(usrId)) {
				// Looked up in the local contact store; if no contact is found the tap is ignored.
				Contact c = ContactDao.get().findContactByUsrId(usrId);
				if (c != null) {
					toMemberViewActivity(c);
				}
			}
		}
    };
    
    /**
     * 跳到会员资料页面
     * @param contact
     */
    private void toMemberViewActivity(Contact contact) {
    	// The dialog stays up until onStop, which runs once EditViewProfileActivity covers this
    	// screen.
    	progressDialog = ValravikUtil.getRrogressDialog(this,getString(R.string.forwarding));
    	progressDialog.show();
		Intent intent = new Intent();
		intent.setClass(this, EditViewProfileActivity.class);
		intent.putExtra("contact", contact);
		startActivity(intent);
	}
    
    @Override
	protected void onStop() {
		// Cancels the dialog shown by toMemberViewActivity so it is not left showing when this
		// activity returns.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null checks cover onDestroy running without onCreate having built the adapters.
		if (receivedAdapter != null) {
			receivedAdapter.release();
		}
		if (sentAdapter != null) {
			sentAdapter.release();
		}
	}
}
