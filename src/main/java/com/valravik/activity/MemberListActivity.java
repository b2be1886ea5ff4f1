/*
 * Shows a paged grid of contacts for one of three lists, chosen by the intent's "type" extra:
 * visitors, collection or block list. Pages are fetched in background tasks, and the user can open
 * a profile or delete an entry through a context menu. The first page is loaded from onResume and
 * later pages from the scroll listener by way of the handler; both paths go through
 * asyncLoadMoreContact, which is guarded by isBusy and isEnd. The page counter, both flags and the
 * adapter's contact list form shared state that the top bar refresh button resets together. A
 * broadcast receiver is registered in onCreate and unregistered in onDestroy, and it redraws the
 * grid when a delete-item action arrives.
 */
package com.valravik.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalranix.core.utils.BitmapCacheUtil;
import com.valravik.R;
import com.valravik.adapter.MemberItemHolder;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.service.ValravikAction;
import com.valravik.system.Config;
import com.valravik.system.GlobalData;
import com.valravik.ui.ActivityGlobal;
import com.valravik.ui.TnImageView;
import com.valravik.ui.TopBarView;
import com.valravik.utils.ImageCacheUtil;
import com.valravik.utils.ValravikUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import junit.framework.Assert;

public class MemberListActivity extends TnActivity {
	/**
	 * Number of the last page requested, counting from 1; 0 means nothing has loaded yet, which is
	 * what makes onResume start the first load. It is raised before each fetch and lowered again
	 * if that fetch fails.
	 */
	private Integer page = 0;
	/**
	 * True while a page fetch is running, so repeated scroll events cannot start overlapping
	 * fetches.
	 */
	private boolean isBusy = false;
	/**
	 * Set once a page comes back shorter than pageCount; after that no fetch starts until the
	 * refresh button clears it.
	 */
	private boolean isEnd = false;
	/**
	 * Page size, sent with each request and compared with the size of each returned page to detect
	 * the last page.
	 */
	private int pageCount = 20;
	private ImageAdapter imageAdapter;
	private Handler handler;
	/**
	 * Cache whose entries are recycled by tag when a grid cell is rebound and released as a whole
	 * in onDestroy.
	 */
	private BitmapCacheUtil bitmapCacheUtil = new BitmapCacheUtil(60, 1024 * 512);
	private ProgressDialog progressDialog;
	/**
	 * Tracks whether the receiver is registered, so that registering and unregistering each take
	 * effect at most once.
	 */
	private boolean updateUiReceiverRegister = false;
	/**
	 * Serves both as the context menu item id and as the broadcast "action" value that triggers a
	 * grid redraw.
	 */
	private final static int DELETE_ITEM_ACTION = 4;

