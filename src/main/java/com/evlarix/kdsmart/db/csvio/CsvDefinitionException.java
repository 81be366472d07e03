package com.evlarix.kdsmart.db.csvio;

/**
 * A CsvImportDefinition names a field its class does not have. Unchecked, because the
 * definitions are built in CsvImportDefinition's static initialiser.
 */
public class CsvDefinitionException extends RuntimeException {
	public CsvDefinitionException(String msg) {
		super(msg);
	}
}
