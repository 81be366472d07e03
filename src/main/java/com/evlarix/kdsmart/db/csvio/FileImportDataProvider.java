/*
 * Gives the import code a name and a fresh read stream for one file on disk, so a CSV file can be
 * imported like any other ImportDataProvider source.
 */
package com.evlarix.kdsmart.db.csvio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileImportDataProvider implements ImportDataProvider {

	private final File file;

	public FileImportDataProvider(File file) {
		this.file = file;
	}

	@Override
	public String getFileName() {
		// Only the last part of the path, without its folders.
		return file.getName();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Each call opens a new stream, which the caller must close; a missing or unreadable file
		// fails here, not in the constructor.
		return new FileInputStream(file);
	}
}
