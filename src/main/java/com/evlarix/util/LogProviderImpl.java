/*
 * Implements LogProvider by writing each message to standard error as LEVEL@tag: message, followed
 * by the stack trace when a throwable is given.
 */
package com.evlarix.util;

public class LogProviderImpl implements LogProvider {

	
	/**
	 * All levels end up here and differ only in the prefix: ERROR, WARN, DEBUG, INFO or WTF.
	 */
	void print(String pfx, String tag, String msg, Throwable tr) {
		System.err.println(pfx+"@" + tag + ": " + msg);
		if (tr != null) {
			tr.printStackTrace();
		}
	}
	
	@Override
	public void e(String tag, String message) {
		// The cast selects the Throwable overload, because a bare null would match both the
		// Exception and Throwable versions.
		e(tag, message, (Throwable)null);
	}

	@Override
	public void e(String tag, String message, Exception e) {
		e(tag, message, (Throwable)e);
	}
	@Override
	public void e(String tag, String message, Throwable tr) {
		print("ERROR", tag, message, tr);
	}
	@Override
	public void w(String tag, String message) {
		w(tag, message, (Throwable)null);
	}
	@Override
	public void w(String tag, String message, Exception e) {
		w(tag, message, (Throwable)e);
	}
	@Override
	public void w(String tag, String message, Throwable tr) {
		print("WARN", tag, message, tr);
	}

	@Override
	public void d(String tag, String message) {
		// d, i and wtf have only an Exception overload, so a plain null resolves without a cast.
		d(tag, message, null);
	}

	@Override
	public void d(String tag, String message, Exception e) {
		print("DEBUG", tag, message, e);
	}

	@Override
	public void i(String tag, String message) {
		i(tag, message, null);
	}

	@Override
	public void i(String tag, String message, Exception e) {
		print("INFO", tag, message, e);
	}

	@Override
	public void wtf(String tag, String message) {
		wtf(tag, message, null);
	}

	@Override
	public void wtf(String tag, String message, Exception e) {
		print("WTF", tag, message, e);
	}
}
