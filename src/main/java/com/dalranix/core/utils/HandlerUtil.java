/*
 * Posts a message with a what code, and optionally an obj payload, to a Handler's queue;
 * handleMessage runs later on the handler's thread.
 */
package com.dalranix.core.utils;

import android.os.Handler;

/**
 * 向Handler发送消息
 */
public class HandlerUtil {

	public static void send(Handler handler, int what) {
		handler.sendEmptyMessage(what);
	}

	public static void send(Handler handler, int what, Object obj) {
		handler.sendMessage(handler.obtainMessage(what, obj));
	}
}
