/*
 * Immutable holder for one prepaid card's number, password and face value, all strings fixed at
 * construction and exposed only through getters.
 */
package com.valravik.pay;

/**
 * 充值卡: 卡号、密码、面值
 */
public class PayCard {
	private final String number;
	private final String password;
	private final String value;

	public PayCard(String number, String password, String value) {
		this.number = number;
		this.password = password;
		this.value = value;
	}

	public String getNumber() {
		return number;
	}

	public String getPassword() {
		return password;
	}

	public String getValue() {
		return value;
	}
}
