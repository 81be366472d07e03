package com.evlarix.kdsmart.db.util;

/**
 * Creating an item in the database failed; the cause says why.
 */
public class CreateItemException extends Exception {
	public CreateItemException(Throwable cause) {
		super(cause);
	}
}
