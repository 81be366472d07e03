package com.evlarix.kdsmart.util;

/**
 * Hands on to {@link net.privozo.util.StringUtil}, which holds the code.
 */
public class StringUtil {

    /**
     * Replaces {@code & < > " '} by HTML entities; "" for null.
     */
    public static String htmlEscape(String s) {
        return net.privozo.util.StringUtil.htmlEscape(s);
    }
}
