package com.evlarix.kdsmart.db;

/**
 * The files of a database could not be copied aside.
 */
public class DatabaseBackupException extends Exception {

	public DatabaseBackupException(String message, Throwable cause) {
		super(message, cause);
	}
}
