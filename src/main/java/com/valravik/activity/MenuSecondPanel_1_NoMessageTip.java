/*
 * Manages the panel shown when there are no chat messages worth showing. It switches between the
 * search bar and a gender-specific hint with two buttons: one leads to the recommend panel, the
 * other opens a mood-posting form. refreshPanel picks the view state from the message count and
 * the activity's system-message check. onFocus collapses the tip and form before calling it.
 * Posting a mood checks the text and sends it from a worker thread; on success a UI-thread Handler
 * stores a Mood locally and moves to the recommend panel.
 */
package com.valravik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dalranix.core.activity.BaseActivityLogic;
import com.dalranix.core.db.DBInterface;
import com.dalranix.core.utils.HandlerUtil;
import com.dalranix.core.utils.TagRunnable;
import com.dalranix.core.utils.ViewUtils;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.dto.Mood;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;

import java.util.ArrayList;
import java.util.Random;

/**
 * 无聊天信息界面
 */
public class MenuSecondPanel_1_NoMessageTip extends  BaseActivityLogic{
	/**
	 * Static suggestion lists shared by every instance; they start empty and are filled by
	 * onSetMoodBtnClicked before onOtherSysMoodBtnClicked can pick from them.
	 */
	private static ArrayList<String> sys_man_mood = new ArrayList<String>();
	private static ArrayList<String> sys_female_mood = new ArrayList<String>();
	
	/**
	 * Kept as MenuActivity because the panel calls its justSystemMessage, toRecommendPanel and
	 * progress-dialog methods.
	 */
	private MenuActivity activity;
	
	//----------------what you care--------------- 
	private View tn_no_message_tip;
	private View tn_search_message_bar;
	private ImageView tn_no_message_left_icon;
	private TextView tn_no_message_text_1;
	private TextView tn_no_message_text_2;
	/**
	 * Both tip buttons reach onViewClicked through the inherited onClickListener once refreshPanel
	 * attaches it.
	 */
	private TextView tn_no_message_btn_1;
	private TextView tn_no_message_btn_2;
	
	//设置心情面板 :
	private View tn_no_message_set_mood;
	/**
	 * Input for a new mood; onEditMoodBtnClicked checks and posts its text, and
	 * onOtherSysMoodBtnClicked overwrites it with a suggestion.
	 */
	private EditText tn_edit;
	private View tn_btn_1;
	private View tn_btn_2;
	
	//心情数据
	private Account account;
	private Random random;
	
	public MenuSecondPanel_1_NoMessageTip(MenuActivity activity){
		super(activity);
		this.activity = activity;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		// The account is read once here and used only for the gender choice of suggestions; the
		// posting code reads the session again each time.
		account = AppFactory.getSession().copy();
		random = new Random();
	}
	

