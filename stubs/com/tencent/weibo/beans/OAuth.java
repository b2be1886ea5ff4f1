// Stand-in for the Tencent Weibo SDK's OAuth token (com.tencent.weibo.beans.OAuth).
// signIn hands back a fixed token pair for the account a test or the start names; no network.
package com.tencent.weibo.beans;

import java.security.MessageDigest;

public class OAuth {
	private String oauth_token;
	private String oauth_token_secret;
	private String account;

	public OAuth(String oauth_token, String oauth_token_secret, String account) {
		this.oauth_token = oauth_token;
		this.oauth_token_secret = oauth_token_secret;
		this.account = account;
	}

	public static OAuth signIn(String account) {
		return new OAuth(hex(account), hex("secret:" + account), account);
	}

	private static String hex(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String getOauth_token() {
		return oauth_token;
	}

	public String getOauth_token_secret() {
		return oauth_token_secret;
	}

	public String getAccount() {
		return account;
	}
}
