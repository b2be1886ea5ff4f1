/*
 * Static helpers over Android platform services: storage state, telephony, package info, network
 * interfaces, SMS, the call log and contact providers, and media playback. Most helpers take the
 * application context from ActivityGlobal, while the call log and contact readers use the Context
 * or Activity passed in. readPhoneContactList builds on getPhoneContacts or getSimContacts,
 * filters their rows and turns each distinct mobile number into a Contact carrying an invitation
 * text. getPhoneContacts and getSimContacts hand their cursors to the caller to close, whereas
 * GetCallLog and readPhoneContactList close their own.
 */
package com.valravik.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;

import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Profile;
import com.valravik.ui.ActivityGlobal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android工具类
 */
public class AndroidUtil {
	
	/**
	 * Used only by getLocalIpAddress when enumerating interfaces fails.
	 */
	private static String LOG_TAG = AndroidUtil.class.getSimpleName();
	
	/**
	 * 判断SDCard卡是否可用
	 * 
	 * @return true:可用;false:不可用
	 */
	public static boolean isSDCardAvailable() {
		String state = android.os.Environment.getExternalStorageState();
		// MEDIA_MOUNTED means mounted with write access, so a read-only card counts as
		// unavailable.
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 判断手机是否有SIM卡
	 * @return true:有;false:没有
	 */
	public static boolean hasSim() {
		TelephonyManager telManager = (TelephonyManager)ActivityGlobal.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// A null subscriber ID is read as "no SIM".
		String iNum = telManager.getSubscriberId();
		return iNum != null;
	}
	
	
	/**
	 * 获取Android手机信息
	 * @return
	 */
	public static StringBuffer getMobileInfo() {
		PackageManager pm = ActivityGlobal.getContext().getPackageManager();
		PackageInfo pi = null;
		// If the package lookup fails, pi stays null and the version fields are left out below.
		try {
			pi = pm.getPackageInfo(ActivityGlobal.getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The heading ends in an HTML line break, so the result is meant for HTML display.
		StringBuffer sb = new StringBuffer("Android手机信息:<br>");

		sb.append("版本:").append(Build.VERSION.RELEASE).append(",SDK:").append(Build.VERSION.SDK).append(",手机型号:").append(Build.MODEL);
		if (pi != null) {
			// Appended only when package info was found.
			sb.append(",versionCode:").append(pi.versionCode).append(";versionName:").append(pi.versionName);
		}
		return sb;
	}
	
	/**
	 * 获取本机IP地址
	 * @return ip
	 */
	public static String getLocalIpAddress(){
	    try {
	        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	        while (en.hasMoreElements()) {
	            NetworkInterface intf = en.nextElement();
	            // Interfaces and addresses are walked in enumeration order, and the first
	            // non-loopback address wins, whether IPv4 or IPv6.
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                	return inetAddress.getHostAddress();
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        android.util.Log.e(LOG_TAG, ex.toString());
	    }
	    // Empty string when only loopback addresses exist or enumeration failed.
	    return "";
	}
	
	/**
	 * 发送短信
	 * (1)如果您的消息短于70个字符，则SendSms.sendMessage可以完成相应的工作。
	 * (2)如果你的信息很长，您需要使用SmsManager的SendMultiPart的方法
	 * @param telephone 收信人号码
	 * @param message 信息内容
	 */
	public static void sendSmsMessage(String telephone,String message){
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits the text into SMS-sized parts, so a short message becomes a single
		// part and the same multipart call serves both cases.
		ArrayList<String> msgs = smsManager.divideMessage(message); 
		// The sent and delivery intents are null, so the caller gets no result for the send.
		smsManager.sendMultipartTextMessage(telephone, null, msgs, null, null);
	}
	
	/**
	 * 检索所有通话记录(CallLog)
	 */
	public static List<Map<String, String>> GetCallLog(Context context) {
		List<Map<String, String>> callLogs = new ArrayList<Map<String, String>>();
		// 通过内容解析者查询通话记录
		ContentResolver resolver = context.getContentResolver();
		// 通话记录的内容样式
		String[] projection = {
			CallLog.Calls.NUMBER,
			CallLog.Calls.CACHED_NAME,
			CallLog.Calls.TYPE,
			CallLog.Calls.DATE };
		// Newest calls come first; the getString indexes 0 to 3 below follow the projection order.
		Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, projection,
				null, null, "date DESC");

		// 遍历移动游标复制数据
		for (int i = 0; i < cursor.getCount(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			cursor.moveToPosition(i); // 主动移动游标
			map.put(Constants.PHONE, cursor.getString(0));
			map.put(Constants.NICK_NAME, cursor.getString(1));
			// The call type is stored as the string form of its integer column.
			map.put(Constants.TYPE, cursor.getString(2));
			map.put(Constants.DATE_TIME, cursor.getString(3));
			callLogs.add(map);
		}
		cursor.close();
		return callLogs;
	}
	
	/**
	 * 获取手机唯一标识
	 */
	public static String getMobliePhoneMIEI(){
		TelephonyManager tm = (TelephonyManager) ActivityGlobal.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE); // 取出MIEI
		return tm.getDeviceId();
	}
	
	/**
	 * 获取手机通讯录
	 * @param activity
	 * @return
	 */
	public static Cursor getPhoneContacts(Activity activity) {
		// 得到ContentResolver对象
		ContentResolver cr = activity.getContentResolver();
		// 查询电话本中的所有号码
		return cr.query(Contacts.Phones.CONTENT_URI, null, null, null, null);
	}
	
	/**
	 * Reads SIM contacts; readPhoneContactList looks up their "name" and "number" columns. The
	 * caller must close the cursor.
	 */
	public static Cursor getSimContacts(Activity activity) {
		return activity.getContentResolver().query(Uri.parse("content://icc/adn"), null, null, null, null);
	}
	
	/**
	 * 返回通讯录
	 */
	public static synchronized ArrayList<Contact> readPhoneContactList(
			Activity activity, Account account, Boolean isSim ) {
		// Declared outside the try so the finally block can close whichever cursor was opened.
		Cursor cursor = null;
		try {
			// This text is stored as every new profile's miniblog.
			String invateString = activity.getString(R.string.invate_join_valravik);
			ArrayList<Contact> contacts = null;
			String clmMobile = "";
			String clmNickName = "";
			if(isSim){
				// simCard
				clmNickName = "name";
				clmMobile = "number";
				cursor = getSimContacts(activity);
			}else{
				// Phone
				clmNickName = Contacts.PeopleColumns.NAME;
				clmMobile = Contacts.PhonesColumns.NUMBER;
				cursor = getPhoneContacts(activity);
			}
			// A null cursor yields null rather than an empty list, so callers must handle both.
			if(cursor == null){
				return null;
			}
			contacts = new ArrayList<Contact>();
			// Holds formatted numbers already added, so two rows whose numbers format to the same
			// string produce one contact; the first row wins.
			ArrayList<String> temps = new ArrayList<String>(); // 防止重复
			while (cursor.moveToNext()) {
				// 取得联系人名字
				int nameFieldColumnIndex = cursor
						.getColumnIndex(clmNickName);
				int numFiedColumnIndex = cursor
						.getColumnIndex(clmMobile);
				// Rows with no name column, or a blank name, are skipped.
				if(nameFieldColumnIndex == -1 ){
					continue;
				}
				// 取得联系人名字
				String clnName = cursor.getString(nameFieldColumnIndex);
				if(clnName == null || clnName.trim().equals("")){
					continue;
				}
				// 取电话
				String aNumber = cursor.getString(numFiedColumnIndex);
				String phoneNumber = StringUtil.formatPhoneNumber(aNumber);
				// 如果没有电话,不增加此条数据
				if (phoneNumber == null || phoneNumber.trim().equals("")||!StringUtil.isMobilePhone(phoneNumber)) {
					continue;
				}
				
				if(!temps.contains(phoneNumber)){
					temps.add(phoneNumber);
					Contact contact = new Contact();
					Profile profile = new Profile();
					contact.setAccount(account);
					// Rereads the name column, storing the untrimmed name.
					profile.setNetname(cursor.getString(cursor.getColumnIndex(clmNickName)));
					profile.setMobile(phoneNumber);
					profile.setMiniblog(invateString);
					profile.setGender(3);
					contact.setProfile(profile);
					contact.setProperty(2);// 2:通讯录
					contacts.add(contact);
				}
			}
			return contacts;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	
	
	/**
	 * Runs on a new thread so that prepare, which blocks, stays off the caller's thread. The
	 * player must be idle when setDataSource runs. On IOException it is reset to idle, and
	 * releasing it stays with the caller.
	 */
	public static void play( final String filePathName,final MediaPlayer player){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					player.setDataSource(filePathName);
					player.prepare();
					player.start();
				} catch (IOException e) {
					e.printStackTrace();
					player.reset();
				}
				
			}
		}).start();
		
	}
	
}
