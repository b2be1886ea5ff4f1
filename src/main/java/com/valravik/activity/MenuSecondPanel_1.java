/*
 * Runs the recent-conversations panel of MenuActivity through static methods that the activity
 * calls at each lifecycle step. onCreate builds the list, its "load more" footer and an adapter
 * seeded with a system contact. onFocus starts the first remote page load and an online-status
 * check. Background tasks fetch data through NetAccess and post results to uiHandler, which merges
 * them into the adapter, re-sorts it and refreshes the list. All state is static and shared, so
 * onCreate must run before the other entry points, and later callbacks test activity and adapter
 * for null after onDestroy.
 */
package com.valravik.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dalranix.core.utils.HandlerUtil;
import com.dalranix.core.utils.LogUtils;
import com.dalranix.core.utils.ViewUtils;
import com.valravik.R;
import com.valravik.adapter.RecentContactItemAdapter;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Profile;
import com.valravik.dto.Presence;
import com.valravik.factory.AppFactory;
import com.valravik.factory.MessageDao;
import com.valravik.factory.Permission;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.pay.Mode;
import com.valravik.system.Config;
import com.valravik.system.GlobalData;
import com.valravik.ui.ActivityGlobal;
import com.valravik.utils.TagRunnable;
import com.valravik.utils.ValravikUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Each field is static, so every caller shares one set of panel state, and onCreate resets what
 * must start fresh.
 */
public class MenuSecondPanel_1 {

	/**
	 * Set in onCreate and cleared in onDestroy. Many callbacks test it against null or isFinishing
	 * before they touch views, because background work can finish after the activity is gone.
	 */
	public static MenuActivity activity = null;

	/**
	 * The uiHandler message codes. 21 carries an ArrayList of contacts from a page load, and 222
	 * carries a HashSet of online user ids.
	 */
	private static final int WHAT_FOR_GET_LAST_MESSAGES = 21;
	private static final int WHAT_FOR_GET_USER_ONLINE_STATE = 222;

	private static RecentContactItemAdapter adapter = null;

	private static ListView listView = null;

	/**
	 * This is the last page requested. asyncLoadMoreContact raises it before each request and
	 * lowers it again on failure, so the first load asks for page 1 and a failed page is asked for
	 * again next time.
	 */
	private static int page = 0;
	/**
	 * This flag blocks overlapping page loads. The block action also sets it, so a block request
	 * and a page load can never run at the same time.
	 */
	private static boolean isBusy = false;
	/**
	 * This becomes true once a page request returns an empty list. After that,
	 * asyncLoadMoreContact returns at once until onCreate clears the flag.
	 */
	private static boolean isEnd = false;

	private static ProgressDialog progressDialog = null;

	/**
	 * This tracks whether the adapter is in delete mode. Each press of the top-bar right button
	 * flips it.
	 */
	private static boolean isDeleteState = false;

	private static MenuSecondPanel_1_Search menuSecondPanel_1_Search;
	private static MenuSecondPanel_1_NoMessageTip noMessageTip;
	private static MenuSecondPanel_1_Refresh menuSecondPanel_1_Refresh;

	/**
	 * This makes only the first onFocus after onCreate start the remote load. Later focus events
	 * only refresh the online state.
	 */
	private static boolean loadRemote = false;

	/**
	 * The page size sent to getChatList.
	 */
	private static int pageCount = 20;

	private static Handler uiHandler = null;

