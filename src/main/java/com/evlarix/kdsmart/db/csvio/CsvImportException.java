/*
 * Checked exception for CSV import failures, holding a message or a cause.
 */
package com.evlarix.kdsmart.db.csvio;

public class CsvImportException extends Exception {
	public CsvImportException(String msg) {
		super(msg);
	}
	
	public CsvImportException(Throwable cause) {
		super(cause);
	}
}
