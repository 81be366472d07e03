package com.evlarix.kdsmart.db.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes CSV lines; null values give empty cells.
 */
public interface CsvWriter extends Closeable {
	void writeNext(String[] values);
	void flush() throws IOException;
}
