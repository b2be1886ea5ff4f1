/*
 * Shows the signed-in user's unhandled winks in a grid and sends accept, refuse or delete requests
 * for them. Both load and deal run one background request and end in done, which clears the shared
 * isBusy flag, hides the loading overlay, reports failures and redraws the grid. The grid's
 * checked position is the selection that the accept and refuse buttons act on, and the adapter
 * highlights it. A subclass changes only the layout, through getLayoutId.
 */
package com.valravik.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;
import com.valravik.ui.TopBarView;
import com.valravik.utils.ImageCacheUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * 收到的新招呼：点选一个会员后接受或拒绝，长按删除；男用户的页面只是布局不同。
 */
public class WinkViewForFemaleActivity extends TnActivity {
	/**
	 * ACCEPT and REFUSE choose the boolean passed to dealWink, DELETE chooses deleteWink, and
	 * DELETE is also the context-menu item id.
	 */
	private static final int ACCEPT = 1, REFUSE = 2, DELETE = 3;
	/**
	 * Final, so the adapter always reads the same list; load and deal change its contents, never
	 * the reference.
	 */
	private final ArrayList<Contact> winks = new ArrayList<Contact>();
	private GridView grid;
	/**
	 * True while any request runs. It is read and written only in click handlers and
	 * onPostExecute, all on the main thread, so it keeps load and deal from overlapping.
	 */
	private boolean isBusy = false;

	/**
	 * Runs when an avatar finishes loading. It updates only the view tagged with that url, so a
	 * recycled cell now showing another contact keeps its own picture; the instanceof test also
	 * skips a null result when no such view is on screen.
	 */
	private ImageCacheUtil.CallBack headCallback = new ImageCacheUtil.CallBack() {
		@Override
		public void success(String url, SoftReference<Drawable> srd) {
			View head = grid.findViewWithTag(url);
			if (head instanceof ImageView) {
				((ImageView) head).setImageDrawable(srd.get());
			}
		}
	};
	/**
	 * Released in onDestroy, before the activity goes away.
	 */
	private ImageCacheUtil<Object> imageCacheUtil = new ImageCacheUtil<Object>(3, headCallback);

