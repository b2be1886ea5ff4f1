/*
 * Parses a key=value reply string into pay, die and get_user_info, and toString writes the three
 * back in the same form.
 */
package com.valravik.pay;

/**
 * WAP计费网关应答(形如 pay=0&die=0&get_user_info=...); 没有pay项时视为未付
 */
public class QZLDDemo {
	private int pay = -1;
	private int die = 0;
	private String get_user_info;

	public QZLDDemo(String httpResponse) {
		if (httpResponse == null) {
			return;
		}
		// Items split on any run of '&', CR or LF; items without '=' or with an empty key are
		// skipped, a repeated key overwrites the earlier value, and a non-numeric pay leaves it at
		// -1.
		for (String item : httpResponse.trim().split("[&\\r\\n]+")) {
			int i = item.indexOf('=');
			if (i <= 0) {
				continue;
			}
			String key = item.substring(0, i).trim();
			String value = item.substring(i + 1).trim();
			try {
				if ("pay".equals(key)) {
					pay = Integer.parseInt(value);
				} else if ("die".equals(key)) {
					die = Integer.parseInt(value);
				} else if ("get_user_info".equals(key)) {
					get_user_info = value;
				}
			} catch (NumberFormatException e) {
			}
		}
	}

	public int getPay() {
		return pay;
	}

	public int getDie() {
		return die;
	}

	public String getGet_user_info() {
		return get_user_info;
	}

	@Override
	public String toString() {
		return "pay=" + pay + "&die=" + die + "&get_user_info=" + get_user_info;
	}
}
