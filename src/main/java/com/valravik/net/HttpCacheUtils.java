/*
 * Static in-memory cache of response strings keyed by NetMethod. getResult returns an entry
 * whatever its age, so only has applies the expiry.
 */
package com.valravik.net;

import java.io.Serializable;
import java.util.Hashtable;

public final class HttpCacheUtils {
	private static Hashtable<NetMethod, Cache> caches = new Hashtable<NetMethod, Cache>();
	/**
	 * Thirty minutes: 30 * 60 * 1000 = 1,800,000 ms.
	 */
	private static final long EXPIRED_TIME = 30 * 60 * 1000;

	public static boolean has(NetMethod method) {
		Cache cache = caches.get(method);
		long time = System.currentTimeMillis();
		// An entry is fresh only while its age is strictly below the limit, so an entry exactly 30
		// minutes old is not served.
		return caches.containsKey(method) && cache != null
				&& cache.getResult() != null
				&& time - cache.getTime() < EXPIRED_TIME;
	}

	public static void set(NetMethod method, String result) {
		// A null result is not stored, which leaves any earlier entry in place.
		if (result != null)
			caches.put(method,
					new Cache(System.currentTimeMillis(), result));
	}

	public static String getResult(NetMethod method) {
		Cache cache = caches.get(method);
		if (cache != null){
			return cache.getResult();
		}
		return null;
	}

	static class Cache implements Serializable {
		private long time;
		private String result;

		Cache(long time, String result) {
			this.time = time;
			this.result = result;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}
	}
}
