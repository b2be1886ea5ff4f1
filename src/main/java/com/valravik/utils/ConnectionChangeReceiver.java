/*
 * Registers one process-wide connectivity broadcast receiver through the application context.
 * While the app's own task is in front, it opens AlertDialogActivity suggesting a photo
 * compression setting that suits the new network. Static flags track whether the receiver is
 * registered and the last network type that raised a prompt, so registration isn't repeated and a
 * type prompts only once in a row. start skips MainActivity, while stop unregisters for any
 * caller.
 */
package com.valravik.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valravik.R;
import com.valravik.activity.AlertDialogActivity;
import com.valravik.activity.MainActivity;
import com.valravik.factory.AppFactory;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;

import java.util.List;

/**
 * 网络变化通知提供广播
 */
public final class ConnectionChangeReceiver {
	/**
	 * Starts at -1 so the first network seen can prompt. It is updated only when a prompt is
	 * shown.
	 */
	private static int networkType = -1;
	private static boolean connectionChangeReceiverRegister = false;
	
	private static BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 只在本应用处于前台时处理
			ActivityManager mActivityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the topmost task is returned, which is enough for the foreground check.
			List<ActivityManager.RunningTaskInfo> rti = mActivityManager
					.getRunningTasks(1);
			// Only the top task is checked, and the event is ignored unless its package is
			// "com.valravik".
			ActivityManager.RunningTaskInfo info = rti.get(0);
			String packageName = info.topActivity.getPackageName();
			if (!"com.valravik".equals(packageName)) {
				return;
			} else {
				NetworkInfo ni = ActivityGlobal.networkAvailable();
				String photoCompress = AppFactory.getPhotoCompress();
				boolean wifi = ActivityGlobal.isWIFI(ni);
				// No prompt is needed when the setting already suits the network: high compression
				// on Wi-Fi, or low compression off Wi-Fi. With no network (ni null), nothing is
				// shown either.
				boolean flag2 = wifi
						&& Config.PHOTO_COMPRESS_HIGH.equals(photoCompress) ;
				boolean flag3 = !wifi
						&& Config.PHOTO_COMPRESS_LOW.equals(photoCompress);
				if (!flag2 && !flag3 && ni != null) {
					if (!ActivityGlobal.alreadyAlertDialog()&&ni.getType()!=networkType) {
						networkType = ni.getType();
						Intent intentMainAct = new Intent();
						// The receiver's context is not an Activity, so starting an activity needs
						// a new task.
						intentMainAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentMainAct.putExtra("wifi", wifi);
						intentMainAct.putExtra(
								"msg",
								context.getString(wifi ? R.string.wifi_compress
										: R.string.no_wifi_compress));
						// 1-failure quit app;2-view mobile dialog;3-view
						// compress dialog
						intentMainAct.putExtra(Constants.ACTION, 3);
						intentMainAct
								.setClass(context, AlertDialogActivity.class);
						context.startActivity(intentMainAct);
					}
				}
			}
		}
	};
	
	/**
	 * 启动网络广播
	 * @param activity
	 */
	public static void start(Activity activity){
		if(!(activity instanceof MainActivity)){
			registerConnectionChangeReceiver(true);
		}
	}
	/**
	 * 停止网络广播
	 * @param activity
	 */
	public static void stop(Activity activity){
		registerConnectionChangeReceiver(false);
	}
	
	/**
	 * 注册/取消注册监听网络改变广播
	 * 
	 * @param isReg
	 */
	private static void registerConnectionChangeReceiver(boolean isReg) {
		if (isReg) {
			if (!connectionChangeReceiverRegister) {
				ActivityGlobal.getContext().registerReceiver(
						connectionChangeReceiver,
						new IntentFilter(
								ConnectivityManager.CONNECTIVITY_ACTION));
				connectionChangeReceiverRegister = true;
			}

		} else {
			if (connectionChangeReceiverRegister) {
				// A failed unregister is ignored and the flag is still cleared, so a later start
				// registers again.
				try {
					ActivityGlobal.getContext().unregisterReceiver(
							connectionChangeReceiver);
				} catch (Exception e) {
				}
				connectionChangeReceiverRegister = false;
			}
		}
	}

}
