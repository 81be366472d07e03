/*
 * Lets ORMLite keep a PlotIdentSummary in a single text column. On write the value goes through
 * PlotIdentSummary.serialise, and on read the raw column string is fetched and rebuilt with
 * deserialise. Callers share one instance through getSingleton.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

public class PlotIdentSummaryDataPersister extends BaseDataType {

	private static final PlotIdentSummaryDataPersister singleton = new PlotIdentSummaryDataPersister();
	
	public static PlotIdentSummaryDataPersister getSingleton() {
		return singleton;
	}

	private PlotIdentSummaryDataPersister() {
		super(SqlType.STRING, new Class[] { PlotIdentSummary.class });
	}
	
	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr)
			throws SQLException {
		// A declared default is parsed and then serialised again, so it is stored in the same form
		// that serialise produces.
		return PlotIdentSummary.serialise(PlotIdentSummary.deserialise(defaultStr));
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results,
			int columnPos) throws SQLException {
		// Returns the column text unchanged, leaving the conversion to sqlArgToJava.
		return results.getString(columnPos);
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject)
			throws SQLException {
		String s = PlotIdentSummary.serialise((PlotIdentSummary) javaObject);
		return s;
	}
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		Object o = PlotIdentSummary.deserialise(sqlArg.toString());
		return o;
	}
}