	/**
	 * 判断用户没有较新的聊天信息
	 */
	public void refreshPanel(int msgCount){
		// Real messages exist only when the count is positive and the activity does not report
		// them as system messages alone. The views may still be null if the tip was never needed,
		// hence the null checks.
		if (msgCount > 0 && !activity.justSystemMessage()){
			if (tn_no_message_tip != null){
				tn_no_message_tip.setVisibility(View.GONE);
			}
			if (tn_search_message_bar != null){
				tn_search_message_bar.setVisibility(View.VISIBLE);
			}
		} else {
			// Views are looked up lazily the first time the tip is needed, and the gender-specific
			// texts are set only then; a null tip view means this has not happened yet.
			if (tn_no_message_tip == null){
				//搜索按钮
				tn_search_message_bar = findViewById(R.id.tn_search_message_bar);
				//没有短信的提示文字
				tn_no_message_tip = findViewById(R.id.tn_no_message_tip);
				//左侧图标
				tn_no_message_left_icon = (ImageView)findViewById(R.id.tn_no_message_left_icon);
				tn_no_message_text_1 = (TextView)findViewById(R.id.tn_no_message_text_1);
				tn_no_message_text_2 = (TextView)findViewById(R.id.tn_no_message_text_2);
				tn_no_message_btn_1 = (TextView)findViewById(R.id.tn_no_message_btn_1);
				tn_no_message_btn_2 = (TextView)findViewById(R.id.tn_no_message_btn_2);
				tn_no_message_set_mood = findViewById(R.id.tn_no_message_set_mood);
				tn_edit = (EditText)findViewById(R.id.tn_edit);
				tn_btn_1 = findViewById(R.id.tn_btn_1);
				tn_btn_2 = findViewById(R.id.tn_btn_2);
				
				boolean isFemale = AppFactory.getSession().isFemale();
				if (isFemale){
					tn_no_message_text_2.setText("您可以选择去 宝贝市场 逛逛，听说里面帅哥很多。各种各样的都有，肯定有一款你会喜欢也适合你的。赶紧去看看吧，说不定有意外收获哦。");
					tn_no_message_btn_1.setText("赶紧去逛逛");
					tn_no_message_btn_2.setText("等着宝贝给我打招呼");
				} else {
					tn_no_message_text_2.setText("身为男人，我们应该主动点吧， 在淘手们还没挑花眼之前，给她一个明智选择。Go Go Go~~ 赶紧的，去看看那些人正在淘男吧！");
					tn_no_message_btn_1.setText("赶紧去看看");
					tn_no_message_btn_2.setText("我要等着被淘走");
				}
				
			}
			// Listeners are reattached on every empty-state refresh; setOnClickListener replaces
			// any earlier one, so nothing piles up.
			tn_no_message_btn_1.setOnClickListener(onClickListener);
			tn_no_message_btn_2.setOnClickListener(onClickListener);
			tn_no_message_tip.setVisibility(View.VISIBLE);//显示
			
			tn_search_message_bar.setVisibility(View.GONE);//隐藏搜索
		}
	}

	@Override
	protected void onViewClicked(View v) {
		// The mood form's buttons tn_btn_1 and tn_btn_2 get listeners only after
		// tn_no_message_btn_2 has opened the form.
		switch (v.getId()){
		//编辑心情并且添加
		case R.id.tn_btn_1: onEditMoodBtnClicked(); break;
		//添加其他心情
		case R.id.tn_btn_2: onOtherSysMoodBtnClicked(); break;
		case R.id.tn_no_message_btn_1:  activity.toRecommendPanel(); break;
		//展开设置心情面板
		case R.id.tn_no_message_btn_2: onSetMoodBtnClicked();break;
		default : break;
		}
	}
	
