// Stand-in for the Tencent Weibo SDK's post API (com.tencent.weibo.api.T_API): posts go nowhere.
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;

public class T_API {

	public String add_pic(OAuth oauth, String format, String content, String clientIp, String picPath)
			throws Exception {
		return "{\"ret\":0}";
	}
}
