/*
 * Builds Gson instances set up for the entity classes. newGsonBuilder applies an optional date
 * format, an exclusion strategy and a TrialLayout adapter pair that stores a layout as one JSON
 * string. addDateAsLong is a separate helper that writes Dates as millisecond numbers.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Date;

public class JsonUtil {
	
	/**
	 * Skips a field only when it is transient, its declared type is PlotOrSpecimen and it is not
	 * named commentIds; no whole class is skipped.
	 */
	public static final ExclusionStrategy STRATEGY = new ExclusionStrategy() {
		
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			if (f.hasModifier(Modifier.TRANSIENT)) {
				if (PlotOrSpecimen.class == f.getDeclaredClass()) {
					return ! "commentIds".equals(f.getName());
				}
			}
			return false;
		}
		
		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	};
	
	public static class TrialLayoutSerializer implements JsonSerializer<TrialLayout> {
		
		@Override
		public JsonElement serialize(TrialLayout src, Type typeOfSrc,
				JsonSerializationContext context) 
		{
			// Uses the layout's own serialise form as a single JSON string, which
			// TrialLayoutDeserializer reads back.
			return new JsonPrimitive(TrialLayout.serialise(src));
		}	
	}

	public static class TrialLayoutDeserializer implements JsonDeserializer<TrialLayout> {
		@Override
		public TrialLayout deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException 
		{
			// Reads the element as a string; an IllegalArgumentException from parsing is printed
			// and rethrown unchanged.
			try {
				return TrialLayout.deserialise(json.getAsJsonPrimitive().getAsString());
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Registers a Date serializer and deserializer that use epoch milliseconds, so new Date(1500)
	 * is written as 1500 and 1500 reads back as the same instant.
	 */
	public static void addDateAsLong(GsonBuilder builder) {

		////Creating Serializer and Deserializer 
		JsonSerializer<Date> ser = new JsonSerializer<Date>() {
			@Override
			public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
				return src == null ? null : new JsonPrimitive(src.getTime());
			}
		};

		JsonDeserializer<Date> deser = new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
			{
				if (json != null) {
					long asLong = json.getAsLong();
					System.out.println(asLong);
				}
				return json == null ? null : new Date(json.getAsLong());
			}
		};

		builder.registerTypeAdapter(Date.class, ser).registerTypeAdapter(Date.class, deser);
	}	
	
	public static GsonBuilder newGsonBuilder() {
		return newGsonBuilder(null);
	}
	
	public static GsonBuilder newGsonBuilder(String dateFormat) {
		GsonBuilder builder = new GsonBuilder();
		// A null or empty format leaves Gson's default date handling in place.
		if (dateFormat != null && ! dateFormat.isEmpty()) {
			builder.setDateFormat(dateFormat);
		}
		builder.setExclusionStrategies(new ExclusionStrategy[] { STRATEGY });
		builder.registerTypeAdapter(TrialLayout.class, new TrialLayoutSerializer());
		builder.registerTypeAdapter(TrialLayout.class, new TrialLayoutDeserializer());
		return builder;
	}
}
