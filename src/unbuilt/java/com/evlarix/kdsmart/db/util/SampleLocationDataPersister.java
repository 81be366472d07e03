/*
 * Maps a SampleLocation to a text column for ORMLite, writing it with SampleLocation.serialise and
 * reading it back with deserialise. The private constructor leaves getSingleton as the only source
 * of an instance, which is how ORMLite obtains a custom persister.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.SampleLocation;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

public class SampleLocationDataPersister extends BaseDataType {

	private static final SampleLocationDataPersister singleton = new SampleLocationDataPersister();
	
	public static SampleLocationDataPersister getSingleton() {
		return singleton;
	}
	
	private SampleLocationDataPersister() {
		super(SqlType.STRING, new Class<?>[] {SampleLocation.class});
	}
	
	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		// Round-trips the default through deserialise and serialise, so it is stored in serialised
		// form.
		SampleLocation sampleLocation = SampleLocation.deserialise(defaultStr);
		Object result = SampleLocation.serialise(sampleLocation);
		return result;
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results,
			int columnPos) throws SQLException {
		// Hands back the column's raw string; sqlArgToJava turns it into a SampleLocation.
		return results.getString(columnPos);
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		String result = SampleLocation.serialise((SampleLocation)javaObject);
		return result;
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		// A null column value is passed on to deserialise as null rather than converted to text.
		Object result = SampleLocation.deserialise(sqlArg == null ? null : sqlArg.toString());
		return result;
	}

}
