/*
 * Shows an announcement dialog from the server once the app has run more than a given number of
 * times, and counts runs in shared preferences. execute reads the run count and fetches the
 * announcement on a worker thread. A Handler created by the caller receives the result, and
 * showUserToKnowWithControl checks it against the stored "id|count" record before showUserToKnow
 * builds the dialog.
 */
package com.dalranix.core.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;

import com.dalranix.core.dto.UserToKnow;
import com.dalranix.core.remote.NetResult;
import com.dalranix.core.remote.RemoteAccess;
import com.dalranix.core.utils.AppkeyUtils;
import com.dalranix.core.utils.HandlerUtil;
import com.dalranix.core.utils.SharedPreferencesUtils;
import com.dalranix.core.utils.URIUtils;
import com.dalranix.core.utils.ViewUtils;
import com.valravik.activity.ExActivity;

/**
 * 这个agent是一个公告欢迎页面，用来提示用户欢迎之类
 * */
public class PubUserToKnow {
	
	private static final String PUB_USER_TO_KNOW ="PubUserToKnow";
	/**
	 * afterRunCount is compared with the count stored before this run. With 2, the first run reads
	 * 1 and the second reads 2, so neither fetches; the third reads 3 and fetches. markRunCount
	 * raises the count on every call.
	 */
	public static void execute(final ExActivity activity,int afterRunCount){
		  //系统允许第几次运行之后显示？ 
          final int runCount = readRunCount(activity);
          if(runCount>afterRunCount){
	          // The Handler is bound to the caller's looper, so the dialog is built on that thread
	          // and not on the worker thread.
	          final Handler handler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						switch (msg.what) {
							case 200:{
								UserToKnow utk = (UserToKnow)msg.obj;
								showUserToKnowWithControl(activity,utk);
							}
								break;
							default:
								break;
						}
					}
				};
				
	            final String appkey = AppkeyUtils.Get(activity);
	            // A failed result posts no message, so no dialog appears.
	            new Thread(new Runnable() {
					public void run() {
						//得到用户信息
					  	int[] utkInfo = getUserToKnowInfo(activity);	
						//得到服务器端公共信息
					  	NetResult<UserToKnow> result = RemoteAccess.findUserToKnow(appkey,utkInfo[0],utkInfo[1]);
					  	if(result.isSuccess()){
					  		HandlerUtil.send(handler, 200, result.getResult());
					  	}
					  }
				}).start();
	            
          }
          markRunCount(activity);
	}

	public static void execute(final ExActivity activity){
		// The stored count defaults to 1, and 1 > 0, so the fetch runs from the first run.
		execute(activity,0);
	}
	/**
	 * 读取运行总数
	 * */
	private static int readRunCount(Context activity){
		SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(activity);
		 return sp.getInt("app_run_count", 1);
		
	}
	/**
	 * 运行总数加一并保存
	 * */
	private static int markRunCount(Context activity){
		SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(activity);
		 int cc = sp.getInt("app_run_count", 1)+1;
		 sp.edit().putInt("app_run_count", cc).commit();
		 return cc;
	}
	/**
	 * 得到本地保存的公告id和已显示次数
	 * */
	private static int[] getUserToKnowInfo(Activity activity){
		SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(activity);
		// The pipe is escaped because split takes a regex. "7|2" gives {7, 2}, and when nothing is
		// saved the result is {0, 0}.
		String userToKnow = sp.getString(PUB_USER_TO_KNOW, "0|0");
		String[] vvv = userToKnow.split("\\|");
		int id = Integer.valueOf(vvv[0]);
		int sc = Integer.valueOf(vvv[1]);
		return new int[]{id,sc};
	}
	
	private static void showUserToKnowWithControl(final ExActivity activity,final UserToKnow utk){
		int[] utkInfo = getUserToKnowInfo(activity);
		int id = utkInfo[0];
		int sc = utkInfo[1];
		
		SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		// If the stored record is "7|2" and the server sends id 7 with showCount 3, the record
		// becomes "7|3" and the dialog shows. A higher id resets the record to "id|1". Any other
		// case writes and shows nothing.
		if(utk.getId()==id && (utk.getShowCount()>sc)){
			//同样的公告
			editor.putString(PUB_USER_TO_KNOW, id+"|"+(++sc));
			showUserToKnow(activity, utk);
			editor.commit();
		}else if(utk.getId()>id){
			//最新的公告
			editor.putString(PUB_USER_TO_KNOW, utk.getId()+"|1");
			showUserToKnow(activity, utk);
			editor.commit();
		}
	}
	 private static void showUserToKnow(final ExActivity activity,final UserToKnow utk){
		 
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					   .setTitle(utk.getTitle())
					   .setMessage(Html.fromHtml(utk.getContent()))
					   .setPositiveButton(utk.getBtnOneText(), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   final String url = utk.getBtnOneUri();
		            	   executeUri(url, activity);
		                    dialog.cancel();
		               }
		           });
			 //如果有=2
			 if(utk.hasBtnTwo()){
				 final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   final String url = utk.getBtnTwoUri();
	            	   executeUri(url, activity);
	                    dialog.cancel();
	               }
	           };
	           // With three buttons, button two takes the neutral slot so that button three can
	           // take the negative slot.
	           if (utk.hasBtnThree()) {
				builder.setNeutralButton(utk.getBtnTwoText(),
							clickListener);
				} else {
					builder.setNegativeButton(utk.getBtnTwoText(),
							clickListener);
				}
	          }
			 //如果有=3
			 if(utk.hasBtnThree()){
				 final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
	            	   final String url = utk.getBtnThreeUri();
	            	   executeUri(url, activity);
	                    dialog.cancel();
	               }
	           };
				 builder.setNegativeButton(utk.getBtnThreeText(), clickListener);
			 
			 }
	       
	       // The result arrives after a network call, so the activity may already be finishing.
	       // The count is still committed when the dialog is skipped here.
	       if (!activity.isFinishing()) {
		       AlertDialog alert = builder.create();
		       alert.show();
	       }
	 }
	 /**
	  * 执行url请求
	  * */
	 private static void executeUri(String url,ExActivity activity){
		  if(url!=null && url.startsWith("toAction://")){
       		//动作
       		String action = url.substring(11).trim();
       		if("feedback".equals(action)){
       			activity.toFeedback();
       		}else{
       			//其他动作
       			try {
       				Intent intent = new Intent(action);
						activity.startActivity(intent);
					} catch (Exception e) {
					}
       		}
       	}else{
       		// A null url also takes this branch. A null Uri is skipped, and the message of an
       		// exception is shown as a toast.
       		try {
					 Uri uri = URIUtils.create(url);
					 if(uri!=null){
						 Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
						 activity.startActivity(intent);
					 }
				} catch (Exception e) {
					ViewUtils.toastString(e.getMessage());
				}
       		
       	}
	 }
}
