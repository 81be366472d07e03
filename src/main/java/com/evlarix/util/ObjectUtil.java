package com.evlarix.util;

public class ObjectUtil {

	/**
	 * Compares two possibly null values; a null sorts after any value.
	 */
	public static <T extends Comparable<T>> int safeCompare(T a, T b) {
		if (a == null) {
			return b == null ? 0 : 1;
		}
		return b == null ? -1 : a.compareTo(b);
	}

	/**
	 * Compares two possibly null values; a null sorts before any value.
	 */
	public static <T extends Comparable<T>> int safeCompareNullFirst(T a, T b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}
}
