/*
 * Registers, once per process, a receiver for connectivity broadcasts that only logs the new
 * state. Its availability and wifi answers come from ActivityGlobal.
 */
package com.dalranix.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.valravik.ui.ActivityGlobal;

/**
 * 网络状态
 */
public class NetworkUtils {

	private static boolean started = false;

	private static BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.log("network changed, available=" + isAvailable(context) + " wifi=" + isWifi(context));
		}
	};

	/**
	 * 开始监听网络变化
	 */
	public static synchronized void start() {
		// synchronized together with started keeps the receiver from being registered twice on the
		// application context.
		if (!started) {
			ActivityGlobal.getContext().registerReceiver(networkReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			started = true;
		}
	}

	/**
	 * The context argument is unused; the answer is whether ActivityGlobal.networkAvailable
	 * returns non-null.
	 */
	public static boolean isAvailable(Context context) {
		return ActivityGlobal.networkAvailable() != null;
	}

	public static boolean isWifi(Context context) {
		return ActivityGlobal.isWIFI(ActivityGlobal.networkAvailable());
	}
}
