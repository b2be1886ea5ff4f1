/*
 * Holds a card order's state as set through its setters; the three predicates classify the integer
 * active code, and card_status stays plain text.
 */
package com.valravik.pay;

/**
 * 点卡订单状态: active 0 处理中, 1 成功, 其它 失败
 */
public class Order {
	private static final int WAITING = 0;
	private static final int SUCCESS = 1;
	/**
	 * Starts as WAITING, so a fresh Order reports isWaiting until setActive changes it.
	 */
	private int active = WAITING;
	private double real_card_amount;
	private double real_total_pay;
	private String card_status;

	public void setActive(int active) {
		this.active = active;
	}

	public void setReal_card_amount(double real_card_amount) {
		this.real_card_amount = real_card_amount;
	}

	public void setReal_total_pay(double real_total_pay) {
		this.real_total_pay = real_total_pay;
	}

	public String getCard_status() {
		return card_status;
	}

	public void setCard_status(String card_status) {
		this.card_status = card_status;
	}

	public boolean isWaiting() {
		return active == WAITING;
	}

	public boolean isSuccess() {
		return active == SUCCESS;
	}

	/**
	 * Any code other than 0 or 1 counts as failed, so setActive(2) and setActive(-1) both make
	 * this true.
	 */
	public boolean isFailed() {
		return !isWaiting() && !isSuccess();
	}
}
