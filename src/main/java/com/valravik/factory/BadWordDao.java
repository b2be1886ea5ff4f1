/*
 * Downloads a list of sensitive words from the server, stores it with Java serialization in a
 * private app file, and checks messages against it. readSensitiveWords tries the serialized local
 * file first and falls back to a bundled raw resource. hasSensitiveWord fills the static cache
 * from those sources on first use. downloadBadwords replaces both the file and the cache only when
 * the server returns a non-empty list. An entry containing commas matches only when every
 * comma-separated part appears somewhere in the message.
 */
package com.valravik.factory;

import android.content.Context;

import com.valravik.R;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.ui.ActivityGlobal;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BadWordDao {
	
	/**
	 * 保存从服务器下载下来的敏感词
	 */
	private static  ArrayList<String> sensitiveWords = null;
	
	/**
	 *从服务器下载敏感词
	 */
	public static  List<String> downloadBadwords(){
		NetResult<List<String>> netbadwords = NetAccess.getBlockWords(0, null, 0);

		// A failed or empty response leaves the stored file and the cache untouched and returns a
		// new empty list instead.
		if (netbadwords.isSuccess() && netbadwords.getResult().size() > 0) {
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				// Overwrites the private "badwords" file that readFromLocal deserializes; write
				// errors are only printed and the cache is still replaced below.
				fos = ActivityGlobal.getContext().openFileOutput("badwords", Context.MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(netbadwords.getResult());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (oos != null) {
						oos.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
				}
			}
			// Replacing the cache here makes later hasSensitiveWord calls use the downloaded list
			// without reading the file again.
			sensitiveWords = (ArrayList<String>) netbadwords.getResult();
			return sensitiveWords;
		} else {
			return new ArrayList<String>();
		}
	}
	
	/**
	 * 获取敏感词
	 * 
	 * @return
	 */
	public static ArrayList<String> readSensitiveWords() {
		ArrayList<String> data = readFromLocal();
		// Null means the file was missing, unreadable or held null, so the copy bundled in the app
		// is used instead.
		if (data == null) {
			data = readFromResource();
		}
		return data;
	}
	
	/**
	 * 读取本地文件的敏感词
	 * 
	 * @return
	 */
	public static ArrayList<String> readFromLocal() {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = ActivityGlobal.getContext().openFileInput("badwords");
			ois = new ObjectInputStream(fis);
			// Any failure, including a missing file or a class mismatch, is printed and ends in
			// the null return at the bottom.
			Object temp = ois.readObject();
			if (temp != null) {
				return (ArrayList<String>) temp;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * 读取本地资源的敏感词
	 * 
	 * @return
	 */
	public static ArrayList<String> readFromResource() {
		InputStream is = null;
		ObjectInputStream ois = null;
		try {
			is = ActivityGlobal.getContext().getResources().openRawResource(R.raw.badwords);
			ois = new ObjectInputStream(is);
			Object temp = ois.readObject();
			if (temp != null) {
				return (ArrayList<String>) temp;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * 检查据的输入词中是否有敏感词
	 * 
	 * @param msg
	 *            消息
	 * @return
	 */
	public static boolean hasSensitiveWord(String msg) {
		// Only space characters are removed, so "b a d" matches the entry "bad", while tabs and
		// other whitespace are kept.
		msg = msg.replaceAll(" ", "");
		if (sensitiveWords == null) {
			// The list is loaded once per process; later calls reuse it until downloadBadwords
			// replaces it.
			sensitiveWords = readSensitiveWords();
		}
		for (int i = 0; i < sensitiveWords.size(); i++) {
			String item = sensitiveWords.get(i);
			if (item.indexOf(",") != -1) {
				// Example: the entry "foo,bar" matches "xbarfoo" because both parts occur in any
				// order, but it does not match "foo alone".
				String[] ss = item.split(",");
				int count = 0;
				for (int j = 0; j < ss.length; j++) {
					if (msg.contains(ss[j])) {
						count++;
					}
				}
				if (count == ss.length) {
					return true;
				}
			} else if (msg.contains(item)) {
				return true;
			}
		}
		return false;
	}
}
