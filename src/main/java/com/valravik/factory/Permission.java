/*
 * Decides whether the signed-in account may chat with a contact, keeping its state as keys in a
 * private SharedPreferences file: a per-user taoYuan balance, a per-pair allow flag, a
 * certification flag and the CUSTOM_NEED_PAY switch. check runs the blacklist test first, and when
 * chatable is set it then runs the certification and chat charge checks. On failure or cancel,
 * those charges finish the activity from dialog and Payment callbacks, so check's result does not
 * depend on them.
 */
package com.valravik.factory;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.dalranix.core.utils.LogUtils;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.pay.Mode;
import com.valravik.pay.Payment;
import com.valravik.pay.Util;
import com.valravik.system.Config;
import com.valravik.system.GlobalData;
import com.valravik.ui.ActivityGlobal;
import com.valravik.utils.ValravikUtil;

/**
 * 交友权限
 */
public final class Permission {
	/**
	 * For user 42 the balance key is tao_yuan_42.
	 */
	private static final String TAO_YUAN = "tao_yuan_";
	/**
	 * User ids 7 and 9 give the pair key 7-9, which is a separate key from 9-7.
	 */
	private static final String LINK = "-";
	private static final String CUSTOM_NEED_PAY = "CUSTOM_NEED_PAY";
	private static final String AUTH_CERT = "AUTH_CERT";
	
	/**
	 * Returns false only when a blacklist matched and the activity is finishing; otherwise it
	 * returns true.
	 */
	public static boolean check(final Activity activity,Contact contact,boolean chatable){
		
		final Account session = AppFactory.getSession().copy();
		final Contact targetContact = contact;
		/***黑名单**/
		if (Permission.checkBlackList(activity, contact))
			return false;

		// Certification runs first, and both of its callbacks run the chat check again.
		if (chatable) {
			/***实名认证**/
			Permission.checkAuthCert(activity, session, targetContact);
			/***最近活跃聊天人数**/
			Permission.checkChatPermission(activity, targetContact, session);
		}

		return true;
	}

	public static boolean checkBlackList(Activity activity, Contact contact) {
		boolean finished = false;
		final SharedPreferences sp = AppFactory.getTNSharedPreferences();
		final String ta_in_your_blacklist = sp.getString(
				"tainyourblacklist", null);
		// Wrapping the id in commas makes the match whole-token: id 34 misses the list 12,345,
		// while id 345 hits it. A last entry matches only if the stored list ends with a comma.
		final String user_id = new StringBuffer(",")
				.append(contact.getUsrId()).append(',')
				.toString();

		// The second list is read only when the first has no match.
		if (ta_in_your_blacklist != null
				&& ("," + ta_in_your_blacklist).contains(user_id)) {
			Toast.makeText(activity,
					activity.getString(R.string.ta_in_your_blacklist),
					Toast.LENGTH_SHORT).show();
			finished = true;
			activity.finish();
		} else {
			final String you_in_ta_blacklist = sp.getString(
					"youintablacklist", null);
			if (you_in_ta_blacklist != null
					&& ("," + you_in_ta_blacklist).contains(user_id)) {
				Toast.makeText(activity,
						activity.getString(R.string.you_in_ta_blacklist),
						Toast.LENGTH_SHORT).show();
				finished = true;
				activity.finish();
			}
		}

		return finished;
	}
	/**
	 * Runs the same tests as checkBlackList, but returns the message or null, with no toast and no
	 * finish.
	 */
	public static String checkBlackListReturnString(Activity activity, Contact contact) {
		String error = null;
		final SharedPreferences sp = AppFactory.getTNSharedPreferences();
		final String ta_in_your_blacklist = sp.getString(
				"tainyourblacklist", null);
		final String user_id = new StringBuffer(",")
				.append(contact.getUsrId()).append(',')
				.toString();

		if (ta_in_your_blacklist != null
				&& ("," + ta_in_your_blacklist).contains(user_id)) {
			error = activity.getString(R.string.ta_in_your_blacklist);
		} else {
			final String you_in_ta_blacklist = sp.getString(
					"youintablacklist", null);
			if (you_in_ta_blacklist != null
					&& ("," + you_in_ta_blacklist).contains(user_id)) {
				error = activity.getString(R.string.you_in_ta_blacklist);
				
			}
		}

		return error;
	}
	
	
	/**
	 * Charges only when all conditions hold. With a limit of 3, a recent count of 2 skips the
	 * charge and a count of 3 starts it.
	 */
	private static void checkChatPermission(final Activity activity,
			final Contact contact, final Account session) {
		// The gender clause is true for any non-female account and for female accounts outside
		// card mode.
		if (Config.NEED_PAY && !session.isVip()
				&& !checkAllowChat(session, contact) && customNeedPay()
				&& (!session.isFemale() || !Mode.CARD.equals(Config.PAY_MODE))  
				  //女性在点卡支付模式下不做聊天付费
				&& GlobalData.totalOfRcent >= Config.ALLOW_TOTAL_OF_CHAT) {
			// 扣淘元
			startPayMoney(activity,session, contact);
		}
	}	
	
