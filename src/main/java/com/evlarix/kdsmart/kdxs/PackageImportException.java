/*
 * Checked exception raised when a work package cannot be read or imported.
 */
package com.evlarix.kdsmart.kdxs;

public class PackageImportException extends Exception {
	public PackageImportException(String msg) {
		super(msg);
	}
	public PackageImportException(String msg, Throwable cause) {
		super(msg, cause);
	}
	public PackageImportException(Throwable cause) {
		super(cause);
	}
}
