package com.evlarix.kdsmart.db.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes an object as JSON to a file, replacing what was there. GsonLoader reads it back.
 */
public class GsonDumper {

	public void dumpToFile(File file, Object entity) throws IOException {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			JsonUtil.newGsonBuilder().create().toJson(entity, w);
		}
	}
}
