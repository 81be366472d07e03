package com.evlarix.util;

import java.util.Collection;

public class Check {

	/**
	 * @return true if s is null or has no characters
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * @return true if c is null or has no elements
	 */
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
