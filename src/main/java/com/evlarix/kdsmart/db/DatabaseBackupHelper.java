package com.evlarix.kdsmart.db;

import java.io.File;
import java.io.IOException;

/**
 * Copies the file of a database into another directory.
 */
public class DatabaseBackupHelper {

	private final KDSmartDatabase database;

	public DatabaseBackupHelper(KDSmartDatabase database) {
		this.database = database;
	}

	/**
	 * The copy is named after the database file with the suffix appended, e.g. "kdsmart.db" and
	 * "-27" give "kdsmart.db-27"; an older copy of that name is replaced.
	 */
	public void backupToDirectory(File directory, String suffix) throws DatabaseBackupException {
		File databaseFile = database.getDatabaseFile();
		File backup = new File(directory, databaseFile.getName() + suffix);
		try {
			FileUtility.copyFile(databaseFile, backup);
		} catch (IOException e) {
			throw new DatabaseBackupException("Unable to copy " + databaseFile.getPath() + " to " + backup.getPath(), e);
		}
	}
}
