package com.evlarix.kdsmart.db.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Where an export goes: outputs of type Out are created by name in a folder of type In.
 */
public interface ExportOutputHelper<In, Out> {

	Out createOutput(In folder, String name) throws IOException;

	OutputStream openOutputStream(Out output) throws IOException;

	String getName(Out output);

	/**
	 * Files in a folder of the file system.
	 */
	ExportOutputHelper<File, File> FOR_FILES = new ExportOutputHelper<File, File>() {
		@Override
		public File createOutput(File folder, String name) {
			return new File(folder, name);
		}

		@Override
		public OutputStream openOutputStream(File output) throws IOException {
			return new FileOutputStream(output);
		}

		@Override
		public String getName(File output) {
			return output.getName();
		}
	};
}
