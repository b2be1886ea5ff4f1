/*
 * Fetches a URL with a GET on the calling thread and returns the body decoded as UTF-8, or null on
 * any non-200 status or I/O error.
 */
package com.valravik.utils;

import com.dalranix.core.utils.StreamUtil;
import com.valravik.system.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * GET请求，返回响应正文（UTF-8）；失败返回null
	 */
	public static String get(String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(Config.HTTP_TIMEOUT);
			conn.setReadTimeout(Config.HTTP_TIMEOUT);
			// A non-200 status returns null without reading the body; the finally block still runs
			// and disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			// Runs on every exit path, including the early null return, where is is still null.
			StreamUtil.CloseInputStream(is);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
