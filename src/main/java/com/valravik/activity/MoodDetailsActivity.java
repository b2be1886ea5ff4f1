/*
 * Shows the mood passed in the intent, loads up to 100 of its replies on a background thread and
 * lists them. The user can comment on the mood or answer a reply through WriteMoodActivity.
 * showMood refreshes the header and also resets the activity result to the current mood, so every
 * change to comment_num reaches the caller. Avatars come from an ImageCacheUtil whose callback
 * redraws the header and the list when an image arrives; the cache is released in onDestroy.
 */
package com.valravik.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalranix.core.utils.HandlerUtil;
import com.dalranix.core.utils.ViewUtils;
import com.valravik.R;
import com.valravik.dto.Mood;
import com.valravik.dto.MoodReply;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.ui.TopBarView;
import com.valravik.utils.DateUtil;
import com.valravik.utils.FaceUtil;
import com.valravik.utils.ImageCacheUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 心情详情: the mood (extra "mood") and its replies; a posted reply is appended and the mood with its new
 * comment_num goes back as the result.
 */
public class MoodDetailsActivity extends TnActivity {
	/**
	 * Request code that onActivityResult matches against WriteMoodActivity's result.
	 */
	private static final int REQ_CODE_COMMENT = 236;

	private Mood mood;
	/**
	 * Backing list for ReplyAdapter. It changes only on the UI thread, in the load handler and in
	 * onActivityResult, and each change is followed by notifyDataSetChanged.
	 */
	private List<MoodReply> replies = new ArrayList<MoodReply>();
	private ReplyAdapter adapter;
	private ImageCacheUtil<Drawable> imageCacheUtil;
	private Drawable woman_head;
	private Drawable man_head;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tn_mood_details);
		mood = getIntent().getParcelableExtra("mood");
		woman_head = getResources().getDrawable(R.drawable.woman_head);
		man_head = getResources().getDrawable(R.drawable.man_head);
		// Each finished image redraws both the header and the list, since either may show that
		// URL.
		imageCacheUtil = new ImageCacheUtil<Drawable>(3, new ImageCacheUtil.CallBack() {
			@Override
			public void success(String url, SoftReference<Drawable> srd) {
				showMood();
				adapter.notifyDataSetChanged();
			}
		});

		TopBarView.setCenterText(this, "心情详情");
		TopBarView.setLeftText(this, "返回");
		TopBarView.setRightText(this, "评论");
		// The right button opens a comment on the mood itself, with no reply to answer.
		TopBarView.addTopBarLogic(this, new TopBarView.TopBarButtonListener() {
			@Override
			public void onTopBarRightButtonClicked() {
				toComment(null);
			}

			@Override
			public void onTopBarLeftButtonClicked() {
				finish();
			}
		}, new int[] { 0, 0, 0, 0 });

		((TextView) findViewById(R.id.mood_content)).setText(FaceUtil.format(mood.content));
		// The header is drawn before the adapter exists; showMood touches only header views and
		// the result.
		showMood();
		adapter = new ReplyAdapter();
		((ListView) findViewById(R.id.mood_details_reply_list)).setAdapter(adapter);
		// Replies load only after the adapter is set, because the load handler notifies it.
		loadReplies();
	}

	@Override
	protected void onDestroy() {
		imageCacheUtil.release();
		super.onDestroy();
	}

	private void showMood() {
		((TextView) findViewById(R.id.mood_reply_num)).setText("评论(" + mood.comment_num + ")");
		((TextView) findViewById(R.id.mood_pub_time)).setText(DateUtil.getMessageTimeStamp(this, mood.post_time));
		((ImageView) findViewById(R.id.mood_avatar)).setImageDrawable(imageCacheUtil.getDrawable(mood.customurl,
				mood.isFemale() ? woman_head : man_head));
		Intent data = new Intent();
		data.putExtra("mood", mood);
		// Setting the result here means the caller gets the latest mood even when the user leaves
		// with back.
		setResult(Activity.RESULT_OK, data);
	}

	private void loadReplies() {
		// Created on the UI thread, so handleMessage runs there. what 0 carries the reply list;
		// any other what carries the error code.
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					replies.clear();
					replies.addAll((List<MoodReply>) msg.obj);
					adapter.notifyDataSetChanged();
					// The count only grows from the loaded list: comment_num 3 with 5 replies
					// loaded becomes 5, but 7 with 5 loaded stays 7.
					if (replies.size() > mood.comment_num) {
						mood.comment_num = replies.size();
						showMood();
					}
				} else {
					ViewUtils.toastString("读取评论失败[" + NetResult.getErrString(MoodDetailsActivity.this,
							(Integer) msg.obj) + "].");
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Requests page 1 with up to 100 replies, passing a copy of the session.
				NetResult<List<MoodReply>> result = NetAccess.getMoodReplyList(AppFactory.getSession().copy(),
						String.valueOf(mood.moodId), 1, 100);
				if (result.isSuccess()) {
					HandlerUtil.send(handler, 0, result.getResult());
				} else {
					HandlerUtil.send(handler, 4, result.getCode());
				}
			}
		}).start();
	}

	/**
	 * Comments on the mood, or answers a reply (the answer then starts with "回复name：").
	 */
	private void toComment(MoodReply reply) {
		Intent intent = new Intent(this, WriteMoodActivity.class);
		intent.putExtra("action", WriteMoodActivity.ACTION_COMMENT);
		intent.putExtra("mood", mood);
		// With a reply, the writer gets a title and default text naming that reply's author;
		// without one it is a plain comment on the mood.
		if (reply != null) {
			intent.putExtra("title", "回复" + reply.name);
			intent.putExtra("defContent", "回复" + reply.name + "：");
		}
		startActivityForResult(intent, REQ_CODE_COMMENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_CODE_COMMENT && resultCode == Activity.RESULT_OK) {
			// The new reply is appended locally instead of reloading the list, and the count goes
			// up by one.
			MoodReply reply = data.getParcelableExtra("moodReply");
			replies.add(reply);
			adapter.notifyDataSetChanged();
			mood.comment_num++;
			showMood();
		}
	}

	/**
	 * Lists the replies; each row's reply button carries its own reply as the view tag.
	 */
	private class ReplyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return replies.size();
		}

		@Override
		public MoodReply getItem(int position) {
			return replies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(MoodDetailsActivity.this, R.layout.tn_mood_details_entity, null);
				// The listener is attached once per inflated row and reads the reply from the tag,
				// because a recycled row later shows a different position.
				convertView.findViewById(R.id.reply_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toComment((MoodReply) v.getTag());
					}
				});
			}
			MoodReply reply = getItem(position);
			((TextView) convertView.findViewById(R.id.uname)).setText(reply.name);
			((TextView) convertView.findViewById(R.id.content)).setText(FaceUtil.format(reply.content));
			((TextView) convertView.findViewById(R.id.reply_time)).setText(DateUtil.getMessageTimeStamp(
					MoodDetailsActivity.this, reply.reply_time));
			((ImageView) convertView.findViewById(R.id.avatar)).setImageDrawable(imageCacheUtil.getDrawable(
					reply.customurl, reply.isFemale() ? woman_head : man_head));
			// The tag is reset on every bind, so a recycled row answers the reply it now shows.
			convertView.findViewById(R.id.reply_btn).setTag(reply);
			return convertView;
		}
	}
}
