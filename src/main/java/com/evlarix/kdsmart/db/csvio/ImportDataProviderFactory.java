package com.evlarix.kdsmart.db.csvio;

import java.io.IOException;

/**
 * Gives the ImportDataProvider for a named CSV, e.g. one of the demo data files.
 */
public interface ImportDataProviderFactory {
	ImportDataProvider create(String name) throws IOException;
}
