/*
 * Runs the manual refresh of offline mail. A click shows a toast, keeps a loading animation
 * looping on the icon and starts a low-priority daemon thread. After a five-second wait the thread
 * fetches the session user's offline messages and saves those not sent by the user. For the saved
 * ones it plays the notification sound once and broadcasts each message. One result text goes back
 * to a UI-thread Handler, which ends the animation loop and shows the text as a toast.
 */
package com.valravik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dalranix.core.activity.BaseActivityLogic;
import com.dalranix.core.utils.HandlerUtil;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.dto.NotificationConfig;
import com.valravik.factory.AppFactory;
import com.valravik.factory.MessageDao;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.net.QueueReadEmailUtil;
import com.valravik.ui.ActivityGlobal;

import java.util.ArrayList;

/**
 * 查询离线信件的动画效果
 */
public class MenuSecondPanel_1_Refresh extends BaseActivityLogic{
	private MenuActivity activity;
	
	// what you concern
	//搜索未读信件
	private View tn_message_refresh_btn;
	private View tn_refresh_icon;
	private TextView tn_refresh_txt;
	
	public MenuSecondPanel_1_Refresh(MenuActivity activity) {
		// Delegates with no saved state.
		this(activity, null);
	}
	
	public MenuSecondPanel_1_Refresh(MenuActivity activity, Bundle savedInstanceState) {
		super(activity, savedInstanceState);
		this.activity = activity;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		// 刷新未读信箱
		tn_message_refresh_btn = findViewById(R.id.tn_message_refresh_btn);
		tn_refresh_icon = findViewById(R.id.tn_refresh_icon);
		tn_refresh_txt = (TextView)findViewById(R.id.tn_refresh_txt);
		// Views are looked up here, so onCreate must run before any click reaches
		// refreshMessageBox.
		tn_message_refresh_btn.setOnClickListener(onClickListener);
	}

	@Override
	protected void onViewClicked(View v) {
		switch (v.getId()){
		case R.id.tn_message_refresh_btn: refreshMessageBox(); break;
		}
	}
	
	/**
	 * 刷新函数
	 */
	private void refreshMessageBox(){
		// A one-element array lets the anonymous listener and handler share one mutable flag.
		// False keeps the animation looping; true lets it stop after its current run.
		final boolean []stop = new boolean[1];
		stop[0] = false;
		//消息框提示
		showToast("正在获取未读信件");
		final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.tn_refresh_loading);
		//动画监听器
		animation.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation animation) {
			}
			// Restarting on each end makes the animation loop; once the flag is set, the current
			// run finishes and is not restarted.
			public void onAnimationEnd(Animation animation) {
				if (! stop[0]){
					tn_refresh_icon.startAnimation(animation);
				}
			}
			public void onAnimationRepeat(Animation animation) {
			}
        });
        //开启动画
        tn_refresh_icon.startAnimation(animation);
        
		//信息处理
        final Handler handler = new Handler() {  
            // Runs on the UI thread that created the handler. Each refresh sends exactly one
            // message, which both ends the animation loop and shows the result toast.
            public void handleMessage(Message msg) {  
            	stop[0] = true;
                String text = msg.obj.toString();
                showToast(text);
            }  
        };
        //任务
        Runnable task = new Runnable() {  
            public void run() {
                try {
					// A fixed 5 * 1000 ms wait before the request; if interrupted, the fetch still
					// goes ahead.
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}  
				Account account = AppFactory.getSession().copy();
				NetResult<ArrayList<com.valravik.domain.Message>> netResult = NetAccess.getOfflineMessage(account.getUsrId(), account.getPassword(), 10);
				Context context = ActivityGlobal.getContext();
				// The count toast is sent before saving, so it counts every message received,
				// including those from the user that are skipped below.
				if(netResult.isSuccess() && netResult.getResult().size() > 0){
					final ArrayList<com.valravik.domain.Message>msgs = netResult.getResult();
					HandlerUtil.send(handler, 0, new StringBuilder().append("获取到").append(msgs.size()).append("条未读信件。").toString());
					boolean isPlayAudio = false;
					for (com.valravik.domain.Message msg : msgs) {
						// Each message has its own try, so an exception with one is swallowed and
						// the rest are still processed.
						try {
							if(! account.getUsrId().equals(msg.getSenderId())){
								msg.setReceiverName(QueueReadEmailUtil.getReciverName());
								msg.setSenderName(QueueReadEmailUtil.getSenderName(context, msg.getSenderId()));
								boolean ret = MessageDao.get().save(msg);
								// Only a message that saved with true and got a positive id
								// triggers the sound and the broadcast.
								if(ret && msg.getId() > 0){
									// The sound plays at most once per batch, and each broadcast
									// carries isPlay false.
									if(! isPlayAudio){
										NotificationConfig.playAudio(context);
										isPlayAudio = true;
									}
									Intent intent = new Intent("valravik.intent.action.RECEIVED_MESSAGE");
									intent.putExtra("message", msg);
									intent.putExtra("isPlay", false);
									context.sendOrderedBroadcast(intent, null);
								}
							}
						} catch (Exception e) {
						}  
					}  
				} else {
					HandlerUtil.send(handler, 0, "没有获取到未读信件。");
				}  
            }  
        };
        // As a daemon the thread does not keep the process alive, and it runs at the lowest
        // scheduling priority.
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();  
	}
}
