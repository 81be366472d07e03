package com.evlarix.kdsmart.db.csvio;

import java.io.IOException;
import java.io.InputStream;

/**
 * The source of a CSV import. It is read more than once, so each getInputStream() call must
 * return a new stream from the start; the caller closes it.
 */
public interface ImportDataProvider {
	String getFileName();
	InputStream getInputStream() throws IOException;
}
