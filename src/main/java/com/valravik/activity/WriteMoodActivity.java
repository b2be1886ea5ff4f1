/*
 * Hosts a single screen that either publishes a new mood or posts a reply to an existing one,
 * chosen by the "action" intent extra. Both paths check the text, show a progress dialog and start
 * a background thread that makes the network call. That thread passes the outcome to a Handler
 * built on the UI thread: what 0 means success and what 4 means failure. On success the activity
 * returns its result to the caller and finishes. On failure it shows a toast and stays open for
 * another try.
 */
package com.valravik.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.mobclick.android.MobclickAgent;
import com.dalranix.core.db.DBInterface;
import com.dalranix.core.utils.HandlerUtil;
import com.dalranix.core.utils.TagRunnable;
import com.dalranix.core.utils.ViewUtils;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.dto.Mood;
import com.valravik.dto.MoodReply;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.ui.TopBarView;

public class WriteMoodActivity extends TnActivity {
	public final static int ACTION_COMMENT = 1;
	public final static int ACTION_PUB = 2;
	/**
	 * Any value other than ACTION_PUB, ACTION_COMMENT included, takes the reply path in the click
	 * listener and the top bar setup.
	 */
	private int action = ACTION_PUB;
	/**
	 * Prefill text for replies, also used as the baseline length when the reply is checked; it
	 * stays empty when publishing.
	 */
	private String defContent = "";
	private EditText editText;
	private Mood mood;
	
