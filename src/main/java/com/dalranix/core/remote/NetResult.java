/*
 * Subclass that only passes its two constructors through to com.valravik.net.NetResult.
 */
package com.dalranix.core.remote;

/**
 * 核心库的网络访问结果，与com.valravik.net.NetResult相同（code为0即成功）
 */
public class NetResult<M> extends com.valravik.net.NetResult<M> {
	public NetResult(int errCode) {
		super(errCode);
	}

	public NetResult(M obj) {
		super(obj);
	}
}
