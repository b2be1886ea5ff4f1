/*
 * Stores an OAuth token pair in one app-wide SharedPreferences file. It uses two formats: separate
 * "oauth_token" and "oauth_token_secret" keys (store/fetch), or one JSON string under "oauth"
 * (storeOAuth/fetchOAuth). Every method goes through getSharedPreferences, which opens the file on
 * first use and caches it, so ActivityGlobal's context must exist by then. clear wipes both
 * formats at once.
 */
package com.valravik.utils;

import android.content.SharedPreferences;

import com.valravik.ui.ActivityGlobal;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.JSONObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Token保存工具类
 */
public class QQWeiboTokenStoreUtil {
	
	private static SharedPreferences spf;
	
	public static void store(OAuth oauth){
		SharedPreferences spf = getSharedPreferences();
		
		SharedPreferences.Editor editor=spf.edit();
		editor.putString("oauth_token", oauth.getOauth_token());//添加数据
		editor.putString("oauth_token_secret", oauth.getOauth_token_secret());
		editor.commit();
	}
	
	/**
	 * Returns a two-element array of token then secret; either entry is null if nothing was
	 * stored.
	 */
	public static String[] fetch(){
		SharedPreferences spf = getSharedPreferences();
		
		String oauth_token = spf.getString("oauth_token", null);//获取数据
		String oauth_token_secret = spf.getString("oauth_token_secret", null);
		return new String[]{oauth_token,oauth_token_secret};
	}
	
	public static void storeOAuth(OAuth oauth) throws JSONException {
		getSharedPreferences().edit().putString("oauth", JSONObjectUtils.OAuth2JSONObject(oauth).toString()).commit();
	}
	
	/**
	 * If "oauth" was never stored, the empty default is not valid JSON and the JSONObject
	 * constructor throws JSONException.
	 */
	public static OAuth fetchOAuth() throws JSONException {
		return JSONObjectUtils.Json2OAuth(new JSONObject(getSharedPreferences().getString("oauth", "")));
	}
	
	public static SharedPreferences getSharedPreferences(){
		if(spf == null) {
			spf = ActivityGlobal.getContext().getSharedPreferences("qq_weibo_preferences", 0);
		}
		return spf;
	}
	
	public static void clear() {
		getSharedPreferences().edit().clear().commit();
	}
}
