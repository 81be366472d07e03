/*
 * Lets ORMLite keep a SampleLocation in a single text column. On write the value goes through
 * SampleLocation.serialise, and on read the raw column string is fetched and rebuilt with
 * deserialise. Callers share one instance through getSingleton.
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
		super(SqlType.STRING, new Class[] { SampleLocation.class });
	}
	
	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr)
			throws SQLException {
		// A declared default goes through deserialise and then serialise, so it is stored in
		// serialise's own form.
		return SampleLocation.serialise(SampleLocation.deserialise(defaultStr));
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results,
			int columnPos) throws SQLException {
		return results.getString(columnPos);
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject)
			throws SQLException {
		String s = SampleLocation.serialise((SampleLocation) javaObject);
		return s;
	}
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		// A null column value is handed to deserialise as null instead of having toString called
		// on it.
		Object o = SampleLocation.deserialise(sqlArg==null? null : sqlArg.toString());
		return o;
	}
}