	/**
	 * 编辑心情并且添加
	 */
	private void onEditMoodBtnClicked(){
		final Editable editable = tn_edit.getText();
		// Trimmed text must be at least three characters; for example "  hi " trims to 2 and is
		// rejected with a toast, before any network call.
		if (editable == null || editable.toString().trim().length() < 3){
			ViewUtils.toastString("输入心情内容不对.");
			return ;
		}
		
		// Created on the UI thread by the click, so handleMessage runs there and may touch views;
		// what 0 carries the new mood id, what 4 a failure.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
				//---------------------post mood to server
				case 0:{
					closeProgressDialog();
					
					// Builds the local Mood from the session profile, with every picture URL field
					// set to the head URL and both timestamps set to now.
					Account account = AppFactory.getSession().copy();
					Mood mood = new Mood();
					mood.moodId = (Integer)msg.obj;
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
					
					// Stored locally before leaving for the recommend panel.
					DBInterface.insert(mood);
					Intent intent = new Intent();
					intent.putExtra("mood", mood);
					MobclickAgent.onEvent(activity, "tn_mood_write", "发表心情成功");
					ViewUtils.toastString("发表心情成功.");
					tn_no_message_tip.setVisibility(View.GONE);
					tn_no_message_set_mood.setVisibility(View.GONE);
					activity.toRecommendPanel();
					break;
					
				} case 4:{
					//无响应时 obj 为提示文字而非错误码
					Integer code = msg.obj instanceof Integer ? (Integer)msg.obj : null;
					// Only a positive code is looked up in NetResult's error strings; zero, a
					// negative code or the String message falls back to the plain failure toast.
					if (code != null && code.intValue() > 0){
						ViewUtils.toastString("发表心情失败["+NetResult.getErrString(activity, code)+"].");
					} else {
						ViewUtils.toastString("发表心情失败.");
					}
					break;
				}
				}
			}
		};
		// The worker reports only through the handler and never touches views itself; the mood
		// text reaches it as the runnable's tag.
		TagRunnable<String> runnable = new TagRunnable<String>(){
			public void run() {
				Account account = AppFactory.getSession().copy();
				NetResult<Integer> netResult = NetAccess.postMiniblog(account, getTag());
				if(netResult != null && netResult.isSuccess()){
					HandlerUtil.send(handler, 0, netResult.getResult());
				} else if (netResult != null) {
					HandlerUtil.send(handler, 4, netResult.getCode());
				} else {
					HandlerUtil.send(handler, 4, "no data response.");
				}
			}
		};
		// Shown before the thread starts so it is up before any result can arrive; case 0 of the
		// handler closes it.
		showProgressDialog("正在发表心情中...");
        //开启新的线程去更新数据
        runnable.setTag(editable.toString());
        new Thread(runnable).start();
	}
	
	/**
	 * 添加其他心情
	 */
	private void onOtherSysMoodBtnClicked(){
		// nextInt(size) gives an index in [0, size); for the eight male entries that is 0 to 7.
		// tn_btn_2 gets its listener only in onSetMoodBtnClicked, after the lists are filled, so
		// they hold entries by the time this runs.
		if (account.isFemale()){
			tn_edit.setText(sys_female_mood.get(random.nextInt(sys_female_mood.size())));
		} else {
			tn_edit.setText(sys_man_mood.get(random.nextInt(sys_man_mood.size())));
		}
	}
	
	/**
	 * 展开设置心情面板
	 */
	private void onSetMoodBtnClicked(){
		//默认心情数据
		if (sys_man_mood.isEmpty()){
			// Filled only while empty, so reopening the form adds no duplicates; the male list
			// ends with eight entries and the female list with nine.
			sys_man_mood.add("大家好，新人报到，请多多关照~~");
			sys_man_mood.add("希望能在淘男网找到我的另一半");
			sys_man_mood.add("我的她，你在哪里？");
			sys_man_mood.add("觉得我还靠谱就给我发邮件吧");
			sys_man_mood.add("我是经济适用男，有经济适用女吗？");
			sys_man_mood.add("爱的最高境界是经得起平淡的流年。");
			sys_man_mood.add("幸福，就是找一个温暖的人过一辈子。");
			sys_man_mood.add("我最近很懒啥心情也没留下，欢迎大家留言！");
		}
		if (sys_female_mood.isEmpty()) {
			sys_female_mood.add("大家好，新人报到，请多多关照~~");
			sys_female_mood.add("希望能在淘男网找到我的另一半");
			sys_female_mood.add("我的他，你在哪里？");
			sys_female_mood.add("喜欢我就给我发邮件吧");
			sys_female_mood.add("我是经济适用男，有经济适用女吗？");
			sys_female_mood.add("在爱的路上，最大的过错就是错过。");
			sys_female_mood.add("幸福，就是找一个温暖的人过一辈子。");
			sys_female_mood.add("我在等一个牵手的人，等一段相伴到老的爱情。");
			sys_female_mood.add("我最近很懒啥心情也没留下，欢迎大家留言！");
		}
		//设置心情入口
		tn_no_message_tip.setVisibility(View.VISIBLE);
		// The tip and the form are both made visible, and the form's buttons get their listeners
		// only now.
		tn_no_message_set_mood.setVisibility(View.VISIBLE);
		tn_btn_1.setOnClickListener(onClickListener);
		tn_btn_2.setOnClickListener(onClickListener);
	}
	
	/* (non-Javadoc)
	 * 获取焦点
	 */
	public void onFocus(int msgCount) {
		// The null checks cover a focus that arrives before refreshPanel has looked the views up.
		// Each focus starts with the form collapsed, and refreshPanel then sets the tip state.
		if (tn_no_message_tip != null){
			tn_no_message_tip.setVisibility(View.GONE);
		}
		if (tn_no_message_set_mood != null){
			tn_no_message_set_mood.setVisibility(View.GONE);
		}
		refreshPanel(msgCount);
	}
	
	/**
	 * Dialog calls are passed on to the owning MenuActivity.
	 */
	protected void showProgressDialog(String hintTxt) {
		activity.showProgressDialog(hintTxt);
	}

	protected void closeProgressDialog() {
		activity.closeProgressDialog();
	}
}
