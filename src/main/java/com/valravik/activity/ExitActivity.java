/*
 * Shuts the app down: on start it stops mail receiving and location recording, finishes every
 * activity in the shared set, sends the user to the home screen and finishes itself. When started
 * with the exit_dont_rev_message extra set to true it also kills its own process.
 * executeClearLoginOut separately wipes stored permissions, account data and third-party login.
 */
package com.valravik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.dalranix.core.third.qq.weibo.LoginDialogUtils;
import com.valravik.factory.AppFactory;
import com.valravik.factory.Permission;
import com.valravik.utils.ConnectionChangeReceiver;
import com.valravik.utils.RecordLocationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ExitActivity extends TnActivity{
	
	/**
	 * Static, so every caller in the process shares one set.
	 */
	public static Set<Activity> activitys = new HashSet<Activity>();//需要关闭的窗口集合

	private boolean exitService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false, so a plain start exits without killing the process.
		exitService = getIntent().getBooleanExtra("exit_dont_rev_message", false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//停止接收邮件
		ConnectionChangeReceiver.stop(this);
		//停止位置记录
		RecordLocationUtil.stopRecord(this);
		//清除上次的位置信息
		RecordLocationUtil.clearLastLoc();
		//关闭所有的Activity;
		finishActivity(null);
		//回到桌面
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
		System.gc();
		finish();
		// The home intent is already sent and finish() already called before the process is
		// killed.
		if(exitService){
			Process.killProcess(Process.myPid());
		    System.exit(0);
		}
	}
	
	/**
	 * A null list finishes every activity in the set; otherwise those in the list are kept open.
	 */
	public static void finishActivity(ArrayList<Activity> without){
		for (Activity activity : activitys) {
			if(without == null){
				activity.finish();
			}else{
				if(!without.contains(activity)){
					activity.finish();
				}
			}
		}
	}

	/**
	 * 清空、注销信息，将所有的信息清空，让下次登陆的时候重新开始
	 */
	public static void executeClearLoginOut(Context context){
		//清空权限信息
		Permission.getTNPermissionSharedPreferences().edit().clear().commit();
		//清空账户信息
		AppFactory.getTNSharedPreferences().edit().clear().commit();
		//清除第三方登陆信息
		LoginDialogUtils.clear(context);
	}
	
}
