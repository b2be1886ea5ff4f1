/*
 * Shows recommended contacts in the index activity's first panel, as an auto-fit grid or a list
 * chosen by isGrid, and pages them in from NetAccess.search. onCreate resets paging and builds the
 * views through refreshViewContainer. onResume starts the first load while page is 0, and later
 * pages come from the add-more footer buttons, which call asyncLoadMoreContact and then switch
 * into a loading state. All state lives in static fields shared across calls: isBusy blocks
 * overlapping requests and rebuilds, isEnd stops paging after a short page, and onDestroy drops
 * the activity and adapter. The grid footer slides in when scrolling reaches the bottom and slides
 * out when the user scrolls back up.
 */
package com.valravik.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalranix.core.utils.ViewUtils;
import com.valravik.R;
import com.valravik.adapter.MemberItemHolder;
import com.valravik.adapter.RecentContactItemAdapter;
import com.valravik.adapter.RecommendItemAdapter;
import com.valravik.controls.ControlUtil;
import com.valravik.domain.Contact;
import com.valravik.domain.Profile;
import com.valravik.dto.SearchCondition;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.system.ThemeManager;
import com.valravik.ui.ActivityGlobal;
import com.valravik.ui.TnImageView;
import com.valravik.utils.ImageCacheUtil;
import com.valravik.utils.RecordLocationUtil;
import com.valravik.utils.ValravikUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class IndexFirstPanel {
	private static ProgressDialog progressDialog;
	private static LinearLayout container;
	private static View addListMoreView;
	private static IndexActivity activity;

	private static RecommendItemAdapter adapter;

	/**
	 * True while a request or a view rebuild is running; asyncLoadMoreContact does nothing while
	 * it is set, and the add-more handlers read it right after calling that method to decide
	 * whether to show the loading state.
	 */
	private static boolean isBusy = false;
	/**
	 * Set once the server returns fewer than pageCount items, after which asyncLoadMoreContact
	 * stops requesting until clear or onDestroy resets it.
	 */
	private static boolean isEnd = false;
	/**
	 * Number of the last requested page, counted from 1; 0 means nothing has been requested yet,
	 * which is what onResume checks before starting the first load.
	 */
	private static int page = 0;
	/**
	 * Page size sent with each search and also the threshold for isEnd: a reply of 20 items is
	 * under 28, so paging stops.
	 */
	private static int pageCount = 28;

	/**
	 * Created lazily by getSearchCondition when null and replaced through setSearchCondition after
	 * a search screen returns.
	 */
	private static SearchCondition searchCondition;

	/**
	 * Must run before the other entry points, since they dereference activity, container and the
	 * footer views set up here.
	 */
	public static void onCreate(IndexActivity activity, Bundle savedInstanceState) {
		page = 0;

		isBusy = false;
		isEnd = false;

		searchCondition = null;

		IndexFirstPanel.activity = activity;

		activity.setFirstPanelView(R.layout.recommendlist);

		container = (LinearLayout) activity.findViewById(R.id.recommend_container);

		activity.makeTopBarLeftButtonDisable();

		addListMoreView = View.inflate(activity, R.layout.tn_add_more_entity, null);
		addListMoreView.findViewById(R.id.add_more_btn).setOnClickListener(onAddMoreBtnClickListener);

		// The grid footer is sized full width and anchored bottom-left, then wired to the same
		// click listener as the list footer.
		addGridMoreView = View.inflate(activity, R.layout.tn_add_more_entity, null);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		addGridMoreView.setLayoutParams(lp);
		addGridMoreView.findViewById(R.id.add_more_btn).setOnClickListener(onAddMoreBtnClickListener);

		// Runs last because the rebuild attaches addListMoreView or addGridMoreView, so both must
		// already exist.
		refreshViewContainer();
	}

	/**
	 * Shared by both footers; which loading switch runs depends on the current layout mode.
	 */
	private static View.OnClickListener onAddMoreBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!isGrid) {
				switchListAddMoreBtnLoading(true);
			} else {
				switchGridAddMoreBtnLoading(true);
			}
		}
	};

	private static RecentContactItemAdapter.RecentContactItemListener listItemClickListener = new RecentContactItemAdapter.RecentContactItemListener() {

		public void onImageClicked(Contact result) {
			toMemberView(result);
		}

		public void onDeleteBtnClicked(Contact result) {
		}

		public void onItemClicked(Contact result) {
			toMemberView(result);
		}
	};

	private static View addGridMoreView;
	/**
	 * lastFirstVisibleItem keeps the previous first visible index so a smaller value on the next
	 * callback reveals an upward scroll.
	 */
	private static AbsListView.OnScrollListener onGridScrollListener = new AbsListView.OnScrollListener() {
		int lastFirstVisibleItem = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// With first 20, visible 8 and total 28 the last row is on screen, so the footer is
			// shown; with first 5, visible 8 and total 28, 13 is below 25, and if the previous
			// first index was larger the footer is hidden.
			if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
				// 自动翻页
				onGridLoadMore();
			} else if (totalItemCount > 0 && firstVisibleItem + visibleItemCount < totalItemCount - 3
					&& lastFirstVisibleItem > firstVisibleItem) {
				// 向上滚动时隐藏
				hideAddMoreView(null);
			}
			lastFirstVisibleItem = firstVisibleItem;
		}
	};

	/** 是否已经加载更多 */
	private static boolean loadGridMore = false;
	/** 是否正在执行隐藏动画 */
	private static boolean hidingGridAddMoreView = false;

	/**
	 * Only reveals the footer and does not fetch; loadGridMore keeps every scroll callback at the
	 * bottom from restarting the slide-in animation, and it is cleared again when the footer is
	 * hidden.
	 */
	private static void onGridLoadMore() {

		if (!loadGridMore) {
			loadGridMore = true;

			Animation aniBottomUp = AnimationUtils.loadAnimation(activity, R.anim.tn_show_add_more_view);
			aniBottomUp.setAnimationListener(null);
			addGridMoreView.startAnimation(aniBottomUp);

			addGridMoreView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Grid cell clicks; the position indexes directly into the adapter's contact list.
	 */
	private static AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (adapter != null) {
				Contact contact = (Contact) adapter.getItem(position);
				toMemberView(contact);
			}
		}
	};

	/**
	 * Shows a progress dialog that onStop cancels once the profile screen covers this activity;
	 * the contact travels as a serializable extra named "contact".
	 */
	private static void toMemberView(Contact contact) {
		if (activity != null && !activity.isFinishing() && adapter != null) {
			showProgressDialog(activity.getString(R.string.forwarding));
			Intent intent = new Intent();
			intent.setClass(activity, EditViewProfileActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("contact", contact);
			intent.putExtras(bundle);
			activity.startActivity(intent);
		}
	}

	private static boolean isGrid = true;

	/**
	 * Carries the contacts of the old adapter into the new one, so switching between grid and list
	 * keeps what was already loaded; isBusy stays set for the rebuild so no load runs against a
	 * half-built adapter.
	 */
	private static void refreshViewContainer() {
		isBusy = true;
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		if (adapter != null) {
			contacts = adapter.getContacts();
		}
		adapter = null;
		container.removeAllViews();
		if (isGrid) {
			GridView gridView = new GridView(activity);
			gridView.setNumColumns(GridView.AUTO_FIT);
			gridView.setColumnWidth(ControlUtil.convertDimension("75dip"));
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridView.setHorizontalSpacing(ControlUtil.convertDimension("1dip"));
			gridView.setVerticalSpacing(ControlUtil.convertDimension("1dip"));
			gridView.setGravity(Gravity.CENTER);
			gridView.setBackgroundColor(Color.WHITE);
			adapter = new ImageAdapter(gridView);
			gridView.setOnItemClickListener(itemClickListener);
			gridView.setAdapter(adapter);
			gridView.setOnScrollListener(onGridScrollListener);

			// Weight 1 lets the grid take all height left over after the footer below it.
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, //
					LinearLayout.LayoutParams.FILL_PARENT);
			ll.weight = 1;
			gridView.setLayoutParams(ll);

			// The footer may still be attached to an earlier layout, and Android throws if a view
			// that already has a parent is added again.
			ViewUtils.RemoveParent(addGridMoreView);
			LinearLayout l = new LinearLayout(activity);
			l.setOrientation(LinearLayout.VERTICAL);
			l.addView(gridView);
			l.addView(addGridMoreView);

			container.addView(l);
		} else {
			View list = View.inflate(activity, R.layout.tn_recommendlist_list, null);
			ListView listView = (ListView) list.findViewById(R.id.recommendlist_list);
			ViewUtils.RemoveParent(addListMoreView);
			listView.addFooterView(addListMoreView);
			// 渲染分隔线
			listView.setFooterDividersEnabled(true);
			// The instance initializer registers the row listener before the adapter is attached
			// to the list.
			adapter = new RecentContactItemAdapter(listView, true) {
				{
					setRecentContactItemListener(listItemClickListener);
				}
			};
			adapter.setShowDistance(true);
			listView.setAdapter(adapter);
			container.addView(list);
		}
		// Sorting puts online contacts first and then orders by distance, so restored items keep
		// the same order as freshly loaded ones.
		adapter.setContacts(contacts);
		adapter.sort();
		isBusy = false;
	}

	/**
	 * Without a network it re-enables the left top-bar button and offers the wireless settings
	 * screen. Otherwise it starts one background search only when no request is running and paging
	 * has not ended.
	 */
	private static void asyncLoadMoreContact() {
		if (ActivityGlobal.networkAvailable() == null) {
			activity.makeTopBarLeftButtonEnable();
			ActivityGlobal.alert(activity, activity.getString(R.string.network_unavailable), false,
					new ActivityGlobal.AlertCallback() {
						public void do_something() {
							activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						}

						public void onCancel() {

						}
					});
		} else if (!isBusy && !isEnd) {
			// Set on the calling thread before execute, so a second click arriving before
			// onPreExecute is ignored.
			isBusy = true;
			new AsyncTask<String, Void, NetResult<ArrayList<Contact>>>() {
				protected void onPreExecute() {
					// The full-panel spinner appears only for an empty adapter; later pages rely
					// on the footer's own progress view.
					if (adapter.getCount() <= 0) {
						showLoading();
					}
					// Incremented on the UI thread before doInBackground reads it, so the first
					// call asks for page 1.
					page++;
				}

				protected NetResult<ArrayList<Contact>> doInBackground(String... params) {
					Log.v("MemberList", "load more contacts \n");
					return NetAccess.search(null, 100, 100, page, pageCount, getSearchCondition());
				}

				protected void onPostExecute(NetResult<ArrayList<Contact>> result) {
					// If the activity is no longer active or onDestroy has already dropped the
					// adapter, the result is discarded without touching any view.
					if (!ActivityGlobal.isActive(activity) || adapter == null)
						return;
					activity.makeTopBarLeftButtonEnable();
					if (result == null || !result.isSuccess() || result.getResult() == null) {
						// Rolling back the page number makes the next attempt request the same
						// page again.
						page--;
					} else {
						ArrayList<Contact> list = result.getResult();
						// The no-result view is shown only when the very first page is empty, not
						// when a later page runs out.
						if (page == 1 && list.isEmpty()) {
							// no result
							activity.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
						}

						// A full page of 28 keeps paging open, while 27 or fewer marks the end.
						if (list.isEmpty() || list.size() < pageCount) {
							isEnd = true;
						}
						// For the grid adapter, addItems also replaces duplicates and trims the
						// list to a multiple of four before sorting.
						adapter.addItems(list);
						adapter.sort();
						adapter.notifyDataSetChanged();
						onLoadResultInAdapter();
					}
					isBusy = false;

					closeLoading();

					// The list footer is made visible again and the active footer button leaves
					// its loading state, whether the request succeeded or failed.
					addListMoreView.setVisibility(View.VISIBLE);

					if (!isGrid) {
						switchListAddMoreBtnLoading(false);
					} else {
						switchGridAddMoreBtnLoading(false);
					}
				}
			}.execute("");
		}

	}

	private static void onLoadResultInAdapter() {

	}

	/**
	 * Rebuilds the top bar with the app title plus login and register actions, matching the first
	 * part of onResume.
	 */
	public static void onFocus(IndexActivity activity) {
		activity.initialTopBarLeftAndRightView();
		activity.addTopBarCenterText(activity.getString(R.string.app_name));
		activity.addTopBarLeftText(R.string.login);
		activity.addTopBarRightText(R.string.new_user_register);
	}

	private static SearchCondition getSearchCondition() {
		if (searchCondition == null) {
			searchCondition = new SearchCondition(1);
		}
		return searchCondition;
	}

	/**
	 * Releases the adapter's image cache and resets paging, so the next onCreate and onResume
	 * start again from page 1.
	 */
	public static void onDestroy(IndexActivity activity) {
		IndexFirstPanel.activity = null;
		if (adapter != null) {
			adapter.release();
		}
		adapter = null;
		searchCondition = null;
		page = 0;
		isBusy = false;
		isEnd = false;
	}

	/**
	 * Needs activity and adapter to be set. It empties the list and resets paging but does not
	 * load anything; the next asyncLoadMoreContact starts from page 1.
	 */
	public static void clear() {
		activity.findViewById(R.id.no_result).setVisibility(View.GONE);
		isBusy = false;
		isEnd = false;
		page = 0;
		adapter.setContacts(new ArrayList<Contact>());
		adapter.notifyDataSetChanged();
	}

	public static void onTopBarRightButtonClicked() {
		if (activity != null) {
			Intent intent = new Intent();
			intent.putExtra("register", true);
			intent.setClass(activity, LoginOrRegisterActivity.class);
			activity.startActivity(intent);
		}
	}

	public static void onTopBarLeftButtonClicked() {
		if (activity != null) {
			Intent intent = new Intent();
			intent.putExtra("register", false);
			intent.putExtra("login", true);
			intent.setClass(activity, LoginOrRegisterActivity.class);
			activity.startActivity(intent);
		}

	}

	/**
	 * Only result code 4 triggers a redraw of the current rows.
	 */
	public static void updateUI(Intent data, int resultCode) {
		if (4 == resultCode) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * For result code 5, data must carry a "contact" extra, which replaces the equal contact
	 * already in the list.
	 */
	public static void updateCollectionUI(Intent data, int resultCode) {
		if (5 == resultCode) {
			if (adapter != null) {
				Contact contact = (Contact) data.getSerializableExtra("contact");
				adapter.update(contact);
			}
		}
	}

	public static void setSearchCondition(SearchCondition searchCondition) {
		IndexFirstPanel.searchCondition = searchCondition;
	}

	/**
	 * A successful result for request code 3 empties the list and stores the "condition" extra as
	 * the new search condition. Because page is back to 0, the next onResume loads page 1 with
	 * that condition.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				clear();
				SearchCondition condition = (SearchCondition) data.getSerializableExtra("condition");
				setSearchCondition(condition);
				onFocus(activity);
				break;
			default:
				// 如果未进行搜索，那么什么也不做
				break;
			}

		}
	}

	public static void onStart(IndexActivity activity) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		return;
	}

	public static void onStop(IndexActivity activity) {
		cancelProgressDialog();

		activity.makeTopBarLeftButtonEnable();
	}

	private static void cancelProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}

	}

	/**
	 * Each call builds a new dialog and keeps only the latest one in progressDialog, which is the
	 * one cancelProgressDialog later looks at.
	 */
	private static void showProgressDialog(String message) {
		progressDialog = ValravikUtil.getRrogressDialog(activity, message);
		progressDialog.show();
	}

	/**
	 * The same selector drawable backs both top-bar buttons. The first page is fetched only while
	 * page is 0, so returning from another screen does not reload.
	 */
	public static void onResume(IndexActivity activity) {

		activity.initialTopBarLeftAndRightView();
		activity.addTopBarCenterText(activity.getString(R.string.app_name));
		activity.addTopBarLeftText(R.string.login);
		activity.addTopBarRightText(R.string.new_user_register);

		Drawable d = ThemeManager.createSelector(R.drawable.top_green_button, R.drawable.top_button_on,
				R.drawable.top_button_on);
		activity.setTopBarLeftButtonBackground(d);
		activity.setTopBarRightButtonBackground(d);

		if (page == 0) {
			asyncLoadMoreContact();
		}

	}

	/**
	 * Grid adapter that owns its own contact list and loads avatars through ImageCacheUtil. Each
	 * head view is tagged with its avatar URL so the load callback can find the cell that still
	 * shows that image.
	 */
	public static class ImageAdapter extends RecommendItemAdapter {
		public ArrayList<Contact> contacts = new ArrayList<Contact>();
		private LayoutInflater inflater;
		private ImageCacheUtil imageCacheUtil;
		/**
		 * Cells are found by tag because recycled cells may now show another contact; if no view
		 * carries the key anymore, the result is dropped. Both outcomes hide the progress bar next
		 * to the image.
		 */
		private ImageCacheUtil.CallBack imageLoadCallback = new ImageCacheUtil.CallBack() {
			public void success(String key, SoftReference<Drawable> srd) {
				View view = gridView.findViewWithTag(key);
				if (view != null && (view instanceof ImageView)) {
					ImageView iv = (ImageView) view;
					iv.setImageDrawable(srd.get());
					((View) iv.getParent()).findViewById(R.id.progress).setVisibility(View.GONE);
				}
			}

			@Override
			public void failure(String key) {
				View view = gridView.findViewWithTag(key);
				if (view != null && (view instanceof ImageView)) {
					ImageView iv = (ImageView) view;
					((View) iv.getParent()).findViewById(R.id.progress).setVisibility(View.GONE);
				}

			}
		};

		private BitmapDrawable man_head;
		private BitmapDrawable woman_head;
		private GridView gridView;

		public ImageAdapter(GridView gridView) {
			Context c = gridView.getContext();
			this.gridView = gridView;
			inflater = LayoutInflater.from(c);
			woman_head = (BitmapDrawable) c.getResources().getDrawable(R.drawable.woman_head);
			man_head = (BitmapDrawable) c.getResources().getDrawable(R.drawable.man_head);

			imageCacheUtil = new ImageCacheUtil(3, imageLoadCallback);
		}

		public int getCount() {
			return contacts.size();
		}

		public Object getItem(int position) {
			return contacts.get(position);
		}

		public long getItemId(int position) {
			return contacts.get(position).getUsrId();
		}

		/**
		 * Uses the holder pattern: inflated cells keep their child views in a MemberItemHolder
		 * tag, so recycled cells skip the findViewById calls.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// 普通信息
			MemberItemHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.memberlist_grid_entry, null);
				holder = new MemberItemHolder();
				holder.netNameText = (TextView) convertView.findViewById(R.id.memberListEntryNetName);
				holder.status = (ImageView) convertView.findViewById(R.id.memberListStatus);
				holder.head = (TnImageView) convertView.findViewById(R.id.memberListHead);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
				holder.messageIcon = (TextView) convertView.findViewById(R.id.memberHasMessage);
				holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.memberListCollection);
				holder.memberDistance = (TextView) convertView.findViewById(R.id.memberDistance);
				convertView.setTag(holder);
			} else {
				holder = (MemberItemHolder) convertView.getTag();
			}

			Contact contact = (Contact) getItem(position);

			Drawable drawable;

			String netname = contact.getNetname();

			holder.netNameText.setText(netname);

			// The distance text appears only once a current location is known; without one it is
			// cleared so recycled cells do not keep an old value.
			if (RecordLocationUtil.getCurrentLocation() != null) {
				holder.memberDistance.setText(contact.getKm());
			} else {
				holder.memberDistance.setText("");
			}

			/** 会员在线图标 */
			if (contact.isOnline()) {
				holder.status.setVisibility(View.VISIBLE);
			} else {
				holder.status.setVisibility(View.GONE);
			}

			/** 收藏按钮开始 */
			if (contact.getFavorite()) {
				holder.favoriteIcon.setVisibility(View.VISIBLE);
			} else {
				holder.favoriteIcon.setVisibility(View.GONE);
			}

			/** 设置是否有未读消息 */
			if (contact.hasMsg() && contact.getTotalOfMsg() != null) {
				holder.messageIcon.setVisibility(View.VISIBLE);
				holder.messageIcon.setText(String.valueOf(contact.getTotalOfMsg()));
			} else {
				holder.messageIcon.setVisibility(View.GONE);
			}

			Drawable defDraw;
			if (contact.isFemale())
				defDraw = woman_head;
			else
				defDraw = man_head;

			String url = getAvatarUrl(contact);

			// getDrawable hands back the gender default when the image is not cached yet, so an
			// identity check decides whether the spinner shows until the callback swaps in the
			// real image.
			drawable = imageCacheUtil.getDrawable(url, defDraw);
			if (defDraw == drawable)
				holder.progress.setVisibility(View.VISIBLE);
			else
				holder.progress.setVisibility(View.GONE);

			holder.head.setImageDrawable(drawable);
			// The tag must match the URL given to getDrawable, because the callback looks the view
			// up by that key.
			holder.head.setTag(url);

			return convertView;
		}

		/**
		 * Prefers the contact's custom URL when it is an http or https URL, then the profile head
		 * URL, and otherwise a gender-specific default image.
		 */
		private String getAvatarUrl(Contact contact) {
			String url = contact.getCustomurl();
			if (!URLUtil.isNetworkUrl(url)) {
				Profile profile = contact.getProfile();
				if (profile != null) {
					url = profile.getHeadurl();
				} else {
					if (contact.isFemale()) {
						url = "http://img.example/static/public/images/market_default/head_1_1.gif";
					} else {
						url = "http://img.example/static/public/images/market_default/head_1_2.gif";
					}
				}
			}
			return url;
		}

		public void release() {
			imageCacheUtil.release();
		}

		/**
		 * Keeps the given list itself, so refreshViewContainer moves the old adapter's list object
		 * straight into the new adapter.
		 */
		public void setContacts(ArrayList<Contact> contacts) {
			this.contacts = contacts;
		}

		/**
		 * Contacts without a user id are skipped.
		 */
		public HashSet<Integer> getContactUserIds() {
			HashSet<Integer> ids = new HashSet<Integer>();
			for (Contact contact : contacts) {
				Integer id = contact.getUsrId();
				if (id != null) {
					ids.add(id);
				}
			}
			return ids;
		}

		public ArrayList<Contact> getContacts() {
			return contacts;
		}

		/**
		 * Contacts found by equals are removed and appended again with the new data. If more than
		 * four remain, the last size % 4 are dropped to fill whole rows: 30 items give a remainder
		 * of 2, leaving 28.
		 */
		public void addItems(ArrayList<Contact> adds) {
			int index;
			for (Contact add : adds) {
				index = contacts.indexOf(add);
				if (index != -1) {
					contacts.remove(index);
				}
				contacts.add(add);
			}

			if (getCount() > 4) {
				Integer mod = contacts.size() % 4;
				if (mod > 0) {
					ArrayList<Contact> removed = new ArrayList<Contact>();
					int size = contacts.size();
					for (int i = 0; i < mod; i++) {
						removed.add(contacts.get(size - (i + 1)));
					}
					for (Contact contact : removed) {
						contacts.remove(contact);
					}
				}
			}
		}

		/**
		 * Replaces the equal contact in place and redraws; returns true whether or not a match was
		 * found.
		 */
		public boolean update(Contact contact) {
			int index = contacts.indexOf(contact);
			if (-1 != index) {
				contacts.set(index, contact);
				notifyDataSetChanged();
			}
			return true;
		}

		/**
		 * Sets preType to 1 for ids in onlineIds and to 2 for all others, and returns true if any
		 * contact changed.
		 */
		public boolean markOnline(HashSet<Integer> onlineIds) {
			boolean ret = false;
			for (Contact contact : contacts) {
				if (onlineIds.contains(contact.getUsrId())) {
					if (1 != contact.getPreType()) {
						contact.setPreType(1);
						ret = true;
					}
				} else {
					if (2 != contact.getPreType()) {
						contact.setPreType(2);
						ret = true;
					}
				}
			}

			return ret;
		}

		/**
		 * Online contacts come before offline ones, and within each group distances sort
		 * ascending: an online contact at 5 comes before an online one at 2 if... no, an online
		 * contact at 2 comes before an online one at 5, and both come before an offline contact at
		 * 1.
		 */
		public void sort() {
			Collections.sort(contacts, new Comparator<Contact>() {
				public int compare(Contact o1, Contact o2) {
					return o1.isOnline() == o2.isOnline() ? compareDistance(o1, o2) : //
							o1.isOnline() ? -1 : 1;
				}

				private int compareDistance(Contact o1, Contact o2) {
					return o1.getDistance().equals(o2.getDistance()) ? 0 : //
							o1.getDistance() > o2.getDistance() ? 1 : -1;
				}
			});
		}
	}

	/**
	 * Callback run after the grid footer is gone, or at once when there is nothing to hide.
	 */
	private interface OnHideListener {
		public void onHide();
	}

	/**
	 * hidingGridAddMoreView keeps a second slide-out from starting during the first. When the
	 * animation ends, loadGridMore is cleared so scrolling to the bottom can reveal the footer
	 * again.
	 */
	private static void hideAddMoreView(final OnHideListener listener) {

		if (!hidingGridAddMoreView && addGridMoreView.getVisibility() == View.VISIBLE) {
			hidingGridAddMoreView = true;

			Animation aniBottomDown = AnimationUtils.loadAnimation(activity, R.anim.tn_hide_add_more_view);
			aniBottomDown.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					loadGridMore = false;
					hidingGridAddMoreView = false;
					addGridMoreView.setVisibility(View.GONE);

					if (listener != null)
						listener.onHide();
				}

				public void onAnimationRepeat(Animation animation) {

				}
			});
			addGridMoreView.startAnimation(aniBottomDown);

		} else {
			if (listener != null)
				listener.onHide();
		}

	}

	/**
	 * The loading overlays are only touched while an activity is attached.
	 */
	private static void showLoading() {
		if (activity != null)
			activity.findViewById(R.id.loading_container1).setVisibility(View.VISIBLE);
	}

	private static void closeLoading() {
		if (activity != null)
			activity.findViewById(R.id.loading_container1).setVisibility(View.GONE);
	}

	/**
	 * Expects the button's first child to be the progress view and its second child to be the
	 * label.
	 */
	private static void switchListAddMoreBtnLoading(boolean isStart) {
		final View v = addListMoreView.findViewById(R.id.add_more_btn);
		final TextView tv = (TextView) ((ViewGroup) v).getChildAt(1);
		final View progress = ((ViewGroup) v).getChildAt(0);

		if (isStart) {
			// The request starts before the button shows its loading state. If no request is
			// running afterwards, the button stays idle.
			asyncLoadMoreContact();
			if (!isBusy)
				return;

			progress.setVisibility(View.VISIBLE);
			tv.setText("加载中...");
			addListMoreView.setClickable(false);
			addListMoreView.setOnClickListener(null);

		} else {

			// The end branch re-shows the footer and restores the label, clickability and
			// listener.
			addListMoreView.setVisibility(View.VISIBLE);

			progress.setVisibility(View.GONE);
			tv.setText("加载更多");

			addListMoreView.setClickable(true);
			addListMoreView.setOnClickListener(onAddMoreBtnClickListener);
		}

	}

	/**
	 * When loading ends, the grid footer slides away first and its label, progress view and
	 * listener are reset only in the hide callback, so the reset is not visible while it moves.
	 */
	private static void switchGridAddMoreBtnLoading(boolean isStart) {
		final View v = addGridMoreView.findViewById(R.id.add_more_btn);
		final TextView tv = (TextView) ((ViewGroup) v).getChildAt(1);
		final View progress = ((ViewGroup) v).getChildAt(0);

		if (isStart) {
			asyncLoadMoreContact();
			if (!isBusy)
				return;

			progress.setVisibility(View.VISIBLE);
			tv.setText("加载中...");
			addGridMoreView.setClickable(false);
			addGridMoreView.setOnClickListener(null);

		} else {

			loadGridMore = false;
			hideAddMoreView(new OnHideListener() {
				public void onHide() {
					progress.setVisibility(View.GONE);
					tv.setText("加载更多");

					addGridMoreView.setClickable(true);
					addGridMoreView.setOnClickListener(onAddMoreBtnClickListener);
				}
			});
		}

	}

}
