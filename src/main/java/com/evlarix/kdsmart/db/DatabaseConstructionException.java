package com.evlarix.kdsmart.db;

/**
 * A database could not be created, opened, upgraded or filled.
 */
public class DatabaseConstructionException extends RuntimeException {

	public DatabaseConstructionException(String message) {
		super(message);
	}

	public DatabaseConstructionException(Throwable cause) {
		super(cause);
	}

	public DatabaseConstructionException(String message, Throwable cause) {
		super(message, cause);
	}
}
