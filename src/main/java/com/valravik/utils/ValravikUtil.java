/*
 * Static helpers shared by the screens: MD5 and URL checks, dialogs, blacklist and certification
 * state in SharedPreferences, age and bitmask arithmetic, file download, and background sync of
 * blacklists and invite rules. Blacklists live as comma-terminated uid strings under two
 * preference keys; the add and remove helpers rewrite them under the class lock, allowChat reads
 * them, and beforeInMenu replaces them wholesale from the server. Certification and new-user flags
 * go to the getTNDontDelSharedPreferences store keyed by uid, while send times, invite lists and
 * promotion data go to getTNSharedPreferences. Network work runs on daemon threads started by
 * beforeInMenu and afterInMenu.
 */
package com.valravik.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dalranix.core.utils.AndroidFileUtils;
import com.dalranix.core.utils.MD5Utils;
import com.valravik.R;
import com.valravik.activity.GetImageActivity;
import com.valravik.activity.MenuFivePanel_MoreList;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Message;
import com.valravik.dto.InviteRule;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.net.QueueReadEmailUtil;
import com.valravik.service.ValravikAction;
import com.valravik.system.Config;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

public final class ValravikUtil {

	/**
	 * Ten drawables ordered by level; getAudioRecorderVolume reads it with an index clamped to 0
	 * through 9.
	 */
	private static final int[] AUDIO_RECORDER_VOLUMES = { R.drawable.audio_recorder_volume_1,
			R.drawable.audio_recorder_volume_2, R.drawable.audio_recorder_volume_3,
			R.drawable.audio_recorder_volume_4, R.drawable.audio_recorder_volume_5,
			R.drawable.audio_recorder_volume_6, R.drawable.audio_recorder_volume_7,
			R.drawable.audio_recorder_volume_8, R.drawable.audio_recorder_volume_9,
			R.drawable.audio_recorder_volume_10 };

	public static String md5(String src) {
		return MD5Utils.MD5(src);
	}