	/**
	 * Reuses a stored type 002 payment for this pair or builds a new one, and starts it only if it
	 * has not yet succeeded.
	 */
	public static void checkAuthCert(final Activity activity,
			final Account session, final Contact contact) {
		if (Config.NEED_PAY && Config.AUTH_CERT && !isAuth()
				&& GlobalData.totalOfRcent >= 2 && customNeedPay()) {
			Payment payment = AppDaoImpl.get().findPayment(session,
					contact.getUsrId(), "002");
			if (payment == null)
				payment = new Payment(Config.PER_AUTH_TOTAL,
						Config.PER_PAY, Config.PAY_MODE, Config.APP_ID,
						"支付认证费用", "002", session, contact
								.getUsrId());
			if (!payment.isSuccess()) {
				payment.setAppId(Config.APP_ID);
				// A final alias is needed because payment is reassigned above and the callback
				// captures it.
				final Payment payment1 = payment;
				payment.startAuthCert(activity,new Payment.Callback(){
					@Override
					public void afterPay(boolean success) {
						if (success && payment1.isSuccess()) {
							Toast.makeText(activity,
									R.string.auth_cert_success,
									Toast.LENGTH_SHORT).show();
							// Stores true, so isAuth skips this charge on later calls.
							markAuthCert(success);
							checkChatPermission(activity, contact, session);
						} else {
							// The failure path still runs the chat check before finishing.
							checkChatPermission(activity, contact, session);
							activity.finish();
						}
					}
				});
			}
		}
	}
	
