/*
 * Sets up Gson so the database entities can be written to and read from JSON. newGsonBuilder
 * returns a new builder that carries the field exclusion rule, adapters that turn a TrialLayout
 * into its serialised string and back, and adapters that turn a SourceEntityReference into its
 * constant name and back. Dates stay under Gson's own handling unless a format string is passed or
 * the caller also runs addDateAsLong on the builder. Callers build the Gson instance themselves
 * after any further setup.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.SourceEntityReference;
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
	 * Skips a field only when it is transient, its declared type is PlotOrSpecimen, and it is not
	 * named commentIds; no class is ever skipped.
	 */
	public static final ExclusionStrategy STRATEGY = new ExclusionStrategy() {
		@Override
		public boolean shouldSkipClass(Class<?> arg0) {
			return false;
		}

		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			boolean skip = false;
			if (f.hasModifier(Modifier.TRANSIENT)) {
				// getDeclaredClass gives the field's own type, not the class that holds the field.
				if (PlotOrSpecimen.class == f.getDeclaredClass()) {
					skip = !"commentIds".equals(f.getName());
				}
			}
			return skip;
		}
	};

	public static class TrialLayoutSerializer implements JsonSerializer<TrialLayout> {
		@Override
		public JsonElement serialize(TrialLayout src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(TrialLayout.serialise(src));
		}
	}
	
public static class SourceEntityRefSerializer implements JsonSerializer<SourceEntityReference> {
		
		@Override
		public JsonElement serialize(SourceEntityReference src, Type typeOfSrc, JsonSerializationContext context) {
			// Written as the bare constant name, which is the form SourceEntityRefDeserializer
			// matches against.
			return new JsonPrimitive(src.name());
		}
	}
	
	
	
	public static class SourceEntityRefDeserializer implements JsonDeserializer<SourceEntityReference> {
		
		@Override
		public SourceEntityReference deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
		        throws JsonParseException {
				try{
					String s =json.getAsJsonPrimitive().getAsString();
					SourceEntityReference sourceRef=null;
					// Compares the string with each constant's exact, case-sensitive name, so an
					// unmatched string such as a misspelled name yields null rather than an
					// exception.
					for(SourceEntityReference sr:SourceEntityReference.values()){
						if(sr.name().equals(s)) sourceRef=sr;
					}
					
					return sourceRef;
				}catch(IllegalArgumentException ilae){
					ilae.printStackTrace();
					throw ilae;
				}
		}
	}
	
	
	public static class TrialLayoutDeserializer implements JsonDeserializer<TrialLayout> {
		@Override
        public TrialLayout deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
				try{
			     // Expects the JSON string that TrialLayoutSerializer writes.
			     return TrialLayout.deserialise(json.getAsJsonPrimitive().getAsString());
			}catch(IllegalArgumentException ilae){
				ilae.printStackTrace();
				throw ilae;
			}
        }
	}
	/**
	 * Register Json Serialiser/De-Serialiser for dates
	 */
	public static void addDateAsLong(GsonBuilder builder) {
		//Serialization
		JsonSerializer<Date> ser = new JsonSerializer<Date>() {
			@Override
			public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
				// Stores the time as epoch milliseconds, so new Date(1000) is written as 1000 and
				// is read back as an equal Date.
				return src == null ? null : new JsonPrimitive(src.getTime());
			}
		};

		//Deserialization
		JsonDeserializer<Date> deser = new JsonDeserializer<Date>() {

			@Override
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				if(json!=null){ 
				System.out.println(json.getAsLong());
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
		if (dateFormat!=null && !dateFormat.isEmpty()) {
			builder.setDateFormat(dateFormat);
		}
		builder.setExclusionStrategies(STRATEGY);
        builder.registerTypeAdapter(SourceEntityReference.class, new SourceEntityRefSerializer());
        builder.registerTypeAdapter(SourceEntityReference.class, new SourceEntityRefDeserializer());
		builder.registerTypeAdapter(TrialLayout.class,  new TrialLayoutSerializer());
        builder.registerTypeAdapter(TrialLayout.class,  new TrialLayoutDeserializer());
		return builder;
	}
}