	private BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return winks.size();
		}

		public Object getItem(int position) {
			return winks.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.memberlist_grid_entry, parent, false);
			}
			Contact contact = winks.get(position);
			((TextView) convertView.findViewById(R.id.memberListEntryNetName)).setText(contact.getNetname());
			((TextView) convertView.findViewById(R.id.memberDistance)).setText(contact.getKm());
			convertView.findViewById(R.id.memberListStatus).setVisibility(contact.isOnline() ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.memberListCollection).setVisibility(
					contact.getFavorite() ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.memberHasMessage).setVisibility(View.GONE);
			convertView.findViewById(R.id.progress).setVisibility(View.GONE);
			ImageView head = (ImageView) convertView.findViewById(R.id.memberListHead);
			// The tag ties this view to the url the callback looks for. The sex-based default head
			// shows until the picture arrives.
			head.setTag(contact.getCustomurl());
			head.setImageDrawable(imageCacheUtil.getDrawable(contact.getCustomurl(), getResources().getDrawable(
					contact.isFemale() ? R.drawable.woman_head : R.drawable.man_head)));
			// The checked cell turns pink, and every other cell is set transparent on purpose,
			// because recycled cells may still hold the pink background.
			convertView.setBackgroundColor(position == grid.getCheckedItemPosition() ? 0xFFFFC1D6 : Color.TRANSPARENT);
			return convertView;
		}
	};

	private View.OnClickListener dealClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With nothing checked the position is -1, so an empty selection only shows the hint;
			// the upper bound guards a position the list no longer has.
			int position = grid.getCheckedItemPosition();
			if (position < 0 || position >= winks.size()) {
				Toast.makeText(WinkViewForFemaleActivity.this, R.string.wink_tips, Toast.LENGTH_SHORT).show();
			} else {
				// Only the accept button maps to ACCEPT; any other view using this listener counts
				// as refuse.
				deal(winks.get(position), v.getId() == R.id.winkViewAcceptButton ? ACCEPT : REFUSE);
			}
		}
	};

	protected int getLayoutId() {
		return R.layout.wink_view_for_female;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutId());
		TopBarView.addTopBarLogic(this, new TopBarView.TopBarButtonListener() {
			public void onTopBarLeftButtonClicked() {
				finish();
			}

			public void onTopBarRightButtonClicked() {
				load();
			}
		}, new int[] { View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE });
		TopBarView.setCenterText(this, getString(R.string.new_wink));
		TopBarView.setRightText(this, getString(R.string.refresh));
		grid = (GridView) findViewById(R.id.memberListGrid);
		grid.setAdapter(adapter);
		// A click only redraws, so the pink highlight follows the grid's checked position.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.notifyDataSetChanged();
			}
		});
		registerForContextMenu(grid);
		findViewById(R.id.winkViewAcceptButton).setOnClickListener(dealClickListener);
		findViewById(R.id.winkViewRefuseButton).setOnClickListener(dealClickListener);
		load();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.app_name);
		menu.add(0, DELETE, 0, R.string.delete_this_wink);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The long-pressed position comes from the context-menu info set up by
		// registerForContextMenu. The contact is captured now, so the confirm dialog deletes that
		// contact even if the list changes while the dialog is open.
		final Contact contact = winks.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		ActivityGlobal.alert(this, getString(R.string.sure_to_delete_this_wink), true, new ActivityGlobal.AlertCallback() {
			public void do_something() {
				deal(contact, DELETE);
			}

			public void onCancel() {
			}
		});
		return true;
	}

	@Override
	protected void onDestroy() {
		imageCacheUtil.release();
		super.onDestroy();
	}

	/**
	 * 读取还没有处理的招呼
	 */
	private void load() {
		// A refresh tapped while a request is running is ignored silently, whereas deal shows a
		// toast.
		if (isBusy) {
			return;
		}
		isBusy = true;
		findViewById(R.id.loading_container).setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, NetResult<ArrayList<Contact>>>() {
			@Override
			protected NetResult<ArrayList<Contact>> doInBackground(Void... params) {
				return NetAccess.getWinkList(AppFactory.getSession(), Config.ITEM_PHOTO_WIDTH,
						Config.ITEM_PHOTO_HEIGHT, 1, 100, 1);
			}

			@Override
			protected void onPostExecute(NetResult<ArrayList<Contact>> result) {
				// Only a full success replaces the list and clears the selection, since old
				// positions no longer match the new list. On failure the old list stays and done
				// reports the error.
				if (result != null && result.isSuccess() && result.getResult() != null) {
					winks.clear();
					winks.addAll(result.getResult());
					grid.clearChoices();
				}
				done(result);
			}
		}.execute();
	}

	/**
	 * 接受、拒绝或删除一个招呼，成功后从列表中去掉
	 */
	private void deal(final Contact contact, final int action) {
		if (isBusy) {
			Toast.makeText(this, R.string.last_request_not_finish, Toast.LENGTH_SHORT).show();
			return;
		}
		isBusy = true;
		findViewById(R.id.loading_container).setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, NetResult<Boolean>>() {
			@Override
			protected NetResult<Boolean> doInBackground(Void... params) {
				Account session = AppFactory.getSession();
				// Runs on the background thread, using the contact and action captured as finals
				// from the caller.
				return action == DELETE ? NetAccess.deleteWink(session, contact.getUsrId()) : NetAccess.dealWink(
						session, contact.getUsrId(), action == ACCEPT);
			}

			@Override
			protected void onPostExecute(NetResult<Boolean> result) {
				// Removal needs the server to return TRUE, not just success. A success carrying
				// false keeps the wink, and done shows no toast because the result still counts as
				// a success.
				if (result != null && result.isSuccess() && Boolean.TRUE.equals(result.getResult())) {
					winks.remove(contact);
					grid.clearChoices();
				}
				done(result);
			}
		}.execute();
	}

	/**
	 * Shared ending of load and deal on the main thread. It clears isBusy first so the next
	 * request can start, then shows the error text for a null or failed result, toggles the
	 * empty-state text, and redraws the grid.
	 */
	private void done(NetResult<?> result) {
		isBusy = false;
		findViewById(R.id.loading_container).setVisibility(View.GONE);
		if (result == null || !result.isSuccess()) {
			Toast.makeText(this, result == null ? getString(R.string.operation_error) : NetResult.getErrString(this,
					result.getCode()), Toast.LENGTH_SHORT).show();
		}
		// Checked after every request, so a first load that fails leaves the list empty and shows
		// the empty-state text.
		findViewById(R.id.winkViewNoneText).setVisibility(winks.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}
}