	/**
	 * A tap on the footer button moves it into the loading state, and that state change is what
	 * starts the next page load.
	 */
	private static View.OnClickListener onAddMoreBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switchListAddMoreBtnLoading(true);
		}
	};

	private static View addListMoreView;

	/**
	 * Runs on the UI thread. It resets the paging flags first, because static values would
	 * otherwise carry over from an earlier activity instance.
	 */
	public static void onCreate(MenuActivity activity, Bundle savedInstanceState) {
		page = 0;
		isBusy = false;
		isEnd = false;
		loadRemote = false;

		MenuSecondPanel_1.activity = activity;

		addListMoreView = View.inflate(activity,
				R.layout.tn_add_more_entity, null);
		addListMoreView.findViewById(R.id.add_more_btn).setOnClickListener(
				onAddMoreBtnClickListener);

		activity.setSecondPanelView(R.layout.recent_member_list_1);
		listView = (ListView) activity.findViewById(R.id.recent_member_list);

		// Detaches the footer from any parent before it is attached, because a view that already
		// has a parent cannot be added again.
		ViewUtils.RemoveParent(addListMoreView);
		// The footer is added before setAdapter, since older Android versions accept footers only
		// before an adapter is set.
		listView.addFooterView(addListMoreView);
		listView.setFooterDividersEnabled(true);

		adapter = new RecentContactItemAdapter(listView, false);
		adapter.setShowMoreBtn(true);
		adapter.setShowArrow(false);

		listView.setAdapter(adapter);

		adapter.setRecentContactItemListener(recentContactItemListener);

		listView.setOnScrollListener(scrollListener);
		// The system contact is listed before any remote data arrives.
		adapter.addContactToFirst(getSystemContact());
		adapter.setOnItemMoreClickListener(onItemMoreClickListener);

		// This needs the layout set above, because it finds the overlay option views by id in the
		// activity.
		initForItemMoreDialog();

		noMessageTip = new MenuSecondPanel_1_NoMessageTip(activity);
		noMessageTip.onCreate(savedInstanceState);

		menuSecondPanel_1_Refresh = new MenuSecondPanel_1_Refresh(activity);
		menuSecondPanel_1_Refresh.onCreate(savedInstanceState);

		menuSecondPanel_1_Search = new MenuSecondPanel_1_Search(activity);
		menuSecondPanel_1_Search.onCreate(savedInstanceState);

		// The handler is created here on the UI thread, so handleMessage runs there even when
		// background threads post to it.
		uiHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case WHAT_FOR_GET_LAST_MESSAGES:

					if (MenuSecondPanel_1.activity == null
							|| MenuSecondPanel_1.activity.isFinishing()) {
						break;
					}
					// addContactItems returns how many contacts it added. Sorting and refreshing
					// happen only when that number is above 0. For example, a page of 20 contacts
					// that are all already listed adds 0 and causes no re-sort.
					int addCount = adapter
							.addContactItems((ArrayList<Contact>) msg.obj);
					noMessageTip.refreshPanel(adapter.getCount());

					if (addCount > 0) {
						adapter.sort();
						adapter.notifyDataSetChanged();
					}

					// Sets the footer state. If isEnd is set, the footer shows the no-data label.
					// Otherwise the button is usable again but hidden when the list is short. For
					// example, the system contact plus 3 others gives 4 rows, which is below 5, so
					// the footer is hidden.
					if (isEnd) {
						markListAddMoreBtnLoadingNoData();
					} else {
						switchListAddMoreBtnLoading(false);
						if (adapter.getCount() < 5) {
							addListMoreView.setVisibility(View.GONE);
						} else {
							addListMoreView.setVisibility(View.VISIBLE);
						}
					}
					break;

				case WHAT_FOR_GET_USER_ONLINE_STATE:
					// markOnline reports whether any contact's state changed, and the list is
					// re-sorted only in that case.
					HashSet<Integer> onlineUsrIds = (HashSet<Integer>) msg.obj;
					if (MenuSecondPanel_1.activity != null
							&& adapter.markOnline(onlineUsrIds)) {
						adapter.sort();
						adapter.notifyDataSetChanged();
					}
					break;

				default:
					break;
				}
			}
		};

	}

	// ///////////////////////////////////////////////////////////
	// add more
	private static void switchListAddMoreBtnLoading(boolean isLoading) {
		// The button must be a ViewGroup with the progress view at child 0 and the label at child
		// 1. In the loading state the button is disabled and its listener removed, so more taps
		// cannot start further loads.
		View btn = addListMoreView.findViewById(R.id.add_more_btn);
		TextView tv = (TextView) ((ViewGroup) btn).getChildAt(1);
		View progress = ((ViewGroup) btn).getChildAt(0);
		if (isLoading) {
			asyncLoadMoreContact(false);
			progress.setVisibility(View.VISIBLE);
			tv.setText("加载中...");
			btn.setClickable(false);
			btn.setOnClickListener(null);
		} else {
			addListMoreView.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			tv.setText("加载更多");
			btn.setClickable(true);
			btn.setOnClickListener(onAddMoreBtnClickListener);
		}
	}

	/**
	 * This is the final footer state. With no listener attached, no more page loads can start from
	 * the footer until onCreate inflates a new one.
	 */
	private static void markListAddMoreBtnLoadingNoData() {
		View btn = addListMoreView.findViewById(R.id.add_more_btn);
		TextView tv = (TextView) ((ViewGroup) btn).getChildAt(1);
		View progress = ((ViewGroup) btn).getChildAt(0);
		progress.setVisibility(View.GONE);
		tv.setText("没有更多数据了");
		btn.setClickable(false);
		btn.setOnClickListener(null);
	}

	// ////////////////////////////////////////////////////////////////////

	private static AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		// Both scroll callbacks are empty, so paging is driven only by the footer button and the
		// first onFocus.
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	};

	// ///////////////////////////////////////////////////////////////////
	// item more dialog

	private static Contact getSystemContact() {
		// Builds a local placeholder for the system account, named from the web_name string and
		// given preType 1. onDeleteConversion refuses to delete this account id.
		Contact contact = new Contact();
		contact.setUsrId(Config.JABBER_SYSTEM_ACCOUNT);
		contact.setPreType(1);
		Profile profile = new Profile();
		profile.setNetname(activity.getString(R.string.web_name));
		contact.setProfile(profile);
		return contact;
	}

	/**
	 * A row's "more" button opens the overlay for that contact.
	 */
	private static RecentContactItemAdapter.OnItemMoreClickListener onItemMoreClickListener = new RecentContactItemAdapter.OnItemMoreClickListener() {

		@Override
		public void onClicked(Contact contact) {
			showItemMoreDialog(contact);
		}

	};

	/**
	 * Stores the contact as the container's tag, and onItemMoreDialogItemClickListener reads it
	 * back from there. clearAnimation stops any running hide animation before the show animation
	 * starts.
	 */
	private static void showItemMoreDialog(Contact contact) {
		if (activity == null || activity.isFinishing()) {
			return;
		}

		View container = activity
				.findViewById(R.id.item_more_dialog_container);
		container.setTag(contact);
		container.setOnClickListener(onItemMoreDialogContainerClickListener);
		View view = container.findViewById(R.id.item_more_dialog);
		view.clearAnimation();
		view.startAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.item_more_dialog_show));
		container.setVisibility(View.VISIBLE);
	}

	/**
	 * A tap anywhere on the container outside the options closes the overlay.
	 */
	private static View.OnClickListener onItemMoreDialogContainerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (activity == null || activity.isFinishing()) {
				return;
			}
			hideItemMoreDialog();
		}
	};

	/**
	 * Plays the hide animation, then waits 500 ms in the background before setting the container
	 * to GONE, so the animation is visible before the view disappears.
	 */
	private static void hideItemMoreDialog() {
		if (activity == null || activity.isFinishing()) {
			return;
		}

		View view = activity.findViewById(R.id.item_more_dialog);
		view.clearAnimation();
		view.startAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.item_more_dialog_hide));

		new AsyncTask<String, Void, Void>() {
			protected Void doInBackground(String... st) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				return null;
			}

			protected void onPostExecute(Void aVoid) {
				activity.findViewById(R.id.item_more_dialog_container)
						.setVisibility(View.GONE);
			};
		}.execute("");

	}

	/**
	 * These are the row callbacks. The avatar opens the profile, the delete button removes the
	 * conversation, and a tap on the row opens the chat.
	 */
	private static RecentContactItemAdapter.RecentContactItemListener recentContactItemListener = new RecentContactItemAdapter.RecentContactItemListener() {

		@Override
		public void onImageClicked(Contact contact) {
			Intent intent = new Intent();
			intent.setClass(activity, EditViewProfileActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("contact", contact);
			intent.putExtras(bundle);
			activity.startActivity(intent);
		}

		@Override
		public void onDeleteBtnClicked(Contact contact) {
			onDeleteConversion(contact);
		}

		@Override
		public void onItemClicked(Contact contact) {
			toChat(contact);
		}

	};

	/**
	 * The overlay is hidden first, but the container keeps its tag, so the contact can still be
	 * read back below.
	 */
	private static View.OnClickListener onItemMoreDialogItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (activity == null || activity.isFinishing()) {
				return;
			}
			hideItemMoreDialog();
			Object temp = activity.findViewById(
					R.id.item_more_dialog_container).getTag();
			if (temp == null || !(temp instanceof Contact)) {
				return;
			}
			Contact contact = (Contact) temp;
			switch (v.getId()) {
			// 资料
			case R.id.tn_recent_chat_item_ta_data:
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("contact", contact);
				intent.putExtras(bundle);
				intent.setClass(activity, EditViewProfileActivity.class);
				activity.startActivity(intent);
				break;

			// 删除会话
			case R.id.tn_recent_chat_item_ta_delete:
				onDeleteConversion(contact);
				break;
			// 加入黑名单
			case R.id.tn_recent_chat_item_ta_block:
				onAddToBlockAction(contact);
				break;
			// 举报
			case R.id.tn_recent_chat_item_ta_jubao:
				onReportContact(contact);
				break;
			default:
				break;
			}
		}
	};

	// ///////////////////////////////////////////////////////////////////////

	private static void onDeleteConversion(final Contact contact) {
		// The system account can never be deleted. The check uses equals against the Config
		// constant.
		if (Config.JABBER_SYSTEM_ACCOUNT.equals(contact.getUsrId())) {
			Toast.makeText(activity, "不能删除系统账户！", Toast.LENGTH_SHORT).show();
			return;
		}
		// Any dialog already showing is cancelled before a new one opens. In the background,
		// setChatList is called with mode 2, and local messages are deleted only when the server
		// reports success with a true value.
		new AsyncTask<Integer, Void, NetResult<Boolean>>() {

			@Override
			protected void onPreExecute() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				progressDialog = ValravikUtil.getRrogressDialog(activity,
						activity.getString(R.string.deleteing));
				progressDialog.show();
			}

			@Override
			protected NetResult<Boolean> doInBackground(Integer... params) {
				final Account account = AppFactory.getSession();
				NetResult<Boolean> result = NetAccess.setChatList(
						account.getUsrId(), account.getPassword(),
						contact.getUsrId(), 2);
				if (result != null && result.isSuccess()
						&& result.getResult().booleanValue()) {
					MessageDao.get().deleteAllMessage(account, contact);
				}
				return result;
			}

			@Override
			protected void onPostExecute(NetResult<Boolean> result) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				progressDialog = null;
				if (activity == null || activity.isFinishing()
						|| adapter == null) {
					return;
				}
				// A null result shows the generic net_error_60005 text. A failed result shows the
				// text for its error code. In both cases the list is left unchanged.
				if (result == null || !result.isSuccess()) {
					String msg;
					if (result == null) {
						msg = activity.getString(R.string.net_error_60005);
					} else {
						msg = NetResult.getErrString(activity, result.getCode());
					}
					Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
					return;
				}
				if (adapter.removeContact(contact)) {
					noMessageTip.refreshPanel(adapter.getCount());
					adapter.notifyDataSetChanged();
					// Action 4 is the code updateUI uses to refresh the list and the unread badge.
					// It is broadcast only when GlobalData actually held this user.
					if (GlobalData.delete(contact.getUsrId())) {
						Intent intent = new Intent("valravik.intent.action.UPDATE_UI");
						intent.putExtra("action", 4);
						activity.sendBroadcast(intent);
					}
				}
			}

		}.execute(0);

	}

	/**
	 * Passes the contact in a Bundle under the "contact" key, the same key used for the profile
	 * screen.
	 */
	private static void toChat(Contact contact) {
		if (activity == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(activity, ChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("contact", contact);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	/**
	 * For example, the first focus raises page from 0 to 1 on the UI thread in onPreExecute and
	 * then requests page 1 with 20 items. If that request fails, page goes back to 0. A non-empty
	 * list is sent on to uiHandler. An empty list sets isEnd.
	 */
	private static void asyncLoadMoreContact(final boolean showLoading) {
		if (isBusy || isEnd) {
			return;
		}
		isBusy = true;
		new AsyncTask<String, Void, NetResult<ArrayList<Contact>>>() {

			@Override
			protected void onPreExecute() {
				if (showLoading) {
					showLoading();
				}
				page++;
			}

			@Override
			protected NetResult<ArrayList<Contact>> doInBackground(
					String... voids) {
				final Account account = AppFactory.getSession();
				return NetAccess.getChatList(account, page, pageCount);
			}

			@Override
			protected void onPostExecute(NetResult<ArrayList<Contact>> result) {
				if (!ActivityGlobal.isActive(activity)) {
					return;
				}
				// If the request fails, page is lowered again so the next call asks for the same
				// page.
				if (result == null || !result.isSuccess()
						|| result.getResult() == null) {
					page--;
				} else if (ActivityGlobal.isActive(activity)) {
					ArrayList<Contact> contacts = result
							.getResult();
					if (contacts != null && !contacts.isEmpty()) {
						// The contacts are merged, sorted and shown in handleMessage on the UI
						// thread, not here.
						HandlerUtil.send(uiHandler, WHAT_FOR_GET_LAST_MESSAGES,
								contacts);
					} else if (contacts == null || contacts.size() < pageCount) {
						// Only an empty list reaches this line, because a null result was handled
						// above, so it marks the end of the data.
						isEnd = true;
						markListAddMoreBtnLoadingNoData();
					}
				}
				// closeLoading and the isBusy reset run on every path that passes the isActive
				// check. If the activity is gone by then, isBusy stays true until the next
				// onCreate resets it.
				closeLoading();
				isBusy = false;
			}
		}.execute("");
	}

	/**
	 * Only the activity, list and adapter are released here. The handler, the footer view and the
	 * paging flags stay static until the next onCreate resets page, isBusy, isEnd and loadRemote.
	 */
	public static void onDestroy(MenuActivity activity) {
		// adapter.onDestroy runs before the reference is cleared, and any callback that runs
		// afterwards sees null.
		MenuSecondPanel_1.activity = null;
		listView = null;
		if (adapter != null) {
			adapter.onDestroy();
		}
		adapter = null;
	}

	/**
	 * Resets the top bar, then switches delete mode. Entering delete mode shows cancel on the
	 * right, and leaving it shows delete again.
	 */
	public static void onTopBarRightButtonClicked() {
		activity.initialTopBarLeftAndRightView();
		MobclickAgent.onEvent(activity, "tn_menu_chat_tab", "删除");
		if (activity == null || activity.isFinishing() || adapter == null) {
			return;
		}
		activity.addTopBarLeftText(R.string.ignore_all);
		if (isDeleteState) {
			adapter.cancelDelete();
			activity.addTopBarRightText(R.string.delete);
			isDeleteState = false;
		} else {
			adapter.actDelete();
			activity.addTopBarRightText(R.string.cancel);
			isDeleteState = true;
		}
	}

	/**
	 * Action 4 refreshes the list and shows the unread total on the badge, or hides the badge when
	 * the total is 0. Action 3 fetches the contact's profile in the background and adds the
	 * contact only if a profile is found. Other actions are ignored.
	 */
	public static void updateUI(Intent intent, final int action) {
		LogUtils.log("MenuSecondPanel_1.updateUI action=" + action);
		if (activity == null) {
			return;
		}
		if (4 == action) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			TextView messageIcon = (TextView) activity
					.findViewById(R.id.recentButtonMark);

			if (GlobalData.getRealTotalOfUnreadMessage() > 0) {
				messageIcon.setVisibility(View.VISIBLE);
				messageIcon.setText(String.valueOf(GlobalData
						.getRealTotalOfUnreadMessage()));
			} else {
				messageIcon.setVisibility(View.GONE);
			}
		} else if (3 == action) {
			final Contact contact = (Contact) intent
					.getSerializableExtra("contact");
			if (contact == null) {
				return;
			}

			new AsyncTask<Contact, Void, Profile>() {
				@Override
				protected Profile doInBackground(Contact... params) {
					return params[0].tryAllWayToGetProfile();
				}

				@Override
				protected void onPostExecute(Profile profile) {
					if (profile != null) {
						whenNewRecentContact(contact);
					}
				}

			}.execute(contact);
		}
	}

	/**
	 * A position of 0 means the contact is already at the top, so the server call is skipped. Any
	 * other position, or -1 for a contact not in the list, makes a background setChatList call
	 * with mode 1.
	 */
	private static void whenNewRecentContact(Contact contact) {
		if (adapter == null || contact == null) {
			return;
		}
		int pos = adapter.getPosition(contact);
		if (pos > 0 || pos == -1) {
			final Integer usrId = contact.getUsrId();
			final Account session = AppFactory.getSession();
			new AsyncTask<Integer, Void, Void>() {

				@Override
				protected Void doInBackground(Integer... params) {
					NetAccess.setChatList(session.getUsrId(),
							session.getPassword(), usrId, 1);
					return null;
				}
			}.execute(0);
		}

		if (Config.NEED_PAY) {
			// 女性用户、非CARD付费模式或未达到聊天人数上限时，标记允许聊天
			if (AppFactory.getSession().isFemale()
					|| !Mode.CARD.equals(Config.PAY_MODE)
					|| GlobalData.totalOfRcent < Config.ALLOW_TOTAL_OF_CHAT) {
				Permission.markAllowChat(AppFactory.getSession(), contact);
			}
		}

		// The list is refreshed only when addContactToFirst reports a change.
		boolean addSuccess = adapter.addContactToFirst(contact);

		if (addSuccess) {
			noMessageTip.refreshPanel(adapter.getCount());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only action 5 is handled here. The list is refreshed only when adapter.update reports a
	 * change to the contact.
	 */
	public static void updateCollectionUI(Intent intent, final int action) {
		if (5 == action) {
			Contact contact = (Contact) intent
					.getSerializableExtra("contact");
			if (contact != null) {
				if (adapter.update(contact)) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Matches by equals between the sender and each contact's user id. Unlike the online check in
	 * uiHandler, it does not re-sort.
	 */
	public static void onPresence(Presence presence) {
		if (activity != null) {
			ArrayList<Contact> contacts = adapter.getContacts();
			for (Contact contact : contacts) {
				if (presence.getFrom().equals(contact.getUsrId())) {
					// A presence with type 1 counts as online. On a change, preType follows it, and
					// the first matching contact ends the scan.
					boolean now = presence.getType() == 1 ? true
							: false;
					boolean old = contact.isOnline();
					if (now != old) {
						contact.setPreType(now ? 1 : 2);
						adapter.notifyDataSetChanged();
					}
					break;
				}
			}
		}
	}

	/**
	 * The sender's contact, if listed, gets preType 1. The list is refreshed even when no contact
	 * matches.
	 */
	public static void onReceivedMessage(com.valravik.domain.Message message) {
		if (adapter != null) {
			LogUtils.log("Receive Message[MenuSecondPanel_1.onReceivedMessage]"
					+ message);
			ArrayList<Contact> contacts = adapter.getContacts();
			for (Contact contact : contacts) {
				if (message.getSenderId().equals(contact.getUsrId())) {
					contact.setPreType(1);
					break;
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The prompt appears only when there are unread messages. On confirmation, every message of
	 * the current user is set to state 3, GlobalData is cleared, and an ordered broadcast with
	 * action 4 is sent.
	 */
	public static void onTopBarLeftButtonClicked() {
		MobclickAgent.onEvent(activity, "tn_menu_chat_tab", "全部忽略");
		if (GlobalData.getRealTotalOfUnreadMessage() > 0) {
			ActivityGlobal.alert(activity, "真的要忽略所有消息吗？", true,
					new ActivityGlobal.AlertCallback() {
						@Override
						public void do_something() {
							MessageDao.get().updateMessagesState(
									AppFactory.getSession().getUsrId(), 3);
							Toast.makeText(activity, "所有未读消息已设置为已读。",
									Toast.LENGTH_SHORT).show();
							GlobalData.clearMessage();

							Intent intent = new Intent(
									"valravik.intent.action.UPDATE_UI");
							intent.putExtra("action", 4);
							activity.sendOrderedBroadcast(intent, null);
						}

						@Override
						public void onCancel() {
						}
					});
		}
	}

	private static void cancelProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
	}

	public static void onStart(MenuActivity activity) {
	}

	/**
	 * Cancelling here hides a delete dialog that is still running. Its onPostExecute checks
	 * isShowing before cancelling again.
	 */
	public static void onStop(MenuActivity activity) {
		cancelProgressDialog();
	}

	/**
	 * Sets up the four top-bar elements with the third one hidden. Every focus checks online
	 * state, but only the first focus after onCreate loads a page behind the full-screen loading
	 * view.
	 */
	public static void onFocus(MenuActivity activity) {
		activity.initialTopBarLeftAndRightView();
		activity.setTopBarElementsVisibility(new int[] { View.VISIBLE, View.VISIBLE,
				View.GONE, View.VISIBLE });
		activity.addTopBarLeftText(R.string.ignore_all);
		activity.setTopBarCenterText(R.string.recent_title);
		activity.addTopBarRightText(R.string.delete);
		if (!loadRemote) {
			loadRemote = true;
			asyncLoadMoreContact(true);
		}
		checkCurrentUserOnlineState();

		if (adapter != null) {
			noMessageTip.onFocus(adapter.getCount());
		}
	}

	/**
	 * The user-id set is taken on the UI thread and passed to a plain thread through its tag. An
	 * empty set makes no request, and only a successful result is posted with code 222.
	 */
	private static void checkCurrentUserOnlineState() {
		if (adapter == null) {
			return;
		}
		HashSet<Integer> usrids = adapter.getContactUserIds();
		TagRunnable<HashSet<Integer>> runnable = new TagRunnable<HashSet<Integer>>() {

			@Override
			public void run() {
				HashSet<Integer> usrids = this.getTag();
				if (usrids != null && usrids.size() > 0) {
					NetResult<HashSet<Integer>> result = NetAccess
							.checkOnlineUser(usrids);
					if (result != null && uiHandler != null
							&& result.isSuccess()) {
						Message msg = new Message();
						msg.what = WHAT_FOR_GET_USER_ONLINE_STATE;
						msg.obj = result.getResult();
						uiHandler.sendMessage(msg);
					}
				}
			}

		};
		runnable.setTag(usrids);
		new Thread(runnable).start();
	}

	public static void onResume(MenuActivity activity) {
	}

	/**
	 * Returns true only when the overlay was visible and has been closed, so the caller can skip
	 * its own back handling.
	 */
	public static boolean onBackKeyDown() {
		boolean handled = false;
		if (activity == null || activity.isFinishing()) {
			return handled;
		}
		View view = activity.findViewById(R.id.item_more_dialog_container);
		if (view.getVisibility() == View.VISIBLE) {
			hideItemMoreDialog();
			handled = true;
		}
		return handled;
	}

	/**
	 * Returns false when no adapter exists.
	 */
	public static boolean justSystemMessage() {
		return adapter != null && adapter.justSystemMessage();
	}

	public static void refresh() {
		ValravikUtil.readOfflineMessage(activity);
	}

	/**
	 * The adapter filters its rows by the search text.
	 */
	public static void onSearchTextChanged(String text) {
		if (adapter == null || activity == null || activity.isFinishing()) {
			return;
		}
		adapter.onSearchTextChanged(text);
	}

	/**
	 * The loading container is shared by the first page load, the report flow and the block flow.
	 */
	private static void showLoading() {
		if (activity != null) {
			activity.findViewById(R.id.loading_container2).setVisibility(
					View.VISIBLE);
		}
	}

	private static void closeLoading() {
		if (activity != null) {
			activity.findViewById(R.id.loading_container2).setVisibility(
					View.GONE);
		}
	}

	/**
	 * Each of the four labels maps to a reason id by its index in the list. The values travel to
	 * the background task as strings and are parsed back to Integer there.
	 */
	private static void onReportContact(final Contact contact) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final String items[] = new String[] { "色情、低俗", "酒托、饭托、吧托", "盗用他人资料", "本人资料不符" };
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("请选择举报类型")
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A copy of the session is taken on the UI thread and used by the
						// background request. If the session is not logged in, only a toast is
						// shown.
						final Account account = AppFactory.getSession().copy();
						if (account.isLogined()) {
							int reason_id = 0;
							switch (which) {
							case 0:
								reason_id = 8;
								break;
							case 1:
								reason_id = 64;
								break;
							case 2:
								reason_id = 512;
								break;
							case 3:
								reason_id = 1024;
								break;
							}
							// The text of the chosen label is sent as the report content.
							final String content = items[which];
							final String contactId = String.valueOf(contact
									.getUsrId());
							new AsyncTask<String, Void, NetResult<Boolean>>() {

								@Override
								protected void onPreExecute() {
									showLoading();
								}

								@Override
								protected NetResult<Boolean> doInBackground(
										String... params) {
									Integer reason_id = Integer
											.valueOf(params[0]);
									String content = params[1];
									Integer aboutId = Integer.valueOf(params[2]);
									return NetAccess.reportAbuse(account,
											aboutId, reason_id, content);
								}

								protected void onPostExecute(
										NetResult<Boolean> result) {
									closeLoading();
									if (result == null
											|| !result.isSuccess()
											|| !result.getResult().booleanValue()) {
										Toast.makeText(activity, "举报失败.",
												Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(activity, "举报成功.",
												Toast.LENGTH_LONG).show();
									}
								}
							}.execute(String.valueOf(reason_id), content,
									contactId);
						} else {
							Toast.makeText(activity, "没有登陆.",
									Toast.LENGTH_LONG).show();
						}
					}

				}).create();
		dialog.show();
	}

	/**
	 * This needs a logged-in session copy and a confirmed alert. Because isBusy is shared with
	 * asyncLoadMoreContact, a block is refused while a page load is running, and a page load
	 * returns early while a block is running.
	 */
	private static void onAddToBlockAction(final Contact contact) {
		if (activity == null || activity.isFinishing()) {
			return;
		}

		MobclickAgent.onEvent(activity, "tn_member_profile", "黑名单");
		final Account session = AppFactory.getSession().copy();
		if (!session.isLogined()) {
			Toast.makeText(activity, "你可能还没有注册，请先注册。", Toast.LENGTH_LONG)
					.show();
		} else {
			ActivityGlobal.alert(activity,
					activity.getString(R.string.sure_to_block), true,
					new ActivityGlobal.AlertCallback() {
						@Override
						public void do_something() {
							if (!isBusy) {
								showLoading();
								isBusy = true;
								new AsyncTask<String, Void, NetResult<Boolean>>() {

									@Override
									protected NetResult<Boolean> doInBackground(
											String... st) {
										// The background request reads the current session again
										// rather than using the copy checked above.
										Account session = AppFactory
												.getSession();
										return NetAccess.setBlack(session,
												contact.getUsrId(), 1);
									}

									@Override
									protected void onPostExecute(
											NetResult<Boolean> result) {
										closeLoading();
										isBusy = false;
										if (result != null
												&& result.isSuccess()
												&& result.getResult()
														.booleanValue()) {
											// After a successful request, the user id is also
											// added to the local blacklist.
											ValravikUtil
													.addUidToBlackList(contact
															.getUsrId());
											Toast.makeText(activity, "加入黑名单成功",
													Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(activity,
													R.string.block_fail,
													Toast.LENGTH_SHORT).show();
										}
									}
								}.execute("");
							} else {
								Toast.makeText(activity,
										R.string.last_request_not_finish,
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onCancel() {
						}
					});
		}
	}

	/**
	 * All four overlay options share one listener, which decides the action by the clicked view's
	 * id.
	 */
	private static void initForItemMoreDialog() {
		if (activity == null) {
			return;
		}
		View itemData = activity
				.findViewById(R.id.tn_recent_chat_item_ta_data);
		View itemDelete = activity
				.findViewById(R.id.tn_recent_chat_item_ta_delete);
		View itemBlock = activity
				.findViewById(R.id.tn_recent_chat_item_ta_block);
		View itemJubao = activity
				.findViewById(R.id.tn_recent_chat_item_ta_jubao);

		itemData.setOnClickListener(onItemMoreDialogItemClickListener);
		itemDelete.setOnClickListener(onItemMoreDialogItemClickListener);
		itemBlock.setOnClickListener(onItemMoreDialogItemClickListener);
		itemJubao.setOnClickListener(onItemMoreDialogItemClickListener);
	}

}
