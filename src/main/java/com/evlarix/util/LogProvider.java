/*
 * Declares one method per log level (error, warning, debug, info and wtf), each taking a tag and a
 * message, and most also taking an exception.
 */
package com.evlarix.util;

/**
 * Where a writer's messages go, by level, each with a tag.
 */
public interface LogProvider {

	void e(String tag, String message);
	void e(String tag, String message, Exception e);
	/**
	 * For e and w, an Exception argument binds to the Exception overload as the more specific
	 * type, and any other Throwable binds to this one.
	 */
	void e(String tag, String message, Throwable tr);

	void w(String tag, String message);
	void w(String tag, String message, Exception e);
	void w(String tag, String message, Throwable tr);

	void d(String tag, String message);
	void d(String tag, String message, Exception e);

	void i(String tag, String message);
	void i(String tag, String message, Exception e);

	void wtf(String tag, String message);
	void wtf(String tag, String message, Exception e);
}
