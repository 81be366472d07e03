/*
 * Stores the last folder the user read from or wrote to in a properties file named .agr2kdx in the
 * user's home folder, and returns it as a starting folder. The file is loaded once in the
 * constructor, where a missing or unreadable file only prints a message and leaves the properties
 * empty. Each save rewrites the whole file.
 */
package com.evlarix.agrofims2kdx;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import net.privozo.util.Check;

public class Agro2KdxProperties {

	private static final String PROP_LAST_IO_DIR="LAST_IO_DIR";

	private final File file;
	private final Properties properties = new Properties();

	Agro2KdxProperties() {
		this.file = new File(System.getProperty("user.home"), ".agr2kdx");

		try (FileReader reader = new FileReader(file)) {
			properties.load(reader);
		} catch (IOException e) {
			System.err.println("Agro2KdxProperties: " + e.getMessage());
		}
	}

	/**
	 * Always returns an existing directory. If no usable value is stored, it starts from
	 * user.home; if the stored path no longer exists, it walks up to the nearest existing parent.
	 * For example, a deleted /data/trials/old with /data/trials still present gives /data/trials.
	 * If no ancestor exists, or the result is a plain file, user.home is used.
	 */
	public File getLastIOdirectory() {
		String value = properties.getProperty(PROP_LAST_IO_DIR);
		if (Check.isEmpty(value)) {
			value = System.getProperty("user.home");
		}
		File f = new File(value);
		if (! f.exists()) {
			for (f = f.getParentFile(); null != f; f = f.getParentFile()) {
				if (f.exists()) {
					break;
				}
			}
		}
		if (null == f || ! f.isDirectory()) {
			f = new File(System.getProperty("user.home"));
		}
		return f;
	}

	/**
	 * Updates memory first, so the new folder is returned by later calls even if writing the file
	 * fails; a write failure is only printed.
	 */
	public void saveLastIOdirectory(File dir) {
		properties.setProperty(PROP_LAST_IO_DIR, dir.getPath());

		try (FileWriter writer = new FileWriter(file)) {
			properties.store(writer, "Saved " + PROP_LAST_IO_DIR);
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

}
