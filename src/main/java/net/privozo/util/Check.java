package net.privozo.util;

import java.util.Collection;

/**
 * Hands on to {@link com.evlarix.util.Check}, which holds the code.
 */
public class Check {

	public static boolean isEmpty(String s) {
		return com.evlarix.util.Check.isEmpty(s);
	}

	public static boolean isEmpty(Collection<?> c) {
		return com.evlarix.util.Check.isEmpty(c);
	}
}
