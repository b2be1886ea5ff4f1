// Stand-in for the Tencent Weibo SDK's JSON helper (com.tencent.weibo.utils.JSONObjectUtils).
package com.tencent.weibo.utils;

import com.tencent.weibo.beans.OAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectUtils {

	public static JSONObject OAuth2JSONObject(OAuth oauth) throws JSONException {
		return new JSONObject().put("oauth_token", oauth.getOauth_token())
				.put("oauth_token_secret", oauth.getOauth_token_secret()).put("account", oauth.getAccount());
	}

	public static OAuth Json2OAuth(JSONObject json) throws JSONException {
		return new OAuth(json.getString("oauth_token"), json.getString("oauth_token_secret"),
				json.optString("account", null));
	}
}
