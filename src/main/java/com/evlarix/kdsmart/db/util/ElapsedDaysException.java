package com.evlarix.kdsmart.db.util;

/**
 * An ELAPSED_DAYS trait value (traitValue) that cannot be converted; the message says why.
 */
public class ElapsedDaysException extends Exception {
	public ElapsedDaysException(String traitValue, String message) {
		super(message);
	}
}
