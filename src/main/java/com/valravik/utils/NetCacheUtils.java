package com.valravik.utils;

import com.dalranix.core.utils.apache.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 此缓存静态工具类基于SDcard
 * 文件后缀为 .cache
 */
public class NetCacheUtils{
	
	/**
	 * Two days in milliseconds: 1000*60*60*24*2 = 172800000.
	 */
	private final static long MAX_CACHE_TIME=1000*60*60*24*2;//默认缓存时间（两天）
	private final static String CACHE_FOLDER="/sdcard/.TN/net_cache/";
	private final static String CACHE_CHARSET="utf-8";
	private static final Object mLock=new Object();//因为是IO操作，为保证数据完整性，使用同步代码块
	
	/**
	 * put net's cache message in card
	 * file name: key$cacheTime$writeTime.cache
	 * expired files are cleared asynchronously
	 * @param key
	 * @param result
	 * @param cacheTime
	 */
	public static boolean putCache(String key,String result,long cacheTime){
		boolean putSuccess=_putCache(key,result, cacheTime);
		clearOnPastCacheTime();
		return putSuccess;
	}
	
	private static boolean _putCache(String key,String result,long cacheTime){
		synchronized (mLock) {
			try{
				// The name carries key, lifetime and write time, so expiry can be decided from the
				// name alone.
				File cacheFile=getCacheFile(key+"$"+cacheTime+"$"+System.currentTimeMillis());
				File[] oldFiles=new File(CACHE_FOLDER).listFiles();
				if(oldFiles!=null){
					for(File oldFile : oldFiles){
						if(oldFile.getName().startsWith(key+"$")){
							oldFile.delete();
						}
					}
				}
				if(cacheFile.exists()){
					cacheFile.delete();
				}
				FileUtils.writeStringToFile(cacheFile, result, CACHE_CHARSET);
			}catch(IOException e){
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}
	
	//clear on past cacheTime
	private static void clearOnPastCacheTime(){// file's name as key$cacheTime$lastTime.cache
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mLock) {//将Synchronized方法放入线程中，防止造成假死现象
					File cacheFolder=new File(CACHE_FOLDER);
					String[] files=cacheFolder.list();
					if(files==null){
						return;
					}
					for(String file : files){
						String stamp=file.endsWith(".cache")?file.substring(0, file.length()-".cache".length()):file;
						int _index=stamp.lastIndexOf("$")+1;
						long lastTime=Long.valueOf(stamp.substring(_index));
						// Reads the part between the last two '$' signs, e.g. "k$5000$1700" gives
						// lifetime 5000 and write time 1700.
						long cacheTime=Long.valueOf(stamp.substring(stamp.lastIndexOf("$", _index-2)+1, _index-1));//cacheTime in file's name
						if(System.currentTimeMillis()-lastTime>cacheTime){//past cacheTime
							new File(CACHE_FOLDER, file).delete();
						}
					}
				}
			}
		}).start();
	}
	
	public static void putCache(String key,String result){
		synchronized (mLock) {
			putCache(key,result,MAX_CACHE_TIME);
		}
	}
	
	/**
	 * Returns the first file whose name starts with key followed by '$'; expiry is not checked
	 * here. Gives null when nothing matches or the folder
	 * is missing.
	 */
	public static String readCache(String key){
		synchronized (mLock) {
			File cacheFolder=new File(CACHE_FOLDER);
			String result=null;
			String[] files=cacheFolder.list();
			if(files==null){
				return null;
			}
			for(String file : files){
				// Folder listing order is not defined, so with several files for one key any of
				// them may be read.
				if(file.startsWith(key+"$")){
					try {
						result=FileUtils.readFileToString(new File(CACHE_FOLDER, file), CACHE_CHARSET);
					} catch (IOException e) {
					}
					break;
				}
			}
			return result;
		}
	}
	
	// not implemented, always reports success
	public static boolean putCache(String method, String reqData,
			String response, long moodCacheTime){
		return true;
	}
	
	private static File getCacheFile(String key){
		return new File(CACHE_FOLDER+key+".cache");
	}
}
