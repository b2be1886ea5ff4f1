// Stand-in for the Tencent Weibo SDK's user API (com.tencent.weibo.api.User_API): the signed-in account's info.
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;

import org.json.JSONObject;

public class User_API {

	public String info(OAuth oauth, String format) throws Exception {
		JSONObject data = new JSONObject();
		data.put("nick", oauth.getAccount());
		data.put("sex", 1);
		return new JSONObject().put("ret", 0).put("data", data).toString();
	}
}
