/*
 * Schedules delayed callbacks keyed by a string: execute sets the delay and key, interrupts any
 * thread still registered under that key, then starts the new one. Each Action sleeps on its own
 * thread, then hands its Handler to HandlerUtil.send.
 */
package com.dalranix.core.utils;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class ActionUtil {

	public static void execute(String key, int afterExecute, Action action) {
		action.afterExecute = afterExecute;
		action.key = key;
		Action act = datas.get(key);
		if (act != null) {
			act.shutdown();
			datas.remove(key);
		}
		datas.put(key, action);
		action.start();
	}

	private static HashMap<String, Action> datas = new HashMap<String, Action>();

	public abstract static class Action extends Thread {
		private String key;
		private int afterExecute = -1;
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onExecute();
			}
		};

		@Override
		public void run() {
			try {
				// An interrupt during this sleep ends the thread without sending.
				Thread.sleep(afterExecute);
				HandlerUtil.send(handler, 0, key);
			} catch (InterruptedException e) {
			}
		}

		private void shutdown() {
			this.interrupt();
		}

		protected abstract void onExecute();
	}

}
