/*
 * Finishes sign-in after a weibo OAuth authorization. It first tries to log in with a token built
 * from the OAuth token and secret; if that fails, it registers a new account from the weibo user
 * info, sends the profile fields, and starts an avatar upload on its own thread. Results come back
 * from the worker threads through a Handler with three message codes, and the handler closes the
 * shared static progress dialog before acting. On either success the menu screen opens; after
 * registration the user is first asked whether to post a weibo with a bundled picture.
 */
package com.valravik.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.dalranix.core.utils.FileUtils;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Profile;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactDao;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.utils.TagRunnable;
import com.valravik.utils.ValravikUtil;
import com.tencent.weibo.api.T_API;
import com.tencent.weibo.api.User_API;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONObject;

public class LoginOrRegisterQQWeiboUtil {
	/**
	 * Message codes exchanged between the worker threads and the handler below.
	 */
	private static final int WHAT_FOR_QQ_WEIBO_BANGDING_SUCCESS = 21134;
	private static final int WHAT_FOR_QQ_WEIBO_LOGIN_SUCCESS = 21133;
	private static final int WHAT_FOR_QQ_WEIBO_BANGDING_FAILURE = 2115;
	public static void OnQQWeiboAuth(final Activity activity,final OAuth oauth) {
		// Joined as "token_secret", e.g. token "abc" and secret "xyz" give "abc_xyz"; it is used
		// both to log in and to register.
		final String serverToken = oauth.getOauth_token() + "_"
				+ oauth.getOauth_token_secret();
		// A Handler built with no arguments binds to the calling thread's Looper, so this method
		// has to be called from a thread that has one, such as the UI thread.
		final Handler uiHander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The dialog is closed for every message, the failure case included.
				closeProgressDialog();
				switch (msg.what) {
				case WHAT_FOR_QQ_WEIBO_BANGDING_SUCCESS:{
					final Account account = (Account) msg.obj;
					ExitActivity.executeClearLoginOut(activity);
					AppFactory.saveSession(account);
					AppFactory.setWeiboLoginStatus(true);
					ValravikUtil.beforeInMenu(activity);
					final Intent intent = new Intent();
					// The "register" extra is true on this path and false on the login path below.
					intent.putExtra("register", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(activity, MenuActivity.class);
					AlertDialog builder = new AlertDialog.Builder(activity)
					.setTitle(R.string.config_send_weibo)
					.setMessage(
							R.string.weither_send_a_weibo_to_share_valravik)
					.setNeutralButton(R.string.sure,
							new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							// The post runs on its own thread so the menu opens at once; a failed
							// post is only printed.
							new Thread(new Runnable() {

								@Override
								public void run() {
									// The path is null when copying the icon fails.
									String path = getWeiboIconPath(activity);
									String send_weibo_content = activity
											.getString(R.string.send_weibo_content);
									try {
										new T_API().add_pic(oauth, "json", send_weibo_content,
												Configuration.wifiIp, path);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
							activity.startActivity(intent);
							activity.finish();
							dialog.cancel();
						}
					})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							activity.startActivity(intent);
							activity.finish();
							dialog.cancel();
						}
					}).create();
					builder.show();
					break;
				}
				case WHAT_FOR_QQ_WEIBO_BANGDING_FAILURE:
					Toast.makeText(activity, R.string.qq_weibo_bind_failure,
							Toast.LENGTH_LONG).show();
					break;
				case WHAT_FOR_QQ_WEIBO_LOGIN_SUCCESS:{
					final Account account = (Account) msg.obj;
					ExitActivity.executeClearLoginOut(activity);
					AppFactory.saveSession(account);
					AppFactory.setWeiboLoginStatus(true);
					ValravikUtil.beforeInMenu(activity);
					Intent intent = new Intent();
					intent.putExtra("register", false);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(activity, MenuActivity.class);
					activity.startActivity(intent);
					activity.finish();
					break;
				}
				default:
					break;
				}
			}
		};
		// Shown before any thread starts and closed only by the handler.
		showProgressDialog(activity, R.string.qq_weibo_authed_binding);
		final Runnable registerRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					final String data = new User_API().info(oauth, "json");
					final JSONObject json = new JSONObject(data);
					if (json.has("data")) {
						JSONObject dataJson = json.getJSONObject("data");
						String gender;
						// A sex value of 1 maps to "2"; any other value maps to "1".
						if (1 == dataJson.getInt("sex")) {
							gender = "2";
						} else {
							gender = "1";
						}
						// A token shorter than 10 characters makes substring throw, which the
						// outer catch turns into a failure message.
						String username = serverToken.substring(0, 10)
								+ "@users.example";
						// Six random digits, e.g. "402913".
						String password = generatePassword(6);
						NetResult<Account> result = NetAccess.registerQWeibo(
								username, password, gender, serverToken);

						if (result.isSuccess()) {
							HashMap<String, String> modifyedItems = new HashMap<String, String>();
							String netname = dataJson.getString("nick");
							// A blank nick is neither sent to the server nor set on the local
							// profile.
							if (netname != null && netname.trim().length() > 0) {
								modifyedItems.put("netname", netname);
							} else {
								netname = null;
							}
							String birthday = null;
							if (dataJson.has("birth_year")
									&& dataJson.has("birth_month")
									&& dataJson.has("birth_day")) {
								birthday = dataJson.getString("birth_year") + "-"
								+ dataJson.getString("birth_month") + "-"
								+ dataJson.getString("birth_day");
								// Requires a year of at least four digits, so "1990-5-7" is kept
								// and "0-0-0" is dropped.
								if (birthday.matches("[0-9]{4,}-[0-9]{1,2}-[0-9]{1,2}")) {
									modifyedItems.put("birthday",
											birthday);
								} else {
									birthday = null;
								}
							}
							final Account account = result.getResult();
							NetResult<Boolean> editResult = NetAccess
									.editProfileMore(account, modifyedItems);
							// Only a successful profile edit reaches the success message;
							// otherwise control falls through to the failure message below.
							if (editResult.isSuccess()) {
								Profile profile = account.getProfile();
								if (profile == null) {
									profile = new Profile();
								}
								if (netname != null) {
									profile.setNetname(netname);
								}
								if (birthday != null) {
									profile.setBirthday(birthday);
								}
								account.setProfile(profile);
								if(dataJson.has("head")) {
									String headUrl = dataJson.getString("head");
									if(URLUtil.isNetworkUrl(headUrl)) {
										headUrl = headUrl +"/100";
										// Downloads the avatar into a private temporary file,
										// uploads it, and on success stores the returned head URL
										// on the session profile; the file is deleted in the
										// finally block either way.
										TagRunnable<String> tr = new TagRunnable<String>() {
											@Override
											public void run() {
												InputStream is = null;
												File file = null;
												try {
													is = new URL(getTag()).openStream();
													file = activity
															.getFileStreamPath("qq_weibo_temp_head");
													FileUtils.copyToFile(is, file);
													if (file.exists()) {
														NetResult<String> uploadResult = NetAccess
																.updatAvatar(account,
																		file.getAbsolutePath());
														if (uploadResult.isSuccess()) {
															// This local shadows the outer account: the upload
															// uses the registered account, but the update is
															// applied to the session account and saved.
															Account account = AppFactory
																	.getSession();
															account.getProfile()
																	.setHeadurl(
																			uploadResult
																					.getResult());
															account.getProfile()
																	.setHeadState(-1);
															ContactDao.get()
																	.update(account
																			.getProfile());
															AppFactory
																	.saveSession(account);
														}
													}

												} catch (IOException e) {
												} finally {
													if (is != null) {
														try {
															is.close();
														} catch (IOException e) {
														}
													}
													if (file != null) {
														file.delete();
													}
												}
											}
										};
										tr.setTag(headUrl);
										new Thread(tr).start();
									}
								}
								if (uiHander != null) {
									uiHander.sendMessage(uiHander
											.obtainMessage(
													WHAT_FOR_QQ_WEIBO_BANGDING_SUCCESS,
													account.copy()));
								}
								return;
							}
						}
					}
					// Reached when the user info has no "data" or when registration fails.
					if (uiHander != null) {
						uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_QQ_WEIBO_BANGDING_FAILURE));
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (uiHander != null) {
						uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_QQ_WEIBO_BANGDING_FAILURE));
					}
				}
			}
		};
		TagRunnable<String> tryLoginRunnable = new TagRunnable<String>() {
			@Override
			public void run() {
				NetResult<Account> loginResult = NetAccess
						.loginByQQWeiboToken(serverToken);
				// A failed login starts registration on a further thread instead of reporting an
				// error.
				if (loginResult.isSuccess()) {
					uiHander.sendMessage(uiHander.obtainMessage(
							WHAT_FOR_QQ_WEIBO_LOGIN_SUCCESS,
							loginResult.getResult()));
				} else {
					new Thread(registerRunnable).start();
				}
			}
		};
		new Thread(tryLoginRunnable).start();
	}
	private static String generatePassword(int length) {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append((char) ('0' + random.nextInt(10)));
		}
		return sb.toString();
	}
	/**
	 * Copies the raw icon resource into the private file "send_weibo_icon" and returns its path,
	 * or null when the copy reports failure.
	 */
	private static String getWeiboIconPath(Context context) {
		InputStream is = null;
		String iconPath = null;
		try {
			is = context.getResources().openRawResource(R.raw.send_weibo_icon);
			File shareFile = context
					.getFileStreamPath("send_weibo_icon");
			if(FileUtils.copyToFile(is, shareFile)) {
				iconPath = shareFile.getAbsolutePath();
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return iconPath;
	}
	/**
	 * A single static dialog is shared by all calls, and showing a new one closes any dialog still
	 * open.
	 */
	protected static ProgressDialog pd;
	protected static void showProgressDialog(Context context,String msg) {
		closeProgressDialog();
		pd = new ProgressDialog(context);
		pd.setMessage(msg);
		pd.show();
	}
	protected static void showProgressDialog(Context context,int rid) {
		showProgressDialog(context, context.getString(rid));
	}
	protected static void closeProgressDialog() {
		if (pd != null) {
			// Errors from dismiss or cancel are ignored, and pd is cleared in finally so the next
			// show starts fresh.
			try {
				pd.dismiss();
				pd.cancel();
			} catch (Exception ex) {
			} finally {
				pd = null;
			}
		}
	}
}
