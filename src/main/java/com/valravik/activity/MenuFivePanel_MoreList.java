/*
 * Runs the "more" panel of MenuActivity through static lifecycle hooks that the host activity
 * calls. onCreate stores the activity, inflates the layout and attaches one shared click listener
 * to every row. onFocus sets up the top bar and starts two background fetches: visit counts and
 * item-status flags. Their results come back to the calling thread and show or hide the "has new"
 * badges. Every hook goes through the static menuActivity reference set by onCreate and cleared by
 * onDestroy, so onCreate must run first.
 */
package com.valravik.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dalranix.core.utils.HandlerUtil;
import com.dalranix.core.utils.MD5Utils;
import com.dalranix.core.utils.ViewUtils;
import com.valravik.R;
import com.valravik.dialogs.RichMutilineEditDialog;
import com.valravik.domain.Account;
import com.valravik.dto.Count;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.system.GlobalData;
import com.valravik.ui.ActivityGlobal;

import java.util.Map;

public class MenuFivePanel_MoreList {
	
	/**
	 * Shared by every static hook and callback; async callbacks check it for null (or
	 * ActivityGlobal.isActive) before touching views, because onDestroy may have cleared it.
	 */
	static MenuActivity menuActivity = null;
	
	// Salt mixed into the auth_mac of the login-free redirect links
	private static final String CLIENT_AUTH_KEY = "YOUR_CLIENT_AUTH_KEY";
	
	public static void onCreate(MenuActivity activity,Bundle savedInstanceState)
	{
		menuActivity=activity;
		activity.setFivePanelView(R.layout.more_list);
		activity.findViewById(R.id.tn_more_mine_avatar).setOnClickListener(onClickListener);
		activity.findViewById(R.id.tn_more_mine_shopping).setOnClickListener(onClickListener);
		activity.findViewById(R.id.tn_more_new_user).setOnClickListener(onClickListener);
		activity.findViewById(R.id.tn_more_block_list).setOnClickListener(onClickListener);
		
		activity.findViewById(R.id.tn_more_love_test).setOnClickListener(onClickListener);
		activity.findViewById(R.id.tn_more_party).setOnClickListener(onClickListener);
		
		// The flag stays false until the app row is clicked (which stores true), so the badge
		// shows until the first visit; the change only takes effect the next time onCreate runs.
		boolean isShow=AppFactory.getTNSharedPreferences().getBoolean("tn_more_list_new_fun_more_tn_app", false);
		if(!isShow){
			activity.findViewById(R.id.tn_more_list_new_fun_more_tn_app).setVisibility(View.VISIBLE);
		}else{
			activity.findViewById(R.id.tn_more_list_new_fun_more_tn_app).setVisibility(View.GONE);
		}
		activity.findViewById(R.id.tn_more_tn_app).setOnClickListener(onClickListener);
		activity.findViewById(R.id.tn_more_account_setting).setOnClickListener(onClickListener);
		
		
		activity.findViewById(R.id.tn_more_notify_message).setOnClickListener(onClickListener);
		activity.findViewById(R.id.tn_more_feedback).setOnClickListener(onClickListener);
		activity.findViewById(R.id.tn_more_invite).setOnClickListener(onClickListener);
		activity.findViewById(R.id.tn_more_recommend_app).setOnClickListener(onClickListener);
		activity.findViewById(R.id.tn_more_login_valravik).setOnClickListener(onClickListener);
		activity.findViewById(R.id.tn_more_switch_user).setOnClickListener(onClickListener);
		activity.findViewById(R.id.tn_more_exit_app).setOnClickListener(onClickListener);
	}
	
