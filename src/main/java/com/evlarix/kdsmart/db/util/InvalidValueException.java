/*
 * Checked exception that records the import heading and the raw value that failed, and appends
 * that value to its message.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.csvio.ImportAsHeading;

public class InvalidValueException extends Exception {

	public final ImportAsHeading importAsHeading;
	public final String value;
	
	public InvalidValueException(
			ImportAsHeading importAsHeading,
			String msg, 
			String value) 
	{
		super(msg);
		this.importAsHeading = importAsHeading;
		this.value = value;
	}
	
	@Override
	public String getMessage() {
		return super.getMessage() + ": value='" + value + "'";
	}

}
