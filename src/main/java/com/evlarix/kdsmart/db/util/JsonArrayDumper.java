/*
 * Writes items of one class as an indented JSON array to a zip stream. The constructor opens the
 * array, emitItem appends each item with Gson, and close ends the array and flushes.
 */
package com.evlarix.kdsmart.db.util;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.ZipOutputStream;

/**
 * For a class of items write a JSON Array of them to a zip stream.
 */
public class JsonArrayDumper<T> {
	
	private final Gson gson;
	private final Class<? extends T> itemClass;
	private final JsonWriter jsonWriter;


	public JsonArrayDumper(Class<? extends T> itemClass,
			ZipOutputStream zos,
			String gsonDateFormat) throws IOException 
	{
	
		this.gson = JsonUtil.newGsonBuilder(gsonDateFormat).create();
		this.itemClass = itemClass;
		
		this.jsonWriter = new JsonWriter(new OutputStreamWriter(zos));
		this.jsonWriter.setIndent("  ");
		
		jsonWriter.beginArray();
	}
	
	public void emitItem(T item) {
		gson.toJson(item, itemClass, jsonWriter);
	}
	
	/**
	 * Does not close the writer, so the zip stream stays open.
	 */
	public void close() throws IOException {
		jsonWriter.endArray();
		jsonWriter.flush();
	}
}
