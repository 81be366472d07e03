/*
 * Forwards each CsvWriter call straight to one opencsv CSVWriter that wraps the Writer it was
 * given.
 */
package com.evlarix.kdsmart.db.util;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * A CsvWriter on opencsv's CSVWriter. flush() leaves the Writer open; close() closes it.
 */
public class CsvWriterImpl implements CsvWriter {

	private final CSVWriter csvWriter;

	public CsvWriterImpl(Writer w) {
		this.csvWriter = new CSVWriter(w);
	}

	/**
	 * The separator replaces opencsv's default comma; for example, '\t' gives tab-separated
	 * output.
	 */
	public CsvWriterImpl(Writer w, char separator) {
		this.csvWriter = new CSVWriter(w, separator);
	}

	@Override
	public void writeNext(String[] values) {
		csvWriter.writeNext(values);
	}

	@Override
	public void flush() throws IOException {
		csvWriter.flush();
	}

	@Override
	public void close() throws IOException {
		csvWriter.close();
	}
}
