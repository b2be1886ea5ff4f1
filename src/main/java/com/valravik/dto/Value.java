package com.valravik.dto;

/**
 * 键值对
 */
public class Value<K, V> {

	private final K key;

	private final V value;

	public Value(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
