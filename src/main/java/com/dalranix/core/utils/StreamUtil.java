/*
 * Close and flush helpers that skip a null stream and swallow IOException, so they can run in
 * finally blocks without throwing.
 */
package com.dalranix.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 关闭、刷新流，忽略异常
 */
public class StreamUtil {

	public static void CloseInputStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	public static void FlushOutputStream(OutputStream os) {
		if (os != null) {
			try {
				os.flush();
			} catch (IOException e) {
			}
		}
	}

	public static void CloseOutputStream(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
			}
		}
	}
}
