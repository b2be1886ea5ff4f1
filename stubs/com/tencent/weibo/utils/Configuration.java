// Stand-in for the Tencent Weibo SDK's settings (com.tencent.weibo.utils.Configuration).
package com.tencent.weibo.utils;

public class Configuration {
	public static String wifiIp = "127.0.0.1";
}