	/**
	 * Non-cancelable progress dialog with the given message; the caller shows and dismisses it.
	 */
	public static ProgressDialog getRrogressDialog(Context context, String message) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		return progressDialog;
	}

	// ---------------- 黑名单：偏好中以"uid,"结尾的列表，如"12,345," ----------------

	private static boolean inList(String list, Integer uid) {
		if (list != null) {
			for (String id : list.split(",")) {
				if (id.equals(String.valueOf(uid))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Shares the class lock with removeFromList and addToSentInvitedList, so their
	 * read-modify-write updates do not interleave; an id already present is not appended again.
	 */
	private static synchronized void addToList(String key, Integer uid) {
		SharedPreferences sp = AppFactory.getTNSharedPreferences();
		String list = sp.getString(key, "");
		if (!inList(list, uid)) {
			sp.edit().putString(key, list + uid + ",").commit();
		}
	}

	/**
	 * Rebuilds the list without the uid and drops empty tokens, so '12,345,' minus 12 becomes
	 * '345,'; the result is written back even when nothing changed.
	 */
	private static synchronized void removeFromList(String key, Integer uid) {
		SharedPreferences sp = AppFactory.getTNSharedPreferences();
		StringBuilder sb = new StringBuilder();
		for (String id : sp.getString(key, "").split(",")) {
			if (id.length() > 0 && !id.equals(String.valueOf(uid))) {
				sb.append(id).append(',');
			}
		}
		sp.edit().putString(key, sb.toString()).commit();
	}

	/**
	 * Replaces the whole list with the given ids in iteration order, each followed by a comma; an
	 * empty collection stores an empty string.
	 */
	private static void saveList(String key, Collection<Integer> uids) {
		StringBuilder sb = new StringBuilder();
		for (Integer uid : uids) {
			sb.append(uid).append(',');
		}
		AppFactory.getTNSharedPreferences().edit().putString(key, sb.toString()).commit();
	}

	/** 我把对方拉黑 */
	public static void addUidToBlackList(Integer uid) {
		addToList(Constants.TA_IN_YOUR_BLACKLIST, uid);
	}

	public static void removeUidToBlackList(Integer uid) {
		removeFromList(Constants.TA_IN_YOUR_BLACKLIST, uid);
	}

	/** 对方把我拉黑 */
	public static void addUidToBlockedList(Integer uid) {
		addToList(Constants.YOU_IN_TA_BLACKLIST, uid);
	}

	public static void removeUidFromBlockedList(Integer uid) {
		removeFromList(Constants.YOU_IN_TA_BLACKLIST, uid);
	}

	/**
	 * 登录的用户对别人（非自己）才可以聊天、眨眼、收藏
	 */
	public static boolean allowInteraction(Account session, Contact contact) {
		// False for a null or logged-out session, a null contact or contact id, or a contact with
		// the session's own id.
		return session != null && session.isLogined() && contact != null && contact.getUsrId() != null
				&& !contact.getUsrId().equals(session.getUsrId());
	}

	/**
	 * 双方都没有拉黑对方时可以聊天；付费等检查在聊天页面由Permission进行
	 */
	public static boolean allowChat(Account session, Contact contact) {
		if (!allowInteraction(session, contact)) {
			return false;
		}
		SharedPreferences sp = AppFactory.getTNSharedPreferences();
		// A missing preference reads as null, which inList treats as not listed, so a user with no
		// stored lists can chat.
		return !inList(sp.getString(Constants.TA_IN_YOUR_BLACKLIST, null), contact.getUsrId())
				&& !inList(sp.getString(Constants.YOU_IN_TA_BLACKLIST, null), contact.getUsrId());
	}

	/**
	 * 把位掩码分解为各个2的幂，如13分解为1,4,8
	 */
	public static Vector<Integer> decompositionNumber(int number) {
		Vector<Integer> values = new Vector<Integer>();
		// bit is a long so shifting past 2^30 cannot wrap negative and loop forever when number is
		// near Integer.MAX_VALUE; zero or a negative number yields an empty vector, and 6 yields 2
		// and 4.
		for (long bit = 1; bit <= number; bit <<= 1) {
			if ((number & bit) != 0) {
				values.add((int) bit);
			}
		}
		return values;
	}

	/**
	 * 由"yyyy-M-d"格式的生日算出周岁，无法解析时为0
	 */
	public static int formatAgeWithBirthday(String birthday) {
		try {
			// A missing month or day defaults to 1, and any parse failure, including a null
			// birthday, falls to the catch and returns 0.
			String[] parts = birthday.trim().split("-");
			int year = Integer.parseInt(parts[0]);
			int month = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
			int day = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
			Calendar now = Calendar.getInstance();
			int age = now.get(Calendar.YEAR) - year;
			int nowMonth = now.get(Calendar.MONTH) + 1;
			// Subtracts one when this year's birthday is still ahead: born on day 15 of month 6
			// and checked on day 10 of month 6, the plain year difference is one too high.
			if (nowMonth < month || (nowMonth == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
				age--;
			}
			// A future birth year gives a negative age, which is clamped to 0.
			return age < 0 ? 0 : age;
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isUrl(String url) {
		// Accepts only http or https in any letter case, followed by non-whitespace to the end.
		return url != null && url.matches("^(?i)https?://\\S+$");
	}

	public static int getAudioRecorderVolume(int level) {
		// Clamps level into 1 to 10 before making it zero-based: 0 maps to index 0, 5 to 4, and 12
		// to 9.
		int index = level < 1 ? 0 : level > 10 ? 9 : level - 1;
		return AUDIO_RECORDER_VOLUMES[index];
	}

	/**
	 * 把网络文件下载到folder，文件名为url的md5加suffix；cover为false时已下载的文件直接使用
	 * @return 本地路径，失败为null
	 */
	public static String downLoad(String folder, String url, String suffix, boolean cover) {
		// The name depends only on url and suffix, so repeated downloads of one url reuse a single
		// file; an existing empty file is always fetched again.
		File file = new File(folder, md5(url) + suffix);
		if (file.exists() && file.length() > 0 && !cover) {
			return file.getAbsolutePath();
		}
		try {
			// A false copy result or an IOException, such as from a malformed url, ends in null.
			if (AndroidFileUtils.copyToFile(new URL(url).openStream(), file)) {
				return file.getAbsolutePath();
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * 拍照/选图并上传的页面，结果中有avatar_url或photo
	 */
	public static Intent getTakePhotoIntent(Context context) {
		return new Intent(context, GetImageActivity.class);
	}

	/**
	 * 免登录打开网站的个人主页
	 */
	public static void loginToValravik(Activity activity) {
		// Logged-in users get the home URL passed through getRedirectUrl with the session;
		// otherwise the plain URL is opened.
		Account session = AppFactory.getSession().copy();
		String url = Constants.VALRAVIK_3G_URL + Constants.MY_HOME_3G_URL;
		if (session.isLogined()) {
			url = MenuFivePanel_MoreList.getRedirectUrl(url, session);
		}
		try {
			// When no app handles the VIEW intent the exception is swallowed and nothing opens.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 通知最近联系人列表加入此人
	 */
	public static void markRecentChatUser(Context context, Contact contact) {
		Intent intent = new Intent(ValravikAction.ACTION_UPDATE_UI);
		// Receivers of ACTION_UPDATE_UI tell this event apart by the 'action' extra and read the
		// person from 'contact'.
		intent.putExtra("action", Constants.ACTION_NEW_RECENT_CONTACT);
		intent.putExtra("contact", contact);
		context.sendBroadcast(intent);
	}

	public static void markRecentChatUser(Context context, Integer uid) {
		// Builds a Contact from the current session and uid, then sends the same broadcast.
		markRecentChatUser(context, new Contact(AppFactory.getSession(), uid));
	}

	/**
	 * 从服务器读取未读信件
	 */
	public static void readOfflineMessage(Activity activity) {
		if (AppFactory.getSession().isLogined()) {
			// Nothing is queued while the session is logged out; otherwise a new empty Message is
			// handed to QueueReadEmailUtil.
			QueueReadEmailUtil.putCommand(new Message());
		}
	}

	// ---------------- 手机认证 ----------------

	public static String getCertificationMobile(Integer uid) {
		// Keys are the constant prefix plus the uid, so each user has separate values; null means
		// no mobile stored.
		return AppFactory.getTNDontDelSharedPreferences().getString(Constants.MOBILE_CERT + uid, null);
	}

	public static boolean getCertificationMobileStatus(Integer uid) {
		return AppFactory.getTNDontDelSharedPreferences().getBoolean(Constants.MOBILE_CERT_STATUS + uid, false);
	}

	public static void markCertificationMobile(Integer uid, String mobile) {
		SharedPreferences.Editor editor = AppFactory.getTNDontDelSharedPreferences().edit();
		// A null mobile removes the key instead of storing null.
		if (mobile == null) {
			editor.remove(Constants.MOBILE_CERT + uid);
		} else {
			editor.putString(Constants.MOBILE_CERT + uid, mobile);
		}
		editor.commit();
	}

	public static void markCertificationMobileStatus(Integer uid, boolean status) {
		AppFactory.getTNDontDelSharedPreferences().edit().putBoolean(Constants.MOBILE_CERT_STATUS + uid, status)
				.commit();
	}

	public static void markLastMobileCertificationTime(long time) {
		AppFactory.getTNSharedPreferences().edit().putLong(Constants.LAST_MOBILE_CERT_TIME, time).commit();
	}

	/**
	 * 距上次发送验证码满一分钟才可再次发送
	 */
	public static boolean isAllowSendCertification() {
		long last = AppFactory.getTNSharedPreferences().getLong(Constants.LAST_MOBILE_CERT_TIME, 0);
		// With no stored time the default 0 makes the difference the whole current epoch time, so
		// the first send is allowed.
		return System.currentTimeMillis() - last >= Constants.ONE_MINUTE;
	}

	/**
	 * 记录已发送邀请短信的手机号
	 */
	public static synchronized void addToSentInvitedList(ArrayList<String> mobiles) {
		SharedPreferences sp = AppFactory.getTNSharedPreferences();
		String list = sp.getString(Constants.SENT_INVITE_MESSAGE_MOBILES, "");
		StringBuilder sb = new StringBuilder(list);
		for (String mobile : mobiles) {
			// Prefixing a comma lets the first entry match too: for '111,222,' the text
			// ',111,222,' is searched for ',22,', which is absent, so 22 is appended.
			if (!("," + sb).contains("," + mobile + ",")) {
				sb.append(mobile).append(',');
			}
		}
		sp.edit().putString(Constants.SENT_INVITE_MESSAGE_MOBILES, sb.toString()).commit();
	}

	/**
	 * 新注册用户第一次进入时的提示
	 */
	public static void showNewUserTips(Activity activity) {
		SharedPreferences sp = AppFactory.getTNDontDelSharedPreferences();
		String key = Constants.NEW_USER_TIPS + AppFactory.getSession().getUsrId();
		// The flag is written before the dialog is shown, so the tips appear at most once per user
		// id in this store, however the dialog is closed.
		if (!sp.getBoolean(key, false)) {
			sp.edit().putBoolean(key, true).commit();
			new AlertDialog.Builder(activity).setTitle(R.string.new_user_tips)
					.setMessage(R.string.new_user_tips_content).setPositiveButton(R.string.sure, null).show();
		}
	}

	/**
	 * 进入菜单前：从服务器同步双方的黑名单
	 */
	public static void beforeInMenu(Activity activity) {
		final Account session = AppFactory.getSession().copy();
		// Logged-out sessions return before any thread starts.
		if (!session.isLogined()) {
			return;
		}
		Thread thread = new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				NetResult<Object> black = NetAccess.getBlackList(session, true, Config.ITEM_PHOTO_WIDTH,
						Config.ITEM_PHOTO_HEIGHT, 1, 1000);
				// Only a successful result holding a List replaces the local blacklist; otherwise
				// the stored list is kept.
				if (black != null && black.isSuccess() && black.getResult() instanceof List) {
					ArrayList<Integer> uids = new ArrayList<Integer>();
					for (Contact contact : (List<Contact>) black.getResult()) {
						uids.add(contact.getUsrId());
					}
					saveList(Constants.TA_IN_YOUR_BLACKLIST, uids);
				}
				// This request runs whether or not the first one succeeded, and overwrites the
				// blocked-by list only on success.
				NetResult<List<Integer>> who = NetAccess.getWhoBlackList(session.getUsrId(), session.getPassword());
				if (who != null && who.isSuccess() && who.getResult() != null) {
					saveList(Constants.YOU_IN_TA_BLACKLIST, who.getResult());
				}
			}
		};
		// Daemon thread, so it does not keep the VM from exiting; no result is reported back to
		// the activity.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * 进入菜单后：邀请规则缓存超过一天时重新获取，邀请页面要用
	 */
	public static void afterInMenu(Activity activity) {
		final Account session = AppFactory.getSession().copy();
		SharedPreferences sp = AppFactory.getTNSharedPreferences();
		long updateTime = sp.getLong(Constants.PROMOTION_UPDATE_TIME, 0);
		// The update time is stored in seconds, so dist is in seconds and ONE_DAY is divided by
		// 1000 for the comparison.
		long dist = System.currentTimeMillis() / 1000 - updateTime;
		// Skips the fetch when logged out, or when rules are cached and the last update is under a
		// day old; a missing cache always triggers it.
		if (!session.isLogined() || (sp.getString(Constants.PROMOTION_INVITE_REWARD_RULES, null) != null
				&& dist < Constants.ONE_DAY / 1000)) {
			return;
		}
		Thread thread = new Thread() {
			public void run() {
				NetResult<InviteRule> result = NetAccess.getInviteRewardRules(session.getUsrId(),
						session.getPassword());
				if (result != null && result.isSuccess() && result.getResult() != null) {
					InviteRule rule = result.getResult();
					// All four values go in one commit, so the timestamp advances only when new
					// rules are actually saved.
					AppFactory.getTNSharedPreferences().edit()
							.putString(Constants.PROMOTION_INVITE_REWARD_RULES, rule.toString())
							.putInt(Constants.PROMOTION_CLICK_COUNT, rule.getClickCount())
							.putInt(Constants.PROMOTION_SENT_COUNT, rule.getSentCount())
							.putLong(Constants.PROMOTION_UPDATE_TIME, System.currentTimeMillis() / 1000).commit();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