	/**
	 * Guards against repeated status fetches across focus events; only the failure handler sets it
	 * back to false, so after a failed fetch the next onFocus tries again.
	 */
	static boolean checkStatus=false;
	private static void newThreadCheckedItemsStatus()
	{
		// The Handler binds to the looper of the thread calling this method, so the worker
		// thread's results are handled on that thread rather than on the worker.
		final Handler handler=new Handler(){
			
			public void handleMessage(Message msg) {
				// Message codes match the worker's sends: 0 carries the result map, 4 carries an
				// Integer error code.
				switch (msg.what) {
				case 0: {
					@SuppressWarnings("unchecked")
					Map<String, String> result = (Map<String, String>) msg.obj;
					onCheckedItemsStatusSuccess(result);
				}
					break;
				case 4:
					final Integer err = ((Integer) msg.obj).intValue();
					onCheckedItemsStatusFailure(err);
				}
			};
			
			private void onCheckedItemsStatusSuccess(Map<String, String> result) {
				checkStatus=true;
				if (menuActivity == null)
					return;
				// A flag equal to "1" shows its badge; any other value, or a missing key (null),
				// hides it.
				String ceshi = result.get("ceshi");
				if("1".equals(ceshi)){
					menuActivity.findViewById(R.id.tn_more_love_test_has_new).setVisibility(View.VISIBLE);
				}else{
					menuActivity.findViewById(R.id.tn_more_love_test_has_new).setVisibility(View.GONE);
				}
				
				String juhui = result.get("juhui");
				if("1".equals(juhui)){
					menuActivity.findViewById(R.id.tn_more_party_has_new).setVisibility(View.VISIBLE);
				}else{
					menuActivity.findViewById(R.id.tn_more_party_has_new).setVisibility(View.GONE);
				}
			}

			// Clearing the flag lets the next onFocus start a new fetch; the numeric code is
			// turned into readable text by NetResult before it is shown as a toast.
			private void onCheckedItemsStatusFailure(Integer obj) {
				checkStatus=false;
				if (menuActivity != null) {
					String errString = NetResult.getErrString(menuActivity, obj);
					ViewUtils.toastString(errString);
				}
			}
		};
		if(!checkStatus){
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The worker uses a copy of the session rather than the live object for the
					// network call.
					Account account = AppFactory.getSession().copy();
					NetResult<Map<String, String>> result = NetAccess.checkedItemsStatus(account);
					if (result.isSuccess()) {
						HandlerUtil.send(handler, 0, result.getResult());
					} else {
						HandlerUtil.send(handler, 4, result.getCode());
					}
					checkStatus=true;
				}
			}).start();
		}
	}
	
	public static void onStart(MenuActivity activity)
	{
		onNewItemChanged();
	}
	
	/**
	 * Reads the count that netCount stored in GlobalData: a value of 1 or more shows the
	 * new-visitor badge, while 0 or less hides it; menuActivity is used without a null check here.
	 */
	private static void onNewItemChanged(){
		if(GlobalData.totalOfVisit>0)
			menuActivity.findViewById(R.id.tn_more_new_user_has_new).setVisibility(View.VISIBLE);
		else
			menuActivity.findViewById(R.id.tn_more_new_user_has_new).setVisibility(View.GONE);
	}
	
	public static void onStop(MenuActivity activity)
	{
		
	}
	
	public static void onResume(MenuActivity activity)
	{
		
	}

	
	private static void onGetFriendPartyItemClick()
	{
		
		// Opens the page in an external viewer with login-free parameters appended; any exception,
		// such as no activity handling the intent, is caught and ignored.
		if(menuActivity!=null){
			try {
				Account account = AppFactory.getSession().copy();
				/*头部免登陆认证*/
				String url="https://www.datingsite.example/?page=activities_party";
				url = getRedirectUrl(url,account);
				Intent itt = new Intent("android.intent.action.VIEW",	Uri.parse(url));
				menuActivity.startActivity(itt);
			} catch (Exception e) {
			
			}
		}
	}
	
	
	private static void onLoveTestItemClick()
	{
		
		// Same flow as the party item, only with a different page.
		if(menuActivity!=null){
			try {
				Account account = AppFactory.getSession().copy();
				
				/*头部免登陆认证*/
				String url="https://www.datingsite.example/?page=ceshi";
				url = getRedirectUrl(url,account);
				Intent itt = new Intent("android.intent.action.VIEW",	Uri.parse(url));
				menuActivity.startActivity(itt);
			} catch (Exception e) {
			
			}
		}
	}
	
	/**
	 * Appends three parameters with "&", so the redirect URL must already contain a query string;
	 * the values are not encoded. Example: user id 42 and password hash P give auth_mac = MD5("42"
	 * + P + key), since the int is concatenated as text.
	 */
	public static String getRedirectUrl(String redirect,Account session)
	{
		String password = MD5Utils.MD5(session.getPassword());
		String account = String.valueOf(session.getUsrId());
		String auth_mac = MD5Utils.MD5(session.getUsrId() + password + CLIENT_AUTH_KEY);
		return redirect+"&client_usr_id="+account+"&password="+password+"&auth_mac="+auth_mac;
	}
	
	/**
	 * The four-entry array sets the visibility of the top-bar elements in order. netCount runs on
	 * every focus, while the status fetch runs only while checkStatus is false.
	 */
	public static void onFocus(MenuActivity activity)
	{
		activity.initialTopBarLeftAndRightView();
		activity.setTopBarElementsVisibility(new int[] { View.GONE, View.VISIBLE, View.GONE, View.VISIBLE });
		activity.addTopBarRightText(R.string.setting);
		activity.setTopBarCenterText(R.string.more_function);
		netCount();
		
		newThreadCheckedItemsStatus();
		
	}

	/**
	 * synchronized only covers creating and starting the task; the task itself runs later on its
	 * own thread.
	 */
	synchronized private static void netCount() {
		new AsyncTask<Integer, Void, Count>() {
			@Override
			protected Count doInBackground(Integer... params) {
				NetResult<Count> result = NetAccess.getCount(AppFactory.getSession());
				return result.getResult();
			}

			@Override
			protected void onPostExecute(Count count) {
				// A null count means the request gave no result, so the stored totals and the
				// badge are left as they were.
				if (!ActivityGlobal.isActive(menuActivity))
					return;
				if (count != null) {
					GlobalData.totalOfVisit = count.getVisit();
					GlobalData.totalOfWink = count.getWink();
					onNewItemChanged();
				}
			}
		}.execute(0);

	}

	public static void onDestroy(MenuActivity activity)
	{
		
		// Clearing the reference makes pending callbacks that check it skip their view updates.
		menuActivity = null;
	}


	/**
	 * One listener serves every row and dispatches on the view id; it does nothing once
	 * menuActivity is null. The single Intent is filled in separately by each case.
	 */
	private static View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(menuActivity!=null){
				Account account = AppFactory.getSession();
			        Intent intent = new Intent();
				switch (v.getId()) {
				case R.id.tn_more_mine_avatar:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "相册");
					intent.setClass(menuActivity, AlbumActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.id.tn_more_mine_shopping:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "我的收藏");
					intent.putExtra("type", 2);
					// The three list rows open the same activity and differ only in the "type"
					// extra (2, 1, 3).
					intent.setClass(menuActivity, MemberListActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.id.tn_more_new_user:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "新访客");
					intent.putExtra("type", 1);
					intent.setClass(menuActivity, MemberListActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.id.tn_more_block_list:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "黑名单");
					intent.putExtra("type", 3);
					intent.setClass(menuActivity, MemberListActivity.class);
					menuActivity.startActivity(intent);
					break;
					
				case R.id.tn_more_love_test:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "情感测试");
					onLoveTestItemClick();
					break;
				case R.id.tn_more_party:	
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "交友聚会");
					onGetFriendPartyItemClick();
					break;
					
				//我的应用	
				case R.id.tn_more_tn_app:
					intent.setClass(menuActivity,TnMoreAppActivity.class);
					menuActivity.startActivity(intent);
					AppFactory.getTNSharedPreferences().edit().putBoolean("tn_more_list_new_fun_more_tn_app", true).commit();
					break;
				//设置
				case R.id.tn_more_account_setting:
					intent.setClass(menuActivity,AccountSettingsActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.id.tn_more_notify_message:
					MobclickAgent.onEvent(menuActivity, "tn_setting", "消息提醒");
					intent.setClass(menuActivity,SettingMessageNotificationActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.id.tn_more_feedback:
					feedBack();
					break;
				case R.id.tn_more_invite:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "邀请好友");
					intent.setClass(menuActivity,InviteFriendActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.id.tn_more_recommend_app:
					MobclickAgent.onEvent(menuActivity, "tn_menu_more", "精品推荐");
					intent.setClass(menuActivity,UmengExchangeActivity.class);
					menuActivity.startActivity(intent);
					break;
				case R.id.tn_more_switch_user:
					{
						MobclickAgent.onEvent(menuActivity, "tn_account_setting", "切换账号");
						intent.setClass(menuActivity, LoginOrRegisterActivity.class);
						intent.putExtra("login", true);
						menuActivity.startActivity(intent);
					}
					break;
				case R.id.tn_more_login_valravik:
					{
						MobclickAgent.onEvent(menuActivity, "tn_account_setting", "登陆淘男网");
						// The login name and stored password from the session are URL-encoded into
						// the query string of a browser login request.
						String loginUrl="https://www.datingsite.example/index.php?handler=login&page_key=ec0cf31dea36ad67ffc6e3c635270f34&page=login&action=do_login&route_to=&base64_encode=&domain=datingsite.example&username="+Uri.encode(account.getLogin())+"&password="+Uri.encode(account.getPassword())+"&check_submit=%E7%99%BB%E5%BD%95%E6%B7%98%E7%94%B7";
						Intent itt = new Intent("android.intent.action.VIEW",	Uri.parse(loginUrl));
						menuActivity.startActivity(itt);
					}
					break;
				case R.id.tn_more_exit_app:
					{
						MobclickAgent.onEvent(menuActivity, "tn_account_setting", "退出系统");
						menuActivity.exitApplication();
					}
					break;
				}
			}
		}
	};

	public static void onTopBarRightButtonClicked() {
		
	}

	/**
	 * Only command 4 is handled; it redraws the visitor badge from GlobalData, and other commands
	 * are ignored.
	 */
	public static void updateUI(Intent intent, int command) {
		switch (command) {
		case 4: {
			onNewItemChanged();
			break;
		}
		}

	}

	
	
	
	/**
	 * Shows a multi-line input dialog; the sure button rejects text shorter than 5 characters with
	 * an alert, so "abcd" is refused and "abcde" is sent.
	 */
	public static void feedBack() {
		MobclickAgent.onEvent(menuActivity, "tn_setting", "问题反馈");
		final RichMutilineEditDialog dialog = new RichMutilineEditDialog(menuActivity);
		dialog.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		dialog.setIcon(R.drawable.logo);
		dialog.setText("");
		dialog.hideFaceBtn();
		dialog.setTitle("请输入要反馈的内容.");
		dialog.setOnSureClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dl, int which) {
				String value = dialog.getText().toString();
				final Account account = AppFactory.getSession();
				if (value.length() < 5) {
					menuActivity.alert("请输入5个字符以上，才能进行反馈。");
				} else {
					new AsyncTask<String, Void, Boolean>() {
						@Override
						protected void onPreExecute() {
							menuActivity.showProgressDialog("正在提交反馈...");
						}

						@Override
						protected Boolean doInBackground(String... params) {
							// The user id travels as a string in the execute arguments and is
							// turned back into an Integer here; params[1] is the feedback text.
							return NetAccess.sendFeedBack(Integer.decode(params[0]), params[1]).getResult();
						}

						@Override
						protected void onPostExecute(Boolean aBoolean) {
							MobclickAgent.onEvent(menuActivity, "tn_setting", "反馈成功");
							menuActivity.closeProgressDialog();
							// Boolean.TRUE.equals treats a null result as a failed submission.
							if (Boolean.TRUE.equals(aBoolean)) {
								Toast.makeText(menuActivity, R.string.feedback_ok, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(menuActivity, "反馈提交失败，请稍后再试。", Toast.LENGTH_SHORT).show();
							}
						}
					}.execute(String.valueOf(account.getUsrId()), value);
				}
			}
		});
		dialog.show();
	}
}
