/*
 * Reads a UTF-8 JSON file into a new object, using the Gson settings that JsonUtil's builder
 * supplies.
 */
package com.evlarix.kdsmart.db.util;

import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads an object that GsonDumper wrote.
 */
public class GsonLoader {

	/**
	 * @return null when the file does not exist
	 */
	public <T> T loadEntityFromFile(File file, Class<T> entityClass) throws IOException {
		if (! file.exists()) {
			return null;
		}
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			return JsonUtil.newGsonBuilder().create().fromJson(r, entityClass);
		} catch (JsonParseException e) {
			// A malformed file is rethrown as an IOException whose message is the file path, with
			// the parse error kept as its cause.
			throw new IOException(file.getPath(), e);
		}
	}
}
