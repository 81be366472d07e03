package net.privozo.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StringUtil {

	/**
	 * @return the first n characters of s, or all of s if it is shorter
	 */
	public static String leftmost(String s, int n) {
		return s.substring(0, Math.min(n, s.length()));
	}

	/**
	 * @return the last n characters of s, or all of s if it is shorter
	 */
	public static String rightmost(String s, int n) {
		return s.substring(Math.max(0, s.length() - n));
	}

	/**
	 * Like substring(start, start + length) but cut to the bounds of s instead of throwing.
	 */
	public static String safeSubstring(String s, int start, int length) {
		int from = Math.min(Math.max(0, start), s.length());
		return s.substring(from, Math.max(from, Math.min(s.length(), start + length)));
	}

	/**
	 * @return the items' String values with sep between them; an item that is a collection
	 * gives its elements, so join(",", new Object[]{list}) joins the list
	 */
	public static String join(String sep, Collection<?> items) {
		return items.stream()
				.flatMap(item -> item instanceof Collection ? ((Collection<?>) item).stream() : Stream.of(item))
				.map(String::valueOf).collect(Collectors.joining(sep));
	}

	public static String join(String sep, Object... items) {
		return join(sep, Arrays.asList(items));
	}

	/**
	 * Replaces {@code & < > " '} by HTML entities.
	 * @return "" for null
	 */
	public static String htmlEscape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
