/*
 * Checked exception that carries only a message.
 */
package com.evlarix.kdsmart.db.util;

public class InconsistentDatabaseException extends Exception {
	
	public InconsistentDatabaseException(String message) {
		super(message);
	}

}
