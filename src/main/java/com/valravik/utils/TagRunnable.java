/*
 * Abstract Runnable carrying one settable tag of type T; subclasses supply run.
 */
package com.valravik.utils;

public abstract class TagRunnable<T>  implements Runnable{
	private T tag;
	public void setTag(T tag) {
		this.tag = tag;
	}
	public T getTag() {
		return tag;
	}
}