	/**
	 * Shared by the top bar's right button, which calls it with a null view; the view is never
	 * read.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			if(action == ACTION_PUB){
				MobclickAgent.onEvent(WriteMoodActivity.this.getTnActivity(), "tn_mood_write", "点击发表心情");
				onPubNewMoodAction();
			}
			else{
				MobclickAgent.onEvent(WriteMoodActivity.this.getTnActivity(), "tn_mood_write", "点击评论心情");
				onPubCommentAction();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tn_send_mood);
		// Must be read before logicForTopbar, which picks the title and loads the reply extras
		// based on it.
		action = this.getIntent().getIntExtra("action", ACTION_PUB);
		logicForTopbar();
		
        editText = (EditText) this
        .findViewById(R.id.edit);
        // defContent is filled in logicForTopbar, so that call has to come first or the prefill
        // would always be empty; the cursor is then placed after the prefill.
        editText.setText(defContent);
        editText.setSelection(defContent.length());
	}
	
	private void logicForTopbar(){
		if(action == ACTION_PUB){
			TopBarView.setCenterText(this, "发表心情");
		}
		else{
			String title = this.getIntent().getStringExtra("title");
			if(title == null)
				title = "评论心情";
			String defContent = this.getIntent().getStringExtra("defContent");
			if(defContent == null)
				defContent = "";
			this.defContent = defContent;
			TopBarView.setCenterText(this, title);
			// The mood being replied to; onPubCommentAction reads its moodId and uid on the worker
			// thread.
			mood = this.getIntent().getParcelableExtra("mood");
		}
		TopBarView.setLeftText(this, "返回");
		TopBarView.setRightText(this, "发送");
		
		TopBarView.addTopBarLogic(this, new TopBarView.TopBarButtonListener() {
			@Override
			public void onTopBarRightButtonClicked() {
				onClickListener.onClick(null);
			}			
			@Override
			public void onTopBarLeftButtonClicked() {
				WriteMoodActivity.this.finish();
			}
		}, new int[]{0, 0, 0, 0});
	}
	
	private void onPubCommentAction(){
		editText = (EditText) WriteMoodActivity.this
				.findViewById(R.id.edit);
		final Editable editable = editText.getText();
		// A reply must have a trimmed length of at least the prefill length plus 2, e.g. a
		// 3-character prefill needs 5 or more trimmed characters.
		if (editable != null
				&& editable.toString().trim().length() >= defContent
						.length() + 2) {
			// Created on the UI thread, so handleMessage runs there and may close the dialog, set
			// the result and finish the activity.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						closeProgressDialog();
						Intent data = new Intent();
						data.putExtra("moodReply", (MoodReply) msg.obj);
						MobclickAgent.onEvent(WriteMoodActivity.this.getTnActivity(), "tn_mood_write", "评论心情成功");
						WriteMoodActivity.this.setResult(Activity.RESULT_OK, data);
						WriteMoodActivity.this.finish();
						break;					
					case 4:
						closeProgressDialog();
						Integer errNum = (Integer) msg.obj;
						// Only a positive code gets a detailed message; a null, zero or negative
						// code gives the generic failure text.
						String err = errNum!=null && errNum>0 ? "发表心情失败["
								+NetResult.getErrString(WriteMoodActivity.this, errNum)+"]." : "发表心情失败.";
						ViewUtils.toastString(err);
						break;
					}
				}
			};

			TagRunnable<String> runnable = new TagRunnable<String>() {
				public void run() {
					// Runs off the UI thread with its own copy of the session account.
					Account account = AppFactory.getSession().copy();
					NetResult<MoodReply> netResult = NetAccess.replyMood(account, String.valueOf(mood.moodId), 
							mood.uid, getTag());
					if (netResult.isSuccess()) {
						HandlerUtil.send(handler, 0, netResult.getResult());	
					} else {
						HandlerUtil.send(handler, 4, netResult.getCode());	
					}
				}
			};
			
			showProgressDialog("正在发表心情中...");
			// The untrimmed text travels to the worker as the runnable's tag and must be set
			// before the thread starts.
			runnable.setTag(editable.toString());
			new Thread(runnable).start();
		} else {
			ViewUtils.toastString("输入评论内容长度不对.");
		}
	}
	
	private void onPubNewMoodAction(){
		editText = (EditText) WriteMoodActivity.this
				.findViewById(R.id.edit);
		final Editable editable = editText.getText();
		// A new mood needs at least 3 characters after trimming; the untrimmed text is what gets
		// sent.
		if (editable != null
				&& editable.toString().trim().length() >= 3) {
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						closeProgressDialog();
						// Builds a local Mood from the id the server returned plus the current
						// account's profile, so the caller can show it without fetching it again.
						Account account = AppFactory.getSession().copy();
						Mood mood = new Mood();
						mood.moodId =  (Integer) msg.obj; 
						mood.comment_num = 0;
						mood.post_time = System.currentTimeMillis();
						mood.active = "9";
						mood.any = false;
						mood.content = editable.toString();
						mood.customurl = account.getProfile().getHeadurl();
						mood.headurl = account.getProfile().getHeadurl();
						mood.from_os = 2;
						mood.mainurl = account.getProfile().getHeadurl();
						mood.tinyurl = account.getProfile().getHeadurl();
						mood.name = account.getDisplayName();
						mood.uid = String.valueOf(account.getUsrId());
						mood.sex = account.getProfile().getGender();
						mood.os_type = 2;
						mood.save_time = System.currentTimeMillis();
						// Saved to the local database before the result is returned, so it is
						// stored even if the caller ignores the result.
						DBInterface.insert(mood);
						
						Intent data = new Intent();
						data.putExtra("mood", mood);
						WriteMoodActivity.this.setResult(Activity.RESULT_OK, data);
						MobclickAgent.onEvent(WriteMoodActivity.this.getTnActivity(), "tn_mood_write", "发表心情成功");
						ViewUtils.toastString("发表心情成功.");
						WriteMoodActivity.this.finish();
						break;
					case 4:
						closeProgressDialog();
						// a missing response arrives as a text message, not an error code
						Integer errNum = msg.obj instanceof Integer ? (Integer) msg.obj : null;
						String err = errNum!=null && errNum>0 ? "发表心情失败["
								+NetResult.getErrString(WriteMoodActivity.this, errNum)+"]." : "发表心情失败.";
						ViewUtils.toastString(err);
						break;
					}
				}
			};

			TagRunnable<String> runnable = new TagRunnable<String>() {
				public void run() {
					Account account = AppFactory.getSession().copy();
					NetResult<Integer> res = NetAccess.postMiniblog(account,getTag());
					// A null result takes the failure path with a text message instead of a code,
					// which the case 4 handler above expects.
					if (res != null && res.isSuccess() ) {
						HandlerUtil.send(handler, 0,res.getResult());	
					} else {
						if(res!=null)
							HandlerUtil.send(handler, 4, res.getCode());	
						else
							HandlerUtil.send(handler, 4, "no data response.");	
					}
				}
			};
			showProgressDialog("正在发表心情中...");
			runnable.setTag(editable.toString());
			new Thread(runnable).start();
		} else {
			ViewUtils.toastString("输入心情内容不对.");
		}		
	}
	
}
