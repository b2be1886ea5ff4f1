/*
 * Fetches the app's current notice from the server. findUserToKnow sends the app key and the
 * locally shown notice id and count, parses the JSON reply, and wraps either an error code or a
 * UserToKnow in a NetResult.
 */
package com.dalranix.core.remote;

import com.dalranix.core.dto.UserToKnow;
import com.valravik.net.NetAccess;
import com.valravik.net.NetAccessImpl;
import com.valravik.net.NetMethod;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 核心库的服务器访问（经NetAccessImpl.request）
 */
public class RemoteAccess {
	enum Method implements NetMethod {
		/**
		 * The method name is sent through NetAccessImpl.request, and the method is marked not
		 * cacheable.
		 */
		FIND_USER_TO_KNOW {
			public String toString() {
				return "pub.findUserToKnow";
			}

			public boolean isCacheable() {
				return false;
			}
		};
	}

	/**
	 * 取应用的当前公告
	 * @param appkey 应用的APPKEY
	 * @param id 本地已显示的公告id
	 * @param showCount 该公告本地已显示次数
	 */
	public static NetResult<UserToKnow> findUserToKnow(String appkey, int id, int showCount) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("appkey", appkey));
		params.add(new BasicNameValuePair("id", String.valueOf(id)));
		params.add(new BasicNameValuePair("show_count", String.valueOf(showCount)));
		try {
			JSONObject obj = new JSONObject(NetAccessImpl.request(Method.FIND_USER_TO_KNOW, params));
			// A missing err_code counts as 0, that is success. Any other value is returned as the
			// error without reading "notice".
			int errCode = obj.optInt("err_code", 0);
			if (errCode != 0)
				return new NetResult<UserToKnow>(errCode);
			return new NetResult<UserToKnow>(JsonUtil.fromJsonObject(UserToKnow.class, obj.getJSONObject("notice")).get(0));
		} catch (Exception e) {
			return new NetResult<UserToKnow>(NetAccess.dealException(e).getCode());
		}
	}
}
