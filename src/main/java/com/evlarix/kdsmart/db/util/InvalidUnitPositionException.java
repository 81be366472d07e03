/*
 * Checked exception built either from a message or by wrapping a cause.
 */
package com.evlarix.kdsmart.db.util;

public class InvalidUnitPositionException extends Exception {

	public InvalidUnitPositionException(Throwable cause) {
		super(cause);
	}

	public InvalidUnitPositionException(String message) {
		super(message);
	}

}
