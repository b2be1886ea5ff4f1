/*
 * Downloads each network file once per URL hash and hands the local file path to every caller
 * waiting for it. load groups requests by hash in fac. The first request for a hash starts an
 * ExeThread, and later requests join its set while that thread runs. The thread reuses a file
 * younger than EXPIRED_TIME or downloads straight to the path. It then posts a message to each
 * waiter's Callback handler and removes the hash from fac, so the next load starts fresh.
 */
package com.valravik.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalranix.core.utils.AndroidFileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * 高效的图片加载器
 */
public abstract class ImageLoader {
	// 存储地址
	private static String IMAGE_SAVE_PATH = "/sdcard/.TN/.IMAGE_LOADER/";
	// 过期时间，5日
	private static int EXPIRED_TIME = 5 * 24 * 3600000;

	static {
		// 如果不存在，则创建该目录
		File file = new File(IMAGE_SAVE_PATH);
		// Runs once when the class loads, so the folder exists before any download writes to it.
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	// 并发，防止同一个URL被多次加载
	private static final Hashtable<String, HashSet<Param>> fac = new Hashtable<String, HashSet<Param>>();

	// 获取一个网络文件
	public static void load(String url, Object data, Callback callback) {
		// URL有效，则开始下载
		if (url != null) {
			// The lookup and the insert share one lock with ExeThread's notify and remove steps,
			// so a URL is never given two threads at once.
			synchronized (fac) {
				String filepath = getFilePath(url);
				// IMAGE_SAVE_PATH ends with '/', so this is exactly the md5 string of the URL.
				String md5Value = filepath.substring(filepath.lastIndexOf('/') + 1);
				// 如果工作队列中已经存在该URL，则直接添加到后面即可
				if (fac.get(md5Value) != null) {
					HashSet<Param> params = fac.get(md5Value);
					// 此时因为还没有调用回调，还没有将其删除
					if (params != null) {
						// Param does not override equals, so each call adds its own entry, and
						// repeated calls with the same data and callback are each notified.
						params.add(new Param(data, callback));
					}
				}
				// 否则则需要启动下载线程
				else {
					HashSet<Param> hsp = new HashSet<Param>();
					hsp.add(new Param(data, callback));
					fac.put(md5Value, hsp);
					// 开始下载图片
					new ExeThread(filepath, url, md5Value).start();
				}
			}
		}
	}

	private static String getFilePath(String url) {
		return IMAGE_SAVE_PATH + md5(url);
	}

	/** 回调需要传入参数和回调对象 */
	private static class Param {
		@SuppressWarnings("unused")
		Object data;
		@SuppressWarnings("unused")
		Callback callback;

		private Param(Object data, Callback callback) {
			this.data = data;
			this.callback = callback;
		}
	}

	public static abstract class Callback {
		public static final int IMAGE_LOADER_CALLBACK = 49804;
		
		public static final String FILE_NAME = "filename";

		public abstract void onLoad(String filepath, Object data);

		/**
		 * The Handler is created when the Callback is constructed and bound to that thread's
		 * Looper. A Callback must be built on a thread with a Looper, and onLoad runs there.
		 */
		private Handler uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Object data = msg.obj;
				// The data travels as the message object and the path travels in the bundle under
				// FILE_NAME.
				String filepath = msg.getData().getString(FILE_NAME);
				onLoad(filepath, data);
			}
		};

		public Handler getHandler() {
			return uiHandler;
		}
	}

	private static class ExeThread extends Thread {
		private String filepath;
		private String url;
		private String md5Value;

		ExeThread(String filepath, String url, String md5Value) {
			this.filepath = filepath;
			this.url = url;
			this.md5Value = md5Value;
		}

		public void run() {
			String result = checkFromLocal(filepath);
			// 已经完成了下载，文件已被放在对应的位置
			if (result != null) {
				onLoad(result);
			}
			// 否则需要进行下载
			else {
				result = download(filepath, url);
				// 下载成功
				if (result != null) {
					// On a failed download no callback is called. The entry is still removed
					// below, so a later load tries again.
					onLoad(result);
				}
			}
			// 将当前任务从工作列表中移除
			synchronized (fac) {
				// Removing the hash ends this round. Waiters added after this point start a new
				// thread.
				fac.remove(md5Value);
			}
		}

		/**
		 * 下载图片保存到指定目录
		 * 
		 * @param filepath
		 * @param url
		 */
		private String download(String filepath, String url) {
			try {
				// 尝试写入数据
				File tempFile = new File(filepath);
				// copy成功写入
				if (AndroidFileUtils.copyToFile(new URL(url).openStream(), tempFile)) {
					// 下载完毕，结束
				} else {
					// copyToFile reported failure, so null tells run not to notify anyone.
					filepath = null;
				}
			} catch (IOException e) {
				filepath = null;
			}
			// 下载完毕
			return filepath;
		}

		// 回调 找到所有的回调对象发送对应的Handler消息
		private void onLoad(String filepath) {
			synchronized (fac) {
				HashSet<Param> params = fac.get(md5Value);
				if (params != null) {
					for (Param param : params) {
						Handler handler = param.callback.getHandler();
						// The message object is each waiter's own data, so waiters sharing one
						// download still get their own payload.
						Message msg = handler.obtainMessage(Callback.IMAGE_LOADER_CALLBACK, param.data);
						Bundle bundle = new Bundle();
						bundle.putString(Callback.FILE_NAME, filepath);
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			}
		}

		private String checkFromLocal(String filepath) {
			File file = new File(filepath);
			if (!file.exists()) {
				filepath = null;
			} else {
				long lastTime = file.lastModified();
				// EXPIRED_TIME is 5 × 24 × 3,600,000 = 432,000,000 ms, which fits in an int. An
				// older file is deleted and downloaded again.
				if (System.currentTimeMillis() - lastTime > EXPIRED_TIME) {
					file.delete();
					filepath = null;
				}
			}
			return filepath;
		}

	}

	/** MD5摘要 */
	@SuppressWarnings("unused")
	private static String md5(String src) {
		// Each digest byte becomes two lowercase hex digits, giving 32 characters; e.g. byte -1
		// becomes 255 and then "ff", and byte 10 becomes "0a". If MD5 is unavailable, null is
		// returned.
		String hex = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(src.getBytes());
			byte b[] = md.digest();
			int i;
			StringBuffer buf = new StringBuffer();
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			hex = buf.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return hex;
	}

}
