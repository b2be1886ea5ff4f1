/*
 * Contract for server API methods, named by toString and flagged cacheable or not.
 */
package com.valravik.net;

/**
 * 服务器接口方法，toString()为接口名（模块.动作）
 */
public interface NetMethod {
	String toString();

	/** 结果是否可缓存（HttpCacheUtils） */
	boolean isCacheable();
}
