/*
 * Runnable base that carries one caller-set tag value of type T.
 */
package com.dalranix.core.utils;

public abstract class TagRunnable<T> implements Runnable{
	T tag;
	public void setTag(T tag){
		this.tag = tag;
	}
	public T getTag(){
		return this.tag;
	}
}