	/**
	 * Values of the "type" extra; each one selects the list endpoint, the delete call and the
	 * title text.
	 */
	public final static int FROM_NEW_VISIT = 1;//新访问
	public final static int FROM_COLLECTION_LIST = 2;//收藏列表
	public final static int FROM_BLACK_LIST = 3;//黑名单列表
	private int type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.member_list);

		TopBarView.addTopBarLogic(MemberListActivity.this, topBarListener, new int[] { 0, 0, 8, 0 });
		TopBarView.setRightText(this, getString(R.string.refresh));

		registerOrCancelUpdateUiReceiver(true);

		// Scroll and refresh load requests are posted here, so asyncLoadMoreContact runs later
		// from the main thread's message queue rather than inside the scroll callback.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				asyncLoadMoreContact();
			}
		};
		GridView grid = (GridView) findViewById(R.id.memberListGrid);
		TextView noResult = (TextView) findViewById(R.id.no_result);
		imageAdapter = new ImageAdapter(grid);
		grid.setOnItemClickListener(itemClickListener);
		grid.setOnCreateContextMenuListener(createContextMenuListener);
		grid.setOnScrollListener(scrollListener);
		grid.setAdapter(imageAdapter);
		// When the caller does not supply the extra, it defaults to 0, and the assertion below
		// checks against that.
		type = this.getIntent().getIntExtra("type", 0);
		Assert.assertNotSame("error windows switch, the type can not be zero.", type, 0);
		StringBuilder buffer = new StringBuilder();
		switch (type) {
			case FROM_NEW_VISIT:
				noResult.setText(R.string.no_visit_result);
				buffer.append(getString(R.string.visitor));
				break;
			case FROM_COLLECTION_LIST:
				noResult.setText(R.string.no_collection_result);
				buffer.append(getString(R.string.collection));
				break;
			case FROM_BLACK_LIST:
				buffer.append(getString(R.string.block));
				break;
		}
		TopBarView.setCenterText(this, buffer.toString());
		// The refresh button stays disabled until the first fetch finishes and onPostExecute
		// enables it again.
		TopBarView.makeTopBarRightButtonDisable(this);
	}

	/**
	 * Registers the UI-update receiver when isReg is true and unregisters it otherwise, with the
	 * flag making repeated calls do nothing. Every exception is swallowed, and an
	 * IllegalArgumentException on unregister still clears the flag.
	 */
	private void registerOrCancelUpdateUiReceiver(boolean isReg) {
		try {
			if (isReg) {
				if (!updateUiReceiverRegister) {
					registerReceiver(updateUiReceiver, ValravikAction.UPDATE_UI_FILTER);
					updateUiReceiverRegister = true;
				}
			} else {
				if (updateUiReceiverRegister) {
					try {
						unregisterReceiver(updateUiReceiver);
					} catch (IllegalArgumentException e) {
					}
					updateUiReceiverRegister = false;
				}
			}
		} catch (Exception e) {
		}
	}

	private BroadcastReceiver updateUiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 marks an intent with no action extra. Only DELETE_ITEM_ACTION redraws the grid,
			// and only while the activity is not finishing.
			int action = intent.getIntExtra("action", -1);
			if (-1 != action) {
				switch (action) {
					case DELETE_ITEM_ACTION: {
						if (imageAdapter != null && !isFinishing()) {
							imageAdapter.notifyDataSetChanged();
						}
						break;
					}
				}
			}
		}

	};

	protected void onResume() {
		super.onResume();
		// Only a resume with no page loaded starts a fetch: the first resume, or one after a
		// failed first fetch set page back to 0. Later resumes keep the pages already shown.
		if (page == 0) asyncLoadMoreContact();
	}

	private void asyncLoadMoreContact() {
		if (!isBusy && !isEnd) {
			isBusy = true;
			new AsyncTask<Integer, Void, NetResult<ArrayList<Contact>>>() {

				protected void onPreExecute() {
					showLoading();
					// The counter is raised on the UI thread before doInBackground reads it, so
					// the requests ask for page 1, then 2, and so on.
					page++;
				};

				@SuppressWarnings("unchecked")
				@Override
				protected NetResult<ArrayList<Contact>> doInBackground(Integer... params) {
					Log.v("MemberList", "load more Wink list \n");
					NetResult<ArrayList<Contact>> results = null;
					Account session = AppFactory.getSession();
					// Each list type calls its own endpoint with the same photo size and paging.
					// Any other type leaves results null, which onPostExecute handles as a
					// failure.
					switch (type) {
						case FROM_NEW_VISIT:
							results = NetAccess.getVisitList(session, Config.BIG_PHOTO_WIDTH, Config.BIG_PHOTO_HEIGHT, page, pageCount);
							break;
						case FROM_COLLECTION_LIST:
							results = NetAccess.getCollectionList(session, Config.BIG_PHOTO_WIDTH, Config.BIG_PHOTO_HEIGHT, page, pageCount);
							break;
						case FROM_BLACK_LIST:
							NetResult<Object> temp = NetAccess.getBlackList(session, true, Config.BIG_PHOTO_WIDTH, Config.BIG_PHOTO_HEIGHT, page, pageCount);
							// The block-list call returns an untyped result, so its payload is
							// cast and wrapped again in the list type the other branches use. A
							// null response stays null.
							results = temp == null ? null : new NetResult<ArrayList<Contact>>((ArrayList<Contact>) temp.getResult());
							break;
					}
					return results;
				}

				protected void onPostExecute(NetResult<ArrayList<Contact>> netResult) {
					// The refresh button is enabled again whether the fetch succeeded or not.
					TopBarView.makeTopBarRightButtonEnable(MemberListActivity.this);
					if (netResult != null && netResult.isSuccess() && netResult.getResult() != null) {
						ArrayList<Contact> response = netResult.getResult();
						// Only the first page decides whether to show the empty-list message; an
						// empty later page only ends paging.
						if (page == 1) {
							if (response.isEmpty()) findViewById(R.id.no_result).setVisibility(View.VISIBLE);
						}
						// Example: with pageCount 20, a page of 13 contacts sets isEnd, so further
						// scrolling fetches nothing. A full page of 20 leaves paging open, and if
						// the next page is empty, paging ends there.
						if (response.isEmpty() || response.size() < pageCount) isEnd = true;
						imageAdapter.addItems(response);
						imageAdapter.notifyDataSetChanged();
					} else {
						// On failure the counter is rolled back, so the next trigger requests the
						// same page again.
						page--;
					}
					isBusy = false;
					closeLoading();
					// For the visitor list, the global visitor count is cleared after every fetch,
					// successful or not.
					if(type == FROM_NEW_VISIT){
						GlobalData.totalOfVisit = 0;
					}
				}
			}.execute(1);
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The dialog stays up until onStop cancels it when the profile screen covers this one.
			progressDialog = ValravikUtil.getRrogressDialog(MemberListActivity.this, MemberListActivity.this.getString(R.string.forwarding));
			progressDialog.show();
			Intent intent = new Intent();
			intent.setClass(MemberListActivity.this, EditViewProfileActivity.class);
			Contact contact = (Contact) imageAdapter.getItem(position);
			Bundle bundle = new Bundle();
			// The tapped contact is passed as a Serializable under the key "contact".
			bundle.putSerializable("contact", contact);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	private View.OnCreateContextMenuListener createContextMenuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
			contextmenu.setHeaderIcon(R.drawable.logo);
			contextmenu.setHeaderTitle(R.string.app_name);
			contextmenu.add(0, DELETE_ITEM_ACTION, 0, MemberListActivity.this.getString(R.string.delete_this_user));
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Fires whenever the last item is visible, including repeated callbacks while the grid
			// rests at the bottom; the flags in asyncLoadMoreContact absorb the duplicates.
			// Example: 8 visible items starting at 12, out of 20 in total, gives 12+8 == 20, so a
			// load is requested.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				System.gc();
				handler.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * Asks for confirmation, then deletes the long-pressed contact on the server with the call
	 * that matches the list type. On success it removes the contact from the grid, and it shows a
	 * toast either way. The adapter position is captured when the item is selected; the method
	 * returns false in every case.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final Contact contact = (Contact) imageAdapter.getItem(info.position);
		ActivityGlobal.alert(this, getString(R.string.sure_to_delete_this_user), true, new ActivityGlobal.AlertCallback() {

			@Override
			public void do_something() {
				showLoading();
				new AsyncTask<Integer, Void, NetResult<Boolean>>() {

					@Override
					protected NetResult<Boolean> doInBackground(Integer... params) {
						NetResult<Boolean> result = null;
						switch (type) {
							case FROM_NEW_VISIT:
								result = NetAccess.deleteVisit(AppFactory.getSession(), contact.getUsrId());
								break;
							case FROM_COLLECTION_LIST:
								result = NetAccess.setCollection(AppFactory.getSession(), contact.getUsrId(), 2);
								break;
							case FROM_BLACK_LIST:
								result = NetAccess.setBlack(AppFactory.getSession(), contact.getUsrId(), 2);
								break;
						}
						return result;
					}

					protected void onPostExecute(NetResult<Boolean> result) {

						closeLoading();
						if (result != null && result.isSuccess() && result.getResult()) {
							// Removal uses the captured position. adapter.remove ignores positions
							// past the end and notifies the grid itself.
							imageAdapter.remove(info.position);
							Toast.makeText(MemberListActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MemberListActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
						}
						switch (type) {
							case FROM_NEW_VISIT:
								break;
							case FROM_COLLECTION_LIST:
								break;
							case FROM_BLACK_LIST:
								// For the block list, the user id is also removed from the locally
								// kept block list.
								ValravikUtil.removeUidToBlackList(contact.getUsrId());
								break;
						}
					};
				}.execute(1);
			}

			@Override
			public void onCancel() {
			}
		});
		return false;
	}

	/**
	 * Backs the grid with a growing list of contacts. Each cell shows the name, the distance and
	 * online, favourite and message markers, plus a head image loaded through ImageCacheUtil; a
	 * default for the contact's gender is shown while the image loads.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private GridView gridView;
		private ArrayList<Contact> contacts = new ArrayList<Contact>();
		private BitmapDrawable woman_head;
		private BitmapDrawable man_head;
		private ImageCacheUtil<Object> imageCacheUtil;

		public ImageAdapter(GridView gridView) {
			Context context = gridView.getContext();
			this.gridView = gridView;
			inflater = LayoutInflater.from(context);
			woman_head = (BitmapDrawable) context.getResources().getDrawable(R.drawable.woman_head);
			man_head = (BitmapDrawable) context.getResources().getDrawable(R.drawable.man_head);
			imageCacheUtil = new ImageCacheUtil(3, callback);
		}

		/**
		 * When the image for a url arrives, scans the grid's attached cells and sets it on any
		 * shown head view still tagged with that url, hiding that cell's spinner. A cell rebound
		 * to another contact carries a different tag and is skipped.
		 */
		private ImageCacheUtil.CallBack callback = new ImageCacheUtil.CallBack() {

			@Override
			public void success(String url, SoftReference srd) {
				int count = gridView.getChildCount();
				for (int i = 0; i < count; i++) {
					View view = gridView.getChildAt(i);
					if (view != null) {
						View iv = view.findViewById(R.id.memberListHead);
						View progress = view.findViewById(R.id.progress);
						if (iv != null && iv instanceof ImageView && url.equals(iv.getTag()) && iv.isShown()) {
							((ImageView) iv).setImageDrawable((Drawable) srd.get());
							progress.setVisibility(View.GONE);
						}
					}
				}
			}
		};

		public int getCount() {
			return contacts.size();
		}

		public Object getItem(int position) {
			return contacts.get(position);
		}

		public long getItemId(int position) {
			// The item id is the contact's user id.
			return contacts.get(position).getUsrId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MemberItemHolder holder;
			// A new cell stores its child views in a holder kept as its tag, so a reused cell
			// skips the findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.memberlist_grid_entry, null);
				holder = new MemberItemHolder();// 缓存UI控件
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
			Contact contact = (Contact) this.getItem(position);
			String netname = contact.getNetname();
			holder.netNameText.setText(netname);
			holder.memberDistance.setText(contact.getKm());
			if (contact.isOnline()) {
				holder.status.setVisibility(View.VISIBLE);
			} else {
				holder.status.setVisibility(View.GONE);
			}
			// 收藏
			if (contact.getFavorite()) {
				holder.favoriteIcon.setVisibility(View.VISIBLE);
			} else {
				holder.favoriteIcon.setVisibility(View.GONE);
			}
			// 消息
			if (contact.hasMsg() && contact.getTotalOfMsg() != null) {
				holder.messageIcon.setVisibility(View.VISIBLE);
				holder.messageIcon.setText(String.valueOf(contact.getTotalOfMsg()));
			} else {
				holder.messageIcon.setVisibility(View.GONE);
			}

			Drawable defaultDraw;
			if (contact.isFemale()) {
				defaultDraw = woman_head;
			} else {
				defaultDraw = man_head;
			}
			// Before the cell is rebound, the url it was waiting for (its previous tag) is passed
			// to bitmapCacheUtil.recycle.
			if (holder.head.getTag() != null) bitmapCacheUtil.recycle(holder.head.getTag().toString());
			String url = contact.getCustomurl();
			Drawable drawable = imageCacheUtil.getDrawable(url, defaultDraw);
			// Getting the default back means the image is not ready yet. The cell then shows a
			// spinner and is tagged with the url so the success callback can find it. A real image
			// clears the tag, so no later callback overwrites the cell.
			if (defaultDraw == drawable) {
				holder.progress.setVisibility(View.VISIBLE);
				holder.head.setTag(url);
			} else {
				holder.progress.setVisibility(View.GONE);
				holder.head.setTag(null);
			}
			holder.head.setImageDrawable(drawable);
			return convertView;
		}

		/**
		 * Appends only; the caller must call notifyDataSetChanged afterwards.
		 */
		public void addItems(ArrayList<Contact> adds) {
			contacts.addAll(adds);
		}

		/**
		 * Returns true only when the position is inside the list, and in that case it also redraws
		 * the grid.
		 */
		public boolean remove(int position) {
			boolean result = false;
			if (contacts.size() > position) {
				contacts.remove(position);
				this.notifyDataSetChanged();
				result = true;
			}
			return result;
		}

		/**
		 * Swaps in a new list reference; the refresh button uses this to empty the grid.
		 */
		public void setContacts(ArrayList<Contact> contacts) {
			this.contacts = contacts;
		}
	}

	/**
	 * Top Bar Listener
	 */
	private TopBarView.TopBarButtonListener topBarListener = new TopBarView.TopBarButtonListener() {
		// Resets paging, empties the grid and posts a load. Clearing isBusy here lets the new load
		// start even if an earlier fetch is still running.
		@Override
		public void onTopBarRightButtonClicked() {
			TopBarView.makeTopBarRightButtonDisable(MemberListActivity.this);
			page = 0;
			isBusy = false;
			isEnd = false;
			imageAdapter.setContacts(new ArrayList<Contact>());
			imageAdapter.notifyDataSetChanged();
			handler.sendEmptyMessage(0);
		}

		@Override
		public void onTopBarLeftButtonClicked() {

			finish();
		}
	};

	/**
	 * Re-enables refresh and closes the forwarding dialog opened by a tap on an item.
	 */
	protected void onStop() {
		TopBarView.makeTopBarRightButtonEnable(this);
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
		super.onStop();
	}

	/**
	 * Unregisters the receiver, releases cached bitmaps and empties the adapter's list before the
	 * base class tears down.
	 */
	protected void onDestroy() {
		registerOrCancelUpdateUiReceiver(false);
		bitmapCacheUtil.recycleMemory();
		imageAdapter.contacts.clear();
		super.onDestroy();
	};

	private void showLoading() {
		findViewById(R.id.loading_container).setVisibility(View.VISIBLE);
	}

	private void closeLoading() {
		findViewById(R.id.loading_container).setVisibility(View.GONE);
	}
}
