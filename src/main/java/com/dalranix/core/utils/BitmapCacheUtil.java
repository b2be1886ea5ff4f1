/*
 * Caches decoded bitmaps by file path with manual reference counting: read decodes on a miss and
 * hands out the bitmap, recycle(path) releases one reference, and recycleMemory recycles
 * everything. When tracked size exceeds maxSize or the entry count exceeds maxCount, a
 * low-priority thread evicts the least-read unreferenced entries. Map and counter access is
 * synchronized on mLock.
 */
package com.dalranix.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BitmapCacheUtil {

	/**
	 * ONCE_CLEAR_COUNT is a fifth of maxCount, so maxCount 50 gives sweeps of 10 evictions.
	 */
	public BitmapCacheUtil(int maxCount, int maxSize) {
		this.maxCount = maxCount;
		this.maxSize = maxSize;
		ONCE_CLEAR_COUNT = maxCount / 5;
	}

	/**
	 * A hit and a fresh decode both go through cache.get(), so every returned bitmap adds one
	 * reference that the caller releases with recycle(path); a file that fails to decode returns
	 * null and is not cached.
	 */
	public Bitmap read(String path) {
		synchronized (mLock) {
			CacheBitmap cache = readFromCache(path);
			if (cache == null) {
				Bitmap bm = BitmapFactory.decodeFile(path);
				if (bm == null) {
					return null;
				}
				cache = new CacheBitmap(bm, path);
				CACHE.put(path, cache);
				// Size is counted in bytes of the source file, not of the decoded pixels.
				currentCacheSize += cache.getByteCount();
				startArrangeCache();
			}
			System.out.println("dddddddddxxxxxx read "+CACHE.size());
			return cache.get();
		}

	}

	public void recycle(String path) {

		synchronized (mLock) {
			CacheBitmap cache = CACHE.get(path);
			if (cache != null) {
				cache.unRef();
			}
			System.out.println("dddddddddxxxxxx recycle "+CACHE.size());
		}
	}

	public void recycleMemory() {

		synchronized (mLock) {
			for (String key : CACHE.keySet()) {

				CacheBitmap drawable = CACHE.get(key);
				drawable.recycle();
			}
			currentCacheSize = 0;
			CACHE.clear();
			System.out.println("dddddddddxxxxxx recycleMemory "+CACHE.size());
		}
	}

	/**
	 * The entry leaves the map in every case, but its size is subtracted and its bitmap recycled
	 * only when no references remain.
	 */
	private void removeCache(String path) {
		synchronized (mLock) {
			CacheBitmap cache = CACHE.remove(path);
			if (cache != null && cache.refCount() <= 0) {
				currentCacheSize -= cache.getByteCount();
				cache.recycle();
			}
			System.out.println("dddddddddxxxxxx removeCache "+CACHE.size());
		}
	}

	private void clearUnlessUse() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mLock) {
					System.out.println("dddddddddxxxxxx clearUnlessUse start "+CACHE.size());
					ArrayList<CacheBitmap> list = new ArrayList<>();
					for (String key : CACHE.keySet()) {

						CacheBitmap cache = CACHE.get(key);
						if (cache.refCount() <= 0) {
							list.add(cache);
						}
					}
					System.out.println("dddddddddxxxxxx clearUnlessUse list size "+list.size());
					// Evicts only when more than ONCE_CLEAR_COUNT + 5 entries are unreferenced;
					// with maxCount 50 that means at least 16, and the 10 with the lowest useCount
					// are removed.
					if (list.size() > ONCE_CLEAR_COUNT+5) {
						Collections.sort(list, comparator);
						for (int i = 0; i < ONCE_CLEAR_COUNT; i++) {
							CacheBitmap cache = list.get(i);
							if (cache != null) {
								removeCache(cache.path());
							}
						}
						list.clear();
					}
					System.out.println("dddddddddxxxxxx clearUnlessUse end "+CACHE.size());
				}

				// Cleared when the sweep ends so a later read can schedule another.
				startArrangeCache = false;
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private void startArrangeCache() {
		synchronized (mLock) {
			// The flag keeps a second sweep from being scheduled while one is pending.
			if (!startArrangeCache) {
				if (currentCacheSize > maxSize || getCacheCount() > maxCount) {
					startArrangeCache = true;
					System.out.println("dddddddddxxxxxx startArrangeCache "+CACHE.size());
					clearUnlessUse();
				}
			}
		}
	}

	private int getCacheCount() {
		synchronized (mLock) {
			return CACHE.size();
		}
	}

	/**
	 * An entry whose bitmap was recycled elsewhere is dropped and treated as a miss, so read
	 * decodes the file again.
	 */
	private CacheBitmap readFromCache(String path) {

		synchronized (mLock) {
			System.out.println("dddddddddxxxxxx readFromCache "+CACHE.size());
			CacheBitmap cache = CACHE.get(path);
			if (cache != null && cache.bitmap != null) {
				if (cache.bitmap.isRecycled()) {
					removeCache(path);
				} else {
					return cache;
				}
			}
			return null;
		}
	}

	class CacheBitmap {
		private Bitmap bitmap;
		private String path;
		private int useCount = 0;
		private int ref = 0;
		private int byteCount = -1;

		CacheBitmap(Bitmap bitmap, String path) {
			this.bitmap = bitmap;
			this.path = path;
		}

		public String path() {
			return path;
		}

		public int refCount() {
			return ref;
		}

		public Bitmap get() {
			useCount++;
			ref++;
			return bitmap;
		}

		public void recycle() {
			path = null;
			bitmap.recycle();
		}

		/**
		 * File length is read on first call and cached; recycle nulls path, so this first call has
		 * to come before recycle, as read does.
		 */
		public int getByteCount() {
			if (-1 == byteCount) {
				byteCount = (int) new File(this.path).length();
			}
			return byteCount;
		}

		public void unRef() {
			ref--;
		}

		public int useCount() {
			return useCount;
		}
	}

	private final Object mLock = new Object();
	private final HashMap<String, CacheBitmap> CACHE = new HashMap<String, CacheBitmap>();
	private int maxCount = 50;
	private int maxSize = 2 * 1024 * 1024;
	private int currentCacheSize = 0;
	private int ONCE_CLEAR_COUNT = maxCount / 5;
	/**
	 * Orders ascending by useCount so the least-read entries come first; null or identical entries
	 * compare equal.
	 */
	private Comparator<CacheBitmap> comparator = new Comparator<CacheBitmap>() {

		public int compare(CacheBitmap lhs, CacheBitmap rhs) {
			return lhs == rhs || lhs == null || rhs == null ? 0
					: (lhs.useCount() > rhs.useCount() ? 1
							: (lhs.useCount() < rhs.useCount() ? -1 : 0));
		}
	};
	private boolean startArrangeCache = false;
}
