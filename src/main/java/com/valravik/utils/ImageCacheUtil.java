/*
 * Caches images from network URLs in memory as soft references and on disk under cache_path, with
 * each file named by ValravikUtil.md5 of its URL. getDrawable checks memory first. On a miss,
 * postLoadImage either reads an existing disk file at once or queues a download on the thread
 * pool. The download is written to temp_path, then renamed into place. A Handler built in
 * postLoadImage then caches the image and calls callBack or tagCallBack. loadedList stops a URL
 * from being queued twice, and release recycles cached bitmaps, clears state and shuts the pool
 * down.
 */
package com.valravik.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;

import com.dalranix.core.utils.AndroidFileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片缓存
 * 
 * 图片加载与管理工具
 * <p>1. 图片以软引用缓存在内存中，并以URL的MD5为文件名存储在本地；
 * <p>2. 第一次加载时从网络下载，再次加载相同URL时直接从本地或内存读取；
 * <p>3. 加载回调均在UI线程，但应该在使用完该工具后将其释放。
 * 
 */
public class ImageCacheUtil<T> {
	// 图片缓存位置
	private static final String cache_path = "/sdcard/.TN/.IMAGE_LOADER/";
	// 图片缓存临时文件夹
	private static final String temp_path = cache_path + "temp/";

	// 过期日志，一个月
	private static final long expired_time = 30 * 24 * 3600000L;
	// 线程池
	private final ExecutorService threadPool;
	// 图片缓存
	private final HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	// 已经请求加载的key
	private final HashSet<String> loadedList = new HashSet<String>();
	// 回调
	private CallBack callBack;
	/**
	 * Set only by the tag constructor. The same tags array is passed back unchanged on every
	 * success.
	 */
	private TagCallBack<T> tagCallBack;
	private T[] tags;

	/**
	 * 构造工具
	 * 
	 * @param thread_num
	 *            运行线程数，小于等于0时按1处理
	 * @param callBack
	 *            回调
	 */
	public ImageCacheUtil(int thread_num, CallBack callBack) {
		// Zero or negative thread counts become a single thread.
		threadPool = Executors.newFixedThreadPool(thread_num <= 0 ? 1
				: thread_num);
		// 设置回调
		this.callBack = callBack;
		// 创建相关文件夹
		new File(cache_path).mkdirs();
		// Downloads are first written here, so a file under cache_path is only ever a finished
		// copy.
		new File(temp_path).mkdirs();
	}

	/**
	 * Chains with a null CallBack, so successes reach only tagCallBack.
	 */
	public ImageCacheUtil(int thread_num, TagCallBack<T> tagCallBack, T... tags) {
		this(thread_num, (CallBack) null);
		this.tagCallBack = tagCallBack;
		this.tags = tags;
	}

	/**
	 * Defaults to five download threads.
	 */
	public ImageCacheUtil(CallBack callBack) {
		this(5, callBack);
	}

	/**
	 * 从指定URL路径读取图片，该图片如果此前读取过，将会很快的显示，否则将会有一定时间的等待
	 * 
	 * @param url
	 *            网络路径，非网络路径不会被加载
	 * @return 缓存中有图片则直接返回，否则开启线程异步加载并返回默认图片
	 */
	public Drawable getDrawable(String url, Drawable defDraw) {
		SoftReference<Drawable> srd = get(url);
		Drawable result;
		// 内存中有缓存
		if (srd != null) {
			result = srd.get();
			// The garbage collector has cleared this image. Removing the URL from loadedList lets
			// postLoadImage request it again instead of skipping it as already requested.
			if (result == null) {
				// 从此前加载队列中移除
				markNoLoad(url);
				result = defDraw;
			}
		} else {
			// 默认图片
			result = defDraw;
		}
		// 表明需要进行加载来取代默认图片
		if (result == defDraw) {
			// postLoadImage returns a drawable only when the file was already on disk. When it
			// queues a download or skips the URL, it returns null.
			result = postLoadImage(url);
		}
		return result != null ? result : defDraw;
	}

