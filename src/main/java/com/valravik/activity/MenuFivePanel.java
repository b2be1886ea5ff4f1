/*
 * Drives a 3x3 grid of tiles on one page of MenuActivity, keeping every piece of state in static
 * fields. onCreate binds nine image and nine title views, starts a background status request and
 * attaches one shared click listener. Tile contents live in a lazily built Item array;
 * notifyDataSetChanged copies it onto the views and tags each image with its index, which the
 * listener uses to find the tapped Item. Visitor and wink counts come from onFocus's network fetch
 * or from GlobalData in onStart and updateUI, are written into item text by addCount, then
 * redrawn.
 */
package com.valravik.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dalranix.core.utils.HandlerUtil;
import com.dalranix.core.utils.MD5Utils;
import com.dalranix.core.utils.ViewUtils;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.dto.Count;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.system.GlobalData;
import com.valravik.system.ThemeManager;
import com.valravik.ui.ActivityGlobal;

import java.util.Map;

public class MenuFivePanel {
	/**
	 * Set true by the success handler and at the end of every background run, whatever its
	 * outcome; while true, newThreadCheckedItemsStatus sends no new request.
	 */
	static boolean checkStatus = false;

	/**
	 * Indices 0 to 8 follow the layout ids row by row, so index 0 is row 1 column 1 and index 8 is
	 * row 3 column 3.
	 */
	static ImageView[] imageViews = new ImageView[9];
	static TextView[] bottoms = new TextView[9];
	/**
	 * Null until the first buttons() call and again after onDestroy; entries 7 and 8 may be
	 * replaced once the status check succeeds.
	 */
	static Item[] buttons;
	/**
	 * Set in onCreate and cleared in onDestroy; the listener and the status handler test it for
	 * null before using it.
	 */
	static MenuActivity menuActivity;