	/**
	 * With no balance, the user buys through a type 001 payment; with a positive balance, 100 is
	 * deducted. Cancelling either dialog finishes the activity.
	 */
	private static void startPayMoney(final Activity activity,
			final Account session, final Contact contact) {
		final int taoYuan = getTaoYuan(session.getUsrId());
		if (taoYuan <= 0) {
			Payment payment = AppDaoImpl.get().findPayment(session,
					contact.getUsrId(), "001");
			if (payment == null)
				payment = new Payment(Config.PER_TOTAL, Config.PER_PAY,
						Config.PAY_MODE, Config.APP_ID,
						"支付聊天费用", "001", session, contact
								.getUsrId());
			String warn = null;
			// Exactly at the limit the sorry_to_has_not_free text is shown; past it, the message
			// names the contact.
			if (GlobalData.totalOfRcent == Config.ALLOW_TOTAL_OF_CHAT)
				warn = activity.getString(R.string.sorry_to_has_not_free);
			else
				warn = activity.getString(R.string.need_to_minus_taoyuan_to_chat,
						contact.getNetname());
			
			payment.setAppId(Config.APP_ID);
			final Payment finalPayment = payment;
			ActivityGlobal.alert(activity, warn, true,new ActivityGlobal.AlertCallback(){
				@Override
				public void do_something() {
					// A payment found by findPayment is not saved again here.
					if (finalPayment.isNew())
						AppDaoImpl.get().save(finalPayment);	
					finalPayment.startPay(activity,new Payment.Callback(){
						@Override
						public void afterPay(boolean success) {
							// Each balance step clamps at zero: from 0 with a total of 1, the
							// balance goes to 100, then to -100, which is stored as 0.
							if (success) {
								//由真金变成淘元
								addTaoYuan(session.getUsrId(),finalPayment.getTotal() * 100);
								// 扣淘元
								addTaoYuan(session.getUsrId(), -200);
								markAllowChat(session, contact);
								Util.updateTaoYuanToServer(session, 
										200,false);
								ValravikUtil.markRecentChatUser(activity,contact);
								Toast.makeText(activity, activity.getString(R.string.success_to_pay),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(activity, activity.getString(R.string.failed_to_pay),
										Toast.LENGTH_SHORT).show();
								activity.finish();
							}
						}
					});
				}
				@Override
				public void onCancel() {
					activity.finish();
				}
			});
		} else {
			if (!checkAllowChat(session, contact)) {
				final String warn = activity.getString(R.string.need_to_minus_taoyuan_to_chat,
						contact.getNetname());
				ActivityGlobal.alert(activity, warn, true,new ActivityGlobal.AlertCallback(){
					// The deduction uses the balance read before the dialog opened, so from 60 the
					// result -40 is stored as 0.
					@Override
					public void do_something() {
						// 扣淘元
						updateTaoYuan(session.getUsrId(), taoYuan - 100);
						markAllowChat(session, contact);
						ValravikUtil.markRecentChatUser(activity,contact);
						Util.updateTaoYuanToServer(session, 
								100,false);
						
					}
					@Override
					public void onCancel() {
						activity.finish();
					}
				});
			}
		}
	}

	/**
	 * A pair that was never marked reads false.
	 */
	public static boolean checkAllowChat(Account from, Contact to) {
		LogUtils.log("check pay....3" + Config.NEED_PAY);
		final String allow = from.getUsrId() + LINK + to.getUsrId();
		return getTNPermissionSharedPreferences().getBoolean(allow, false);
	}

	public static void markAllowChat(Account from, Contact to) {
		final String allow = from.getUsrId() + LINK + to.getUsrId();
		getTNPermissionSharedPreferences().edit().putBoolean(allow, true).commit();
	}

	private static void markAuthCert(boolean success) {
		getTNPermissionSharedPreferences().edit().putBoolean(AUTH_CERT, success)
				.commit();
	}

	private static boolean isAuth() {
		final boolean auth = getTNPermissionSharedPreferences().getBoolean(AUTH_CERT,
				false);
		return auth;
	}
	
	/**
	 * Opens the file named by Config on every call.
	 */
	public static SharedPreferences getTNPermissionSharedPreferences() {
		final SharedPreferences prefs = ActivityGlobal.getContext()
				.getSharedPreferences(Config.PERMISSION_SHARED_PREFERENCES,
						Context.MODE_PRIVATE);
		return prefs;
	}

	public static int getTaoYuan(Integer userId) {
		return getTNPermissionSharedPreferences()
				.getInt(TAO_YUAN + userId, 0);
	}
	
	/**
	 * Zero and negative values are stored as 0, and a null argument fails when unboxed.
	 */
	public static void updateTaoYuan(Integer userId, Integer taoYuan) {
		if(taoYuan <= 0)
			taoYuan = 0;
		getTNPermissionSharedPreferences()
		.edit()
		.putInt(TAO_YUAN + userId, taoYuan).commit();
	}
	
	
	/**
	 * For example, 150 plus -200 is stored as 0.
	 */
	private static void addTaoYuan(Integer userId, Integer taoYuan) {
		int old = getTaoYuan(userId);
		int newTaoYuan = old + taoYuan;
		updateTaoYuan(userId, newTaoYuan);
	}
	
	/**
	 * Passing false turns off both charges.
	 */
	public static void updateCustomNeedPay(boolean own) {
		getTNPermissionSharedPreferences()
				.edit()
				.putBoolean(CUSTOM_NEED_PAY, own).commit();
	}
	
	private static boolean customNeedPay() {
		return getTNPermissionSharedPreferences().getBoolean(
				CUSTOM_NEED_PAY, true);
	}
	
	/**
	 * Returns true only on the first call per user id, since it then stores false under USE_ plus
	 * the id.
	 */
	public static boolean isFirstUse(Integer userId){
		final String key = "USE_"+userId;
		boolean first = getTNPermissionSharedPreferences().getBoolean(key, true);
		if(first)
			getTNPermissionSharedPreferences().edit().putBoolean(key, false).commit();
		return first;
	}
}
