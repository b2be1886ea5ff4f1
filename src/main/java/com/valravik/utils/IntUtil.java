/*
 * Linear scan reporting whether find occurs; empty arrays give false.
 */
package com.valravik.utils;

public class IntUtil {
	public static boolean contains(int[] source, int find) {
		for (int i = 0; i < source.length; i++) {
			if (source[i] == find) {
				return true;
			}
		}
		return false;
	}
}