	/**
	 * 释放
	 */
	public void release() {
		synchronized (imageCache) {
			for (String s : imageCache.keySet()) {
				SoftReference<Drawable> srd = imageCache.get(s);
				Drawable drawable = srd.get();
				// Only BitmapDrawable bitmaps are recycled. Any drawable handed out earlier must
				// no longer be displayed after release.
				if (drawable != null && (drawable instanceof BitmapDrawable)) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					bitmap.recycle();
				}
			}
			imageCache.clear();
			synchronized (loadedList) {
				loadedList.clear();
			}
			// Downloads still finishing check callBack when their message arrives, so they report
			// nothing to it after this.
			callBack = null;
			// Queued tasks may still run. Any later download request on this instance is rejected
			// by the shut-down pool.
			threadPool.shutdown();
			System.gc();
		}
	}

	/**
	 * 从缓存读取
	 */
	private SoftReference<Drawable> get(String url) {
		// 从缓存中读取
		synchronized (imageCache) {
			return imageCache.get(url);
		}
	}

	/**
	 * 加载该URL到缓存，并返回该URL的图像内容，如果该URL所标志的图片存储在存储空间中，将直接读取并返回，
	 * 否则就将在网络异步加载，加载完成后回调
	 * {@link ImageCacheUtil.CallBack#success(String, SoftReference)}
	 * 
	 * @param url
	 *            URL
	 * @return 返回图片当缓存图片内容
	 */
	private Drawable postLoadImage(String url) {
		Drawable drawable = null;
		// The check, mark and load run under one lock, so concurrent calls cannot queue the same
		// URL twice. A URL stays in loadedList after success or failure until markNoLoad or
		// release removes it, so each instance requests a given URL at most once until then.
		// Non-http(s) URLs are ignored and give null.
		synchronized (loadedList) {
			// 获得的是网络链接，且尚未添加到工作队列中
			if (URLUtil.isNetworkUrl(url) && !loadedList.contains(url)) {
				// 添加到已加载URL中
				loadedList.add(url);
				// 文件存储URL
				String filePath = getFilePath(url);
				// 文件名
				File file = new File(filePath);
				// 文件存在，直接返回
				if (file.exists()) {
					// This disk read runs on the calling thread. If the file cannot be decoded,
					// the result is null and getDrawable falls back to defDraw.
					drawable = Drawable.createFromPath(filePath);
					SoftReference<Drawable> srd = new SoftReference<Drawable>(
							drawable);
					// 丢入缓存
					synchronized (imageCache) {
						imageCache.put(url, srd);
					}
					// 如果文件超过一个月未更新，则删除该文件
					long lastTime = file.lastModified();
					// lastModified gives 0 when the time is unknown, and the 100 threshold skips
					// deleting such files. An expired file (older than 2,592,000,000 ms, 30 days)
					// is still shown this time; it is only deleted so the next uncached request
					// downloads it again.
					if (lastTime > 100
							&& System.currentTimeMillis() - lastTime > expired_time) {
						file.delete();
					}
				}
				// 文件不存在，需要下载
				else {
					// The Handler is bound to the Looper of the thread calling getDrawable, so
					// callbacks and decoding of downloaded files run on that thread. That thread
					// must have a Looper.
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							// 结束下载，成功
							case 0: {
								String[] ss = (String[]) msg.obj;
								String url2 = ss[1];
								// The downloaded file is decoded here. A failed decode still
								// stores and reports a reference that holds null.
								SoftReference<Drawable> srd = new SoftReference<Drawable>(
										Drawable.createFromPath(ss[0]));
								synchronized (imageCache) {
									imageCache.put(url2, srd);
								}
								if (callBack != null) {
									// The image is put in the cache first, so a callback that
									// calls getDrawable gets it from memory.
									callBack.success(url2, srd);
								}
								if(tagCallBack != null){
									tagCallBack.success(url2, srd, tags);
								}
							}
								break;
							// 结束下载，失败
							case 4:
								if (callBack != null) {
									String url2 = (String) msg.obj;
									callBack.failure(url2);
								}
								break;
							}
						}
					};
					TagRunnable runnable = new TagRunnable() {
						@Override
						public void run() {
							Handler handler = (Handler) getTag();
							String url2 = (String) getTag1();
							String storeFilePath = (String) getTag2();
							if (download(storeFilePath, url2) != null) {
								handler.sendMessage(handler.obtainMessage(0,
										new String[] { storeFilePath, url2 }));
							} else {
								// 下载失败
								handler.sendMessage(handler.obtainMessage(4,
										url2));
							}
						}

						/**
						 * 下载图片保存到指定目录
						 * 
						 * @param filepath
						 * @param url
						 */
						String download(String filepath, String url) {
							// Each download gets its own random temp file, so concurrent downloads
							// never write to the same file. The file is renamed onto filepath only
							// after copyToFile reports success.
							try {
								// 尝试写入数据
								File tempFile = new File(temp_path,
										UUID.randomUUID().toString());
								// 首先写入到临时文件夹中下载，如果下载完成则移动到目标文件
								if (AndroidFileUtils.copyToFile(new URL(url)
										.openStream(), tempFile)) {
									// 下载完毕，结束
									File file = new File(filepath);
									// Any existing file at the target is deleted first so the
									// rename takes its place.
									file.delete();
									tempFile.renameTo(file);
								} else {
									// A null return makes run send a failure message with what 4.
									filepath = null;
								}
							} catch (IOException e) {
								filepath = null;
							}
							// 下载完毕
							return filepath;
						}
					};
					// The handler, URL and target path must be stored before execute, because run
					// reads them back from these slots.
					runnable.setTag(handler);
					runnable.setTag1(url);
					runnable.setTag2(filePath);
					// 开始执行
					threadPool.execute(runnable);
				}
			}
		}

		return drawable;
	}

	/**
	 * 标志该URL不在已经加载的队列中
	 * 
	 * @param url
	 */
	private void markNoLoad(String url) {
		synchronized (loadedList) {
			loadedList.remove(url);
		}
	}

	private static String getFilePath(String url) {
		// The cache file has no extension: cache_path followed by the md5 string of the URL.
		return cache_path + ValravikUtil.md5(url);
	}

	/**
	 * 加载一个图片到内存中
	 * 
	 * @param url
	 * @param callBack
	 */
	public static void load(String url, CallBack callBack) {
		// Each call creates its own one-thread pool, shut down once the request has been queued.
		ImageCacheUtil<Object> util = new ImageCacheUtil<Object>(1, callBack);
		// A fresh instance has an empty memory cache and defDraw is null, so a non-null result
		// means the file was read from disk. Otherwise a download is queued and reported later
		// through the handler.
		Drawable drawable = util.getDrawable(url, null);
		// The download already queued still runs to completion after shutdown.
		util.threadPool.shutdown();
		if (drawable != null) {
			SoftReference<Drawable> srd = util.get(url);
			// In the disk case, success is called at once on the calling thread.
			callBack.success(url, srd);
		}
	}

	/**
	 * 加载一个图片到内存中
	 * 
	 * @param url
	 * @param callBack
	 */
	public static <T> void load(String url, TagCallBack<T> callBack, T... tags) {
		// The callback is passed as tagCallBack, so the three-argument success receives the
		// result.
		ImageCacheUtil<T> util = new ImageCacheUtil<T>(1, callBack, tags);
		Drawable drawable = util.getDrawable(url, null);
		util.threadPool.shutdown();
		if (drawable != null) {
			callBack.success(url, util.get(url), tags);
		}
	}

	/**
	 * 添加文件到缓存，该方法将会重命名文件，并且此后该文件可能无法访问，请在转移过程中尽量仅使用URL来加载
	 * 
	 * @param url
	 * @param filePath
	 */
	public static void putToCache(String url, String filePath) {
		// Moves the file to the cache path for this URL, so later loads of the URL read it from
		// disk without downloading. A path that does not exist is ignored.
		File file = new File(filePath);
		if (file.exists()) {
			String path = getFilePath(url);
			// cache_path is absolute, so this is equal only when the file is already in its cache
			// location.
			if (!file.getAbsolutePath().equals(path)) {
				file.renameTo(new File(path));
			}
		}
	}

	/** see {@link #putToCache(String, String)} */
	public static void putToCache(String url, File file) {
		if (file != null) {
			String filePath = file.getAbsolutePath();
			putToCache(url, filePath);
		}
	}

	/**
	 * 存储当前任务，用于参数传递
	 */
	abstract class TagRunnable implements Runnable {

		/**
		 * Three untyped slots. The generic getters cast to whatever type the caller assigns, so a
		 * mismatch surfaces as a ClassCastException at that assignment.
		 */
		@SuppressWarnings("unused")
		private Object t, t1, t2;

		public <T> void setTag(T t) {
			this.t = t;
		}
		public <T> T getTag() {
			return (T) t;
		}
		public <T> void setTag1(T t) {
			this.t1 = t;
		}
		public <T> T getTag1() {
			return (T) t1;
		}
		public <T> void setTag2(T t) {
			this.t2 = t;
		}
		public <T> T getTag2() {
			return (T) t2;
		}
	}

	/**
	 * 加载图片相关回掉
	 */
	public static abstract class CallBack {

		// 加载失败
		public void failure(String url) {
		}

		// 调用成功
		public abstract void success(String url, SoftReference<Drawable> srd);

	}
	/**
	 * 加载图片相关回掉
	 */
	public static abstract class TagCallBack<T> extends CallBack{

		/**
		 * Final and empty, so a TagCallBack only receives results through the tags variant below.
		 */
		@Override
		public final void success(String url, SoftReference<Drawable> srd) {
		}

		@Override
		public void failure(String url) {
		}
		
		// 调用成功
		public abstract void success(String url, SoftReference<Drawable> srd, T... t);
		
	}
}
