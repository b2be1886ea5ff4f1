/*
 * Shows a two-tab mood feed inside MenuActivity: a public "any" feed and the current user's own
 * moods, each in its own ListView and MoodListAdapter. All state is static and is bound by
 * onCreate, which must run before any other method here. Picking a tab starts a one-time load,
 * guarded by a flag. A worker thread first purges stale rows from the local database and reads
 * cached moods; if none are found it fetches from the network, stores the result, and hands the
 * list to a main-thread Handler that replaces the adapter contents. Item clicks open
 * MoodDetailsActivity, and onActivityResult patches or prepends the returned mood.
 */
package com.valravik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dalranix.core.db.DBInterface;
import com.dalranix.core.utils.HandlerUtil;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Profile;
import com.valravik.dto.Mood;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.ui.TnImageView;
import com.valravik.utils.DateUtil;
import com.valravik.utils.FaceUtil;
import com.valravik.utils.ImageCacheUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class MenuThreePanel {

	/**
	 * Request code for the details screen; onActivityResult uses it to patch the returned mood in
	 * both adapters.
	 */
	private static final int REQ_CODE_MOOD_DETAILS = 234;

	/**
	 * Request code for the compose screen; its result is prepended to the "mine" adapter only.
	 */
	private static final int REQ_CODE_PUB_MOOD = 235;

	/**
	 * Kept statically so the static listeners and handlers can start activities and reach views;
	 * set in onCreate.
	 */
	private static MenuActivity activity;

	private static ListView listAny;

	private static MoodListAdapter anyAdapter;

	/**
	 * True once an "any" load has started or succeeded, so later tab clicks or focus events skip
	 * reloading; reset to false when the cache is empty or the network call fails.
	 */
	private static boolean loadAny = false;

	private static ListView listMine;

	private static MoodListAdapter mineAdapter;

	private static boolean loadMine = false;

	/**
	 * Both load flags are reset here, so a recreated activity loads both feeds again instead of
	 * trusting flags left over from the previous instance.
	 */
	public static void onCreate(MenuActivity activity, Bundle state) {
		MenuThreePanel.activity = activity;
		loadAny = false;
		loadMine = false;
		activity.setThreePanelView(R.layout.tn_mood_list);
		listAny = (ListView) activity.findViewById(R.id.tn_mood_any);
		listMine = (ListView) activity.findViewById(R.id.tn_mood_mine);
		// The tab buttons come from the layout set just above, so this call must follow
		// setThreePanelView.
		logicForSelectItemBar(activity);
		// 随便看看
		listAny.setOnItemClickListener(onItemClickListener);
		// Both lists share one item listener, which tells them apart by the ListView's view id.
		anyAdapter = new MoodListAdapter(listAny);
		listAny.setAdapter(anyAdapter);
		// 我的心情
		listMine.setOnItemClickListener(onItemClickListener);
		mineAdapter = new MoodListAdapter(listMine);
		listMine.setAdapter(mineAdapter);
	}

	/*********************************
	 * 从网络加载
	 **********************************/

	private static void newThreadLoadAnyMood() {
		// The Handler is created on the calling thread, normally the UI thread, so handleMessage
		// can safely clear and refill the adapter that the worker thread cannot touch.
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				closeLoading();
				anyAdapter.clear();
				anyAdapter.loadMoods((List<Mood>) msg.obj);
				anyAdapter.notifyDataSetChanged();
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Requests the first page of up to 100 moods using a copy of the session account.
				NetResult<List<Mood>> result = NetAccess.getAnyMoodList(AppFactory
						.getSession().copy(), 1, 100);
				if (result.isSuccess()) {
					List<Mood> result2 = result.getResult();
					// The UI receives a fresh ArrayList copy made before sortList runs. The
					// adapter therefore keeps the server's order, while the stored copy is sorted
					// by moodId.
					HandlerUtil.send(handler, 0, new ArrayList<Mood>(result2));
					loadAny = true;
					// 写到本地数据库
					sortList(result2);
					DBInterface.insertList(result2);
				} else {
					// On failure no message is posted, and clearing the flag lets the next tab
					// click or focus try again.
					loadAny = false;
				}
			}
		}).start();
	}

	private static void newThreadLoadMineMood() {
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				closeLoading();
				mineAdapter.clear();
				mineAdapter.loadMoods((List<Mood>) msg.obj);
				mineAdapter.notifyDataSetChanged();
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				NetResult<List<Mood>> result = NetAccess.getMineMoodList(AppFactory
						.getSession().copy(), 1, 100);
				if (result.isSuccess()) {
					List<Mood> result2 = result.getResult();
					HandlerUtil.send(handler, 0, new ArrayList<Mood>(result2));
					// Before the insert below, rows saved more than six hours ago (6*60*60*1000 =
					// 21,600,000 ms) are deleted.
					loadMine = true;
					//写到本地数据库
					DBInterface.deleteByWhere(Mood.class, "save_time < "
							+ (System.currentTimeMillis() - 6 * 60 * 60 * 1000));
					sortList(result2);
					DBInterface.insertList(result2);

				} else {
					loadMine = false;
				}
			}
		}).start();
	}

	/**
	 * Sorts in place by ascending moodId. Equal ids compare as 0, and Collections.sort is stable,
	 * so they keep their relative order. For example, ids 7, 3, 5 become 3, 5, 7.
	 */
	private static void sortList(List<Mood> moods) {
		Collections.sort(moods, new Comparator<Mood>() {
			@Override
			public int compare(Mood lhs, Mood rhs) {
				int result = 0;
				if (lhs != rhs) {
					if (lhs.moodId > rhs.moodId) {
						result = 1;
					} else if (lhs.moodId < rhs.moodId) {
						result = -1;
					}
				}
				return result;
			}
		});
	}

	/*************************************
	 * logic for select item bar
	 ***************************************/

	private static View any_mood_btn;

	private static View mine_mood_btn;

	private static void logicForSelectItemBar(MenuActivity activity) {
		any_mood_btn = activity.findViewById(R.id.any_mood_btn);
		mine_mood_btn = activity.findViewById(R.id.mine_mood_btn);
		any_mood_btn.setOnClickListener(selectItemClickListener);
		mine_mood_btn.setOnClickListener(selectItemClickListener);
	}

	/**
	 * Clears both highlights and hides both lists first, then shows only the tapped tab's list.
	 * This leaves exactly one list visible, which the refresh button relies on to pick the feed;
	 * an unknown id leaves both hidden.
	 */
	private static View.OnClickListener selectItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			any_mood_btn.setBackgroundResource(0);
			mine_mood_btn.setBackgroundResource(0);
			listAny.setVisibility(View.GONE);
			listMine.setVisibility(View.GONE);
			switch (v.getId()) {
			case R.id.any_mood_btn:
				any_mood_btn.setBackgroundResource(R.drawable.tn_mood_list_top_bar_selected);
				listAny.setVisibility(View.VISIBLE);
				onListAnyClicked();
				break;
			case R.id.mine_mood_btn:
				mine_mood_btn.setBackgroundResource(R.drawable.tn_mood_list_top_bar_selected_right);
				listMine.setVisibility(View.VISIBLE);
				onListMineClicked();
				break;
			}
		}
	};

	/**********************************
	 * list mine
	 *************************************/

	private static void onListMineClicked() {

		// The flag is set before the asynchronous load begins, so repeated taps during the load do
		// not start a second one.
		if (!loadMine) {
			loadMine = true;
			// 先检查数据库
			showLoading();
			readFromLocalMine();
		}
	}

	@SuppressLint("HandlerLeak")
	private static void readFromLocalMine() {
		// Message 0 carries cached rows to display; message 4 means the cache was empty and starts
		// a network fetch, whose handler later closes the loading view.
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					closeLoading();
					// As on the "any" path, the list is cleared before adding, so cached rows
					// replace what the adapter already holds.
					mineAdapter.clear();
					mineAdapter.loadMoods((List<Mood>) msg.obj);
					mineAdapter.notifyDataSetChanged();
					break;
				case 4:
					newThreadLoadMineMood();
					break;
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				//首先清理过时的数据
				DBInterface.deleteByWhere(Mood.class, "save_time < "
						+ (System.currentTimeMillis() - 6 * 60 * 60 * 1000));
				// Rows older than six hours are removed before reading, so only recent cached
				// moods can be shown.
				Class<Mood> clazz = Mood.class;
				Account account = AppFactory.getSession().copy();
				int usrId = account.getUsrId();
				// Reads only moods stored for the current session user with any='0', newest id
				// first.
				List<Mood> result = DBInterface.readByWhere(
						clazz,
						"belongUsrId=? and any=? order by id desc",
						String.valueOf(usrId), "0");
				// A null or empty result falls through to the network via message 4.
				if (result != null && result.size() > 0) {
					HandlerUtil.send(handler, 0, result);
					loadMine = true;
				} else {
					loadMine = false;
					handler.sendEmptyMessage(4);
				}
			}
		}).start();

	}

	/**********************************
	 * list any
	 *************************************/

	private static void onListAnyClicked() {
		// Same guard as the "mine" tab: the flag is set before loading so a load starts only once.
		if (!loadAny) {
			loadAny = true;
			// 先检查数据库
			showLoading();
			readFromLocalAny();
		}
	}

	@SuppressLint("HandlerLeak")
	private static void readFromLocalAny() {
		// Shows cached rows immediately. If there are 10 or fewer, it also fetches from the
		// network, whose result replaces them; for example, 8 cached rows appear first and are
		// then swapped for the fetched list.
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					closeLoading();
					anyAdapter.clear();
					List<Mood> list = (List<Mood>) msg.obj;
					anyAdapter.loadMoods(list);
					anyAdapter.notifyDataSetChanged();
					if (list.size() <= 10) {
						newThreadLoadAnyMood();
					}
					break;
				case 4:
					newThreadLoadAnyMood();
					break;
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				//首先清理过时的数据
				DBInterface.deleteByWhere(Mood.class, "save_time < "
						+ (System.currentTimeMillis() - 8640000L));
				// The "any" cache uses a purge cutoff of 8,640,000 ms before now, unlike the
				// six-hour cutoff on the "mine" path.
				Class<Mood> clazz = Mood.class;
				// Cached public moods are filtered only by any='1', not by user.
				List<Mood> result = DBInterface.readByWhere(clazz,
						"any=? order by id desc", "1");
				if (result != null && result.size() > 0) {
					HandlerUtil.send(handler, 0, result);
					loadAny = true;
				} else {
					loadAny = false;
					handler.sendEmptyMessage(4);
				}
			}
		}).start();

	}

	/**********************************
	 * On Item Click
	 ***********************************/

	private static AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos,
				long id) {
			// Each branch records an analytics event before opening the details screen for the
			// tapped row.
			switch (adapterView.getId()) {
			case R.id.tn_mood_any:
				MobclickAgent.onEvent(activity, "tn_mood", "点击随便看看");
				onMoodAnyItemClicked(pos);
				break;
			case R.id.tn_mood_mine:
				MobclickAgent.onEvent(activity, "tn_mood", "点击我的心情");
				onMoodMineItemClicked(pos);
				break;
			}
		}
	};

	private static void onMoodMineItemClicked(int pos) {
		Intent intent = new Intent();
		Mood moodDTO = mineAdapter.getItem(pos);
		// The mood goes out as the "mood" extra; a RESULT_OK reply is expected to carry an updated
		// mood under the same key.
		intent.putExtra("mood", moodDTO);
		intent.setClass(activity, MoodDetailsActivity.class);
		activity.startActivityForResult(intent, REQ_CODE_MOOD_DETAILS);
	}

	private static void onMoodAnyItemClicked(int pos) {
		Intent intent = new Intent();
		Mood moodDTO = anyAdapter.getItem(pos);
		intent.putExtra("mood", moodDTO);
		intent.setClass(activity, MoodDetailsActivity.class);
		activity.startActivityForResult(intent, REQ_CODE_MOOD_DETAILS);
	}

	/**********************************
	 * Life Cycle
	 ***********************************/

	public static void onFocus(MenuActivity activity) {
		// Called each time the panel gains focus. It rebuilds the top bar (refresh on the left,
		// compose on the right) and requests the "any" load, which does nothing once loadAny is
		// true.
		activity.initialTopBarLeftAndRightView();
		activity.setTopBarElementsVisibility(new int[] { View.VISIBLE,
				View.VISIBLE, View.GONE, View.VISIBLE });
		activity.addTopBarCenterText("心情");
		activity.addTopBarLeftText("刷新");
		activity.addTopBarRightText("发心情");
		onListAnyClicked();
	}

	/**
	 * The start, stop and resume hooks have no work to do for this panel.
	 */
	public static void onStart(MenuActivity activity) {

	}

	public static void onStop(MenuActivity activity) {

	}

	public static void onResume(MenuActivity activity) {

	}

	/**
	 * Returning false reports the event as not handled, so the caller's default handling applies.
	 */
	public static boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	public static boolean onBackKeyDown() {
		return false;
	}

	public static void onDestroy(MenuActivity activity) {
		// Empties both lists and releases their image caches, so onCreate must run again before
		// the panel is reused.
		anyAdapter.destroy();
		mineAdapter.destroy();
	}

	/**********************************
	 * top bar left button click
	 ***********************************/

	public static void onTopBarLeftButtonClicked() {
		// Refresh skips the load flags and always fetches from the network, choosing the feed by
		// whether the "any" list is visible.
		showLoading();
		if (listAny.getVisibility() == View.VISIBLE) {
			MobclickAgent.onEvent(activity, "tn_mood", "刷新随便看看");
			newThreadLoadAnyMood();
		} else {
			MobclickAgent.onEvent(activity, "tn_mood", "刷新我的心情");
			newThreadLoadMineMood();
		}
	}

	public static void onTopBarRightButtonClicked() {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// If the "mine" list is still empty, a background fetch starts before the compose screen
		// opens.
		if (mineAdapter.getCount() == 0) {
			newThreadLoadMineMood();
		}
		MobclickAgent.onEvent(activity, "tn_mood", "发心情");
		Intent intent = new Intent();
		intent.setClass(activity, WriteMoodActivity.class);
		activity.startActivityForResult(intent, REQ_CODE_PUB_MOOD);
	}

	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == REQ_CODE_MOOD_DETAILS
				&& Activity.RESULT_OK == resultCode) {
			// The RESULT_OK path expects data with a "mood" extra; the activity check then drops
			// results that arrive while the activity is finishing.
			Mood mood = data.getParcelableExtra("mood");

			if (activity == null || activity.isFinishing()) {
				return;
			}
			// updateMood returns true only when a matching row actually changed, so unchanged
			// results cause no redraw.
			if (anyAdapter != null && anyAdapter.updateMood(mood)) {
				anyAdapter.notifyDataSetChanged();
			}
			if (mineAdapter != null && mineAdapter.updateMood(mood)) {
				mineAdapter.notifyDataSetChanged();
			}
		}
		if (requestCode == REQ_CODE_PUB_MOOD && Activity.RESULT_OK == resultCode) {
			Mood mood = data.getParcelableExtra("mood");
			if (activity == null || activity.isFinishing()) {
				return;
			}
			if (mineAdapter != null) {
				// A newly published mood goes to the top of the "mine" list only; the "any" feed
				// picks it up on its next network load.
				mineAdapter.add(mood);
				mineAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A single loading overlay, loading_container3, serves both lists.
	 */
	private static void showLoading() {
		if(activity != null){
			activity.findViewById(R.id.loading_container3).setVisibility(View.VISIBLE);
		}
	}

	private static void closeLoading() {
		if (activity != null) {
			activity.findViewById(R.id.loading_container3).setVisibility(View.GONE);
		}
	}

	private static class MoodListAdapter extends BaseAdapter {

		/**
		 * Static, so one lock is shared by both adapter instances; every read or change of
		 * listMood goes through it.
		 */
		private static final Object mLock = new Object();

		private Context context;

		private LinkedList<Mood> listMood;

		private Drawable woman_head;

		private Drawable man_head;

		private ImageCacheUtil imageCacheUtil;
		
		private ListView listView;

		private MoodListAdapter(ListView listView) {
			context = listView.getContext();
			this.listView = listView;
			listMood = new LinkedList<Mood>();
			woman_head = context.getResources().getDrawable(R.drawable.woman_head);
			man_head = context.getResources().getDrawable(R.drawable.man_head);
			// The callback repaints rows whose avatar was waiting for this URL once the image has
			// loaded.
			imageCacheUtil = new ImageCacheUtil<Drawable>(3, callback);
		}

		@Override
		public int getCount() {
			synchronized (mLock) {
				return listMood.size();
			}
		}

		@Override
		public Mood getItem(int position) {
			synchronized (mLock) {
				return listMood.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		private void onItemAvatarClicked(Mood mood) {
			// A missing mood or uid does nothing; otherwise uid is parsed with Integer.parseInt
			// into the contact's user id, and the gender is copied into the profile.
			if (mood == null || mood.uid == null) {
				return;
			}
			Contact contact = new Contact();
			contact.setUsrId(Integer.parseInt(mood.uid));
			Profile profile = new Profile();
			profile.setGender(mood.sex);
			contact.setProfile(profile);

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("contact", contact);
			intent.putExtras(bundle);
			intent.setClass(context, EditViewProfileActivity.class);
			activity.startActivity(intent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Inflates a new row only when no recycled view is offered; recycled rows reuse the
			// Holder stored in their tag.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.tn_mood_list_entity, null);
				holder = new Holder();
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.comment_num = (TextView) convertView.findViewById(R.id.comment_num);
				holder.pub_datetime = (TextView) convertView.findViewById(R.id.pub_datetime);
				holder.avatar = (TnImageView) convertView.findViewById(R.id.avatar);
				holder.avatar.setOnClickListener(onClickListener);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			Mood mood = getItem(position);
			// Stores the position under the R.id.avatar key, separate from the plain tag used for
			// the URL, so the shared click listener can find the row's mood.
			holder.avatar.setTag(R.id.avatar, position);
			holder.content.setText(FaceUtil.format(mood.content));
			holder.comment_num.setText("评论(" + mood.comment_num + ")");
			holder.pub_datetime.setText(DateUtil.getMessageTimeStamp(context,
					mood.post_time));

			Drawable defaultDraw;
			if (mood.isFemale()) {
				defaultDraw = woman_head;
			} else {
				defaultDraw = man_head;
			}
			String url = mood.customurl;
			Drawable drawable = imageCacheUtil.getDrawable(url, defaultDraw);
			// Receiving the default drawable means the real avatar is not ready, so the URL is
			// tagged for the callback to match later. Otherwise the tag is cleared so a recycled
			// row is not overwritten by a late callback for an earlier URL.
			if (defaultDraw == drawable) {
				holder.avatar.setTag(url);
			} else {
				holder.avatar.setTag(null);
			}
			holder.avatar.setImageDrawable(drawable);

			return convertView;
		}

		private static class Holder {
			TextView content;
			TextView comment_num;
			TextView pub_datetime;
			TnImageView avatar;
		}

		private View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object obj = v.getTag(R.id.avatar);
				// Avatars without an Integer position tag are ignored.
				if (obj == null || !(obj instanceof Integer)) {
					return;
				}
				Integer pos = (Integer) obj;
				Mood mood = getItem(pos);
				switch (v.getId()) {
				case R.id.avatar:
					onItemAvatarClicked(mood);
					break;
				}
			}
		};

		/**
		 * Scans only the ListView's current children and updates the avatar whose plain tag equals
		 * the loaded URL, if it is on screen; rows scrolled away or recycled no longer carry that
		 * tag.
		 */
		private ImageCacheUtil.CallBack callback = new ImageCacheUtil.CallBack() {
			@Override
			public void success(String url, SoftReference<Drawable> srd) {
				int count = listView.getChildCount();
				for(int i = 0; i < count; i++){
					View view = listView.getChildAt(i);
					if(view == null){
						continue;
					}
					View iv = view.findViewById(R.id.avatar);
					if(iv == null || !(iv instanceof TnImageView)){
						continue;
					}
					if(!url.equals(iv.getTag())){
						continue;
					}
					if(iv.isShown()){
						((TnImageView)iv).setImageDrawable(srd.get());
					}
				}
			}
		};

		/**
		 * Appends to the current rows and ignores null; callers call clear first when they want to
		 * replace the list.
		 */
		public void loadMoods(List<Mood> moods) {
			synchronized (mLock) {
				if (moods != null) {
					listMood.addAll(moods);
				}
			}
		}

		public void clear() {
			synchronized (mLock) {
				listMood.clear();
			}
		}

		/**
		 * Matches by moodId, updates only the first match's comment count and post time, and
		 * reports whether either value changed.
		 */
		public boolean updateMood(Mood mood) {
			synchronized (mLock) {
				boolean changed = false;
				for (Mood md : listMood) {
					if (md.moodId == mood.moodId) {
						// 更新可能回复数量
						if (md.comment_num != mood.comment_num) {
							md.comment_num = mood.comment_num;
							changed = true;
						}
						// 更新发布时间
						if (md.post_time != mood.post_time) {
							md.post_time = mood.post_time;
							changed = true;
						}
						break;
					}
				}
				return changed;
			}
		}
		
		public void add(Mood mood){
			synchronized (mLock) {
				// Inserts at the head so the new mood appears first, at position 0.
				listMood.addFirst(mood);
			}
		}
		
		/**
		 * Clears rows and releases the image cache under the lock; the adapter is not refilled
		 * afterwards on its own.
		 */
		public void destroy() {
			synchronized (mLock) {
				listMood.clear();
				imageCacheUtil.release();
			}
		}

	}

}
