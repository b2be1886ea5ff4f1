package com.valravik.pay;

/**
 * 支付方式: 短信、点卡、两者皆可
 */
public enum Mode {
	/**
	 * ALL lets the user pick between SMS and card when paying; see Payment.startPay.
	 */
	SMS, CARD, ALL
}