	/**
	 * Switches on the tapped Item's normal drawable id, so both the new-icon and plain variants of
	 * the love test and party tiles are listed and route to the same action.
	 */
	private static View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (null != menuActivity) {
				// The tag is the grid index written by notifyDataSetChanged.
				Integer tag = (Integer) v.getTag();
				Intent intent = new Intent();
				final Account account = AppFactory.getSession();
				Item[] buttons = buttons();
				switch (buttons[tag.intValue()].buttonResId) {
				case R.drawable.visitor_button:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "新访客");
					// The type extra selects MemberListActivity's list: 1 for visitors, 2 for
					// collection, 3 for the block list.
					intent.putExtra("type", 1);
					intent.setClass(menuActivity, MemberListActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.drawable.sexy_button:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "媚眼");
					if (account.isFemale()) {
						intent.setClass(menuActivity, WinkViewForFemaleActivity.class);
					} else {
						intent.setClass(menuActivity, WinkViewForMaleActivity.class);
					}
					menuActivity.startActivity(intent);
					break;
				case R.drawable.collection_more_button:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "我的收藏");
					intent.putExtra("type", 2);
					intent.setClass(menuActivity, MemberListActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.drawable.album_button:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "相册");
					intent.setClass(menuActivity, AlbumActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.drawable.message_button:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "消息箱");
					intent.setClass(menuActivity, MessageBoxActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.drawable.block_more_button:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "黑名单");
					intent.putExtra("type", 3);
					intent.setClass(menuActivity, MemberListActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.drawable.edit_profile:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "编辑资料");
					intent.putExtra("userid", AppFactory.getSession().getUsrId());
					intent.setClass(menuActivity, EditViewProfileActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.drawable.settings_button:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "设置");
					intent.setClass(menuActivity, SettingActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.drawable.boutique_button:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "精品推荐");
					intent.setClass(menuActivity, UmengExchangeActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.drawable.tn_more_love_test_icon_n_new:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "情感测试");
					onLoveTestItemClick();
					break;
				case R.drawable.tn_more_get_friend_party_icon_n_new:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "交友聚会");
					onGetFriendPartyItemClick();
					break;
				case R.drawable.tn_more_love_test_icon_n:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "情感测试");
					onLoveTestItemClick();
					break;
				case R.drawable.tn_more_get_friend_party_icon_n:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "交友聚会");
					onGetFriendPartyItemClick();
					break;

				case R.drawable.tn_more_invite_icon_n:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "邀请好友");
					intent.setClass(menuActivity, InviteMoreActivity.class);
					menuActivity.startActivity(intent);
					break;
				}
			}
		}
	};

	/**
	 * setFivePanelView must run before the findViewById calls, or they cannot find the grid views;
	 * images get their drawables and tags only when notifyDataSetChanged runs later.
	 */
	public static void onCreate(MenuActivity menuActivity, Bundle savedInstanceState) {
		MenuFivePanel.menuActivity = menuActivity;
		menuActivity.setFivePanelView(R.layout.more);

		// The handler is created on this thread, so its callbacks run only after onCreate returns
		// and the view arrays are filled.
		newThreadCheckedItemsStatus();
		imageViews[0] = (ImageView) menuActivity.findViewById(R.id.more_button_logo_11);
		imageViews[1] = (ImageView) menuActivity.findViewById(R.id.more_button_logo_12);
		imageViews[2] = (ImageView) menuActivity.findViewById(R.id.more_button_logo_13);

		imageViews[3] = (ImageView) menuActivity.findViewById(R.id.more_button_logo_21);
		imageViews[4] = (ImageView) menuActivity.findViewById(R.id.more_button_logo_22);
		imageViews[5] = (ImageView) menuActivity.findViewById(R.id.more_button_logo_23);

		imageViews[6] = (ImageView) menuActivity.findViewById(R.id.more_button_logo_31);
		imageViews[7] = (ImageView) menuActivity.findViewById(R.id.more_button_logo_32);
		imageViews[8] = (ImageView) menuActivity.findViewById(R.id.more_button_logo_33);

		bottoms[0] = (TextView) menuActivity.findViewById(R.id.moreButtonTitle_11);
		bottoms[1] = (TextView) menuActivity.findViewById(R.id.moreButtonTitle_12);
		bottoms[2] = (TextView) menuActivity.findViewById(R.id.moreButtonTitle_13);

		bottoms[3] = (TextView) menuActivity.findViewById(R.id.moreButtonTitle_21);
		bottoms[4] = (TextView) menuActivity.findViewById(R.id.moreButtonTitle_22);
		bottoms[5] = (TextView) menuActivity.findViewById(R.id.moreButtonTitle_23);

		bottoms[6] = (TextView) menuActivity.findViewById(R.id.moreButtonTitle_31);
		bottoms[7] = (TextView) menuActivity.findViewById(R.id.moreButtonTitle_32);
		bottoms[8] = (TextView) menuActivity.findViewById(R.id.moreButtonTitle_33);

		for (ImageView imageView : imageViews) {
			imageView.setOnClickListener(onClickListener);
		}

	}

	private static void newThreadCheckedItemsStatus() {
		// Built with no explicit Looper, so it binds to the calling thread's looper; what 0
		// carries the result map and what 4 carries the error code.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					Map<String, String> result = (Map<String, String>) msg.obj;
					onCheckedItemsStatusSuccess(result);
					break;
				}
				case 4:
					onCheckedItemsStatusFailure((Integer) msg.obj);
					break;
				}
			}

			// Flag value "1" picks the new-icon variant for tile 7 (ceshi) or tile 8 (juhui); any
			// other value, including a missing key, picks the plain variant. Either way the new
			// Item's text is the bare title, so any count suffix on those tiles is dropped.
			private void onCheckedItemsStatusSuccess(Map<String, String> result) {
				checkStatus = true;
				String ceshi = result.get("ceshi");
				buttons = buttons();
				if ("1".equals(ceshi)) {
					buttons[7] = new Item(R.drawable.tn_more_love_test_icon_n_new, R.drawable.tn_more_love_test_icon_p_new, R.string.love_test);
				} else {
					buttons[7] = new Item(R.drawable.tn_more_love_test_icon_n, R.drawable.tn_more_love_test_icon_p, R.string.love_test);
				}

				String juhui = result.get("juhui");
				if ("1".equals(juhui)) {
					buttons[8] = new Item(R.drawable.tn_more_get_friend_party_icon_n_new, R.drawable.tn_more_get_friend_party_icon_p_new, R.string.get_friend_party);
				} else {
					buttons[8] = new Item(R.drawable.tn_more_get_friend_party_icon_n, R.drawable.tn_more_get_friend_party_icon_p, R.string.get_friend_party);
				}

				notifyDataSetChanged();
			}

			private void onCheckedItemsStatusFailure(Integer code) {
				checkStatus = false;
				if (null != menuActivity) {
					// Turns the numeric failure code into a message and shows it as a toast.
					ViewUtils.toastString(NetResult.getErrString(menuActivity, code));
				}
			}
		};
		if (!checkStatus) {
			new Thread(new Runnable() {
				public void run() {
					// Works on a copy of the session account, so the request reads a snapshot
					// rather than the shared session object.
					final Account user = AppFactory.getSession().copy();
					NetResult<Map<String, String>> netResult = NetAccess.checkedItemsStatus(user);
					if (netResult.isSuccess()) {
						HandlerUtil.send(handler, 0, netResult.getResult());
					} else {
						HandlerUtil.send(handler, 4, Integer.valueOf(netResult.getCode()));
					}
					// Runs after the message is posted, on both success and failure.
					checkStatus = true;
				}
			}).start();
		}
	}

	/**
	 * Builds the default items on first use; every reader goes through here, so none of them sees
	 * a null array.
	 */
	private static Item[] buttons() {
		if (null == buttons) {
			buttons = getItems();
		}
		return buttons;
	}

	/**
	 * Reapplies the counts last stored in GlobalData, so the grid shows them without waiting for
	 * the network.
	 */
	public static void onStart(MenuActivity menuActivity) {
		addCount(R.drawable.visitor_button, GlobalData.totalOfVisit);
		addCount(R.drawable.sexy_button, GlobalData.totalOfWink);
		notifyDataSetChanged();
	}

	public static void onStop(MenuActivity menuActivity) {
	}

	public static void onResume(MenuActivity menuActivity) {
	}

	/**
	 * Opens the party page in an external viewer with credential parameters added; any exception
	 * is swallowed, so the tap then does nothing.
	 */
	private static void onGetFriendPartyItemClick() {
		if (menuActivity != null) {
			try {
				final Account account = AppFactory.getSession().copy();
				String url = "https://www.partner-site.example/?page=activities_party";
				String redirect = getRedirectUrl(url, account);
				Intent itt = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
				menuActivity.startActivity(itt);
			} catch (Exception e) {
			}
		}
	}

	private static void onLoveTestItemClick() {
		if (menuActivity != null) {
			try {
				final Account account = AppFactory.getSession().copy();
				String url = "https://www.partner-site.example/?page=ceshi";
				String redirect = getRedirectUrl(url, account);
				Intent itt = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
				menuActivity.startActivity(itt);
			} catch (Exception e) {
			}
		}
	}

	// Appends the user id, hashed password and an auth MAC over both to the given url.
	private static String getRedirectUrl(String url, Account account) {
		// The MD5 of the password is sent as its own parameter and is also part of the MAC input:
		// for user id 42 the MAC is MD5 of "42", then that hash, then the salt, joined as one
		// string.
		String password = MD5Utils.MD5(account.getPassword());
		String string = String.valueOf(account.getUsrId());
		String md5 = MD5Utils.MD5(account.getUsrId() + password + "YOUR_AUTH_SALT");
		return url + "&client_usr_id=" + string + "&password=" + password + "&auth_mac=" + md5;
	}

	/**
	 * Of the four top-bar elements only the fourth stays visible, and the title becomes the
	 * settings string; the counts are then refreshed.
	 */
	public static void onFocus(MenuActivity menuActivity) {

		menuActivity.setTopBarElementsVisibility(new int[] { View.GONE, View.GONE, View.GONE, View.VISIBLE });
		menuActivity.setTopBarCenterText(R.string.settings);
		netCount();
	}

	/**
	 * synchronized only covers creating and starting the task; each call starts another AsyncTask.
	 */
	private synchronized static void netCount() {
		new AsyncTask<Void, Void, Count>() {
			@Override
			protected Count doInBackground(Void... params) {
				// getResult() is passed through as is, so a failed request can reach onPostExecute
				// as null.
				return NetAccess.getCount(AppFactory.getSession()).getResult();
			}

			protected void onPostExecute(Count count) {
				// Skips the update when the activity is no longer active or no count arrived,
				// leaving the current text unchanged.
				if (ActivityGlobal.isActive(menuActivity)) {
					if (count != null) {
						// Stored globally so onStart and updateUI can show the same numbers later
						// without a request.
						GlobalData.totalOfVisit = count.getVisit();
						GlobalData.totalOfWink = count.getWink();
						addCount(R.drawable.visitor_button, count.getVisit());
						addCount(R.drawable.sexy_button, count.getWink());
						notifyDataSetChanged();
					}
				}
			}

		}.execute();
	}

	/**
	 * Pairs view i with item i, so it needs the arrays filled by onCreate and nine items in
	 * buttons.
	 */
	private static void notifyDataSetChanged() {
		Item[] items = buttons();
		for (int i = 0; i < imageViews.length; i++) {
			ImageView imageView = imageViews[i];
			// The pressed-state drawable is passed for both of the last two selector arguments.
			imageView.setImageDrawable(ThemeManager.createSelector(items[i].buttonResId, items[i].buttonOnResId, items[i].buttonOnResId));
			// Rewrites the index tag every time, because the click listener reads it to find the
			// Item.
			imageView.setTag(Integer.valueOf(i));
		}
		for (int i = 0; i < bottoms.length; i++) {
			bottoms[i].setText(items[i].text);
		}
	}

	/**
	 * Clearing buttons makes the next onCreate start from the default items and drop the count
	 * suffixes.
	 */
	public static void onDestroy(MenuActivity menuActivity) {
		buttons = null;
		MenuFivePanel.menuActivity = null;
	}

	public static void onTopBarRightButtonClicked() {
		// Uses the activity held by MenuFivePanel_MoreList, not this panel's own menuActivity
		// field.
		MenuFivePanel_MoreList.menuActivity.startActivity(new Intent(MenuFivePanel_MoreList.menuActivity, SettingActivity.class));
	}

	public static void updateUI(Intent intent, int type) {

		// Only type 4 is handled; any other type leaves the grid unchanged.
		switch (type) {
		case 4:
			addCount(R.drawable.visitor_button, GlobalData.totalOfVisit);
			addCount(R.drawable.sexy_button, GlobalData.totalOfWink);
			addCount(R.drawable.message_button, GlobalData.getTotalOfUnreadMessage());
			notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Finds the first item whose normal drawable id matches and rebuilds its text from the title;
	 * if none matches, nothing changes. A count of 3 appends "(3)", exactly 6 appends "(5+)", and
	 * zero or a negative count leaves the bare title.
	 */
	private static void addCount(int item, int count) {
		Item[] buttons = buttons();

		for (Item bt : buttons) {
			if (bt.buttonResId == item) {
				if (count > 0) {
					String end = "(" + count + ")";
					if (count == 6) {
						end = "(5+)";
					}
					// The title string is always reloaded, so repeated calls replace the suffix
					// instead of stacking them.
					bt.text = ActivityGlobal.getContext().getString(bt.textResId) + end;
				} else {
					bt.text = ActivityGlobal.getContext().getString(bt.textResId);
				}
				break;
			}
		}
	}

	/**
	 * buttonResId is the key used by both the click listener and addCount; text starts as the
	 * title and may later carry a count suffix.
	 */
	private static class Item {
		private Item(int buttonResId, int buttonOnResId, int textResId) {
			this.buttonResId = buttonResId;
			this.buttonOnResId = buttonOnResId;
			this.textResId = textResId;
			this.text = ActivityGlobal.getContext().getString(textResId);
		}

		int buttonResId;
		int buttonOnResId;
		int textResId;
		String text;
	}

	/**
	 * Default grid order; positions 7 and 8 start with the plain love test and party icons until
	 * the status check swaps them.
	 */
	private static Item[] getItems() {
		return new Item[] { new Item(R.drawable.album_button, R.drawable.album_button_on, R.string.album),
				new Item(R.drawable.collection_more_button, R.drawable.collection_more_button_on, R.string.collection),
				new Item(R.drawable.visitor_button, R.drawable.visitor_button_on, R.string.visitor),
				new Item(R.drawable.block_more_button, R.drawable.block_more_button_on, R.string.block),
				new Item(R.drawable.settings_button, R.drawable.settings_button_on, R.string.setting),
				new Item(R.drawable.boutique_button, R.drawable.boutique_button_on, R.string.boutique),
				new Item(R.drawable.tn_more_invite_icon_n, R.drawable.tn_more_invite_icon_p, R.string.invite_friend),
				new Item(R.drawable.tn_more_love_test_icon_n, R.drawable.tn_more_love_test_icon_p, R.string.love_test),
				new Item(R.drawable.tn_more_get_friend_party_icon_n, R.drawable.tn_more_get_friend_party_icon_p, R.string.get_friend_party),
		};
	}
}
