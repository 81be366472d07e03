package com.evlarix.daldb;

/**
 * A required field (heading or value) is missing from a file being read.
 */
public class MissingFieldException extends Exception {

	public MissingFieldException(String message) {
		super(message);
	}

	/**
	 * @param location where in the file, e.g. a file name or "Line#3"; it prefixes the message
	 */
	public MissingFieldException(String message, String location) {
		super(location + ": " + message);
	}

	public MissingFieldException(Throwable cause) {
		super(cause);
	}
}
