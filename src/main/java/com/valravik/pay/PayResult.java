/*
 * Network result whose payload is the order id, with the error code applied through setCode.
 */
package com.valravik.pay;

import com.valravik.net.NetResult;

/**
 * 充值结果, 结果为订单id
 */
public class PayResult extends NetResult<String> {

	public PayResult(String orderId, int errCode) {
		super(orderId);
		setCode(errCode);
	}
}
