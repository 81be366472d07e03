/*
 * Lets ORMLite store a PlotIdentSummary in a string column by converting it with the class's
 * serialise and deserialise methods. One shared instance is exposed through getSingleton, the
 * static method ORMLite calls when a field names a persister class.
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
		super(SqlType.STRING, new Class<?>[] {PlotIdentSummary.class});
	}
	
	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		
		// The default text is parsed and re-serialised, so the stored default takes the form
		// serialise produces.
		PlotIdentSummary summary = PlotIdentSummary.deserialise(defaultStr);
		Object result = PlotIdentSummary.serialise(summary);
		return result;
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results,
			int columnPos) throws SQLException {
		// Reads the column as raw text; conversion to the object happens in sqlArgToJava.
		return results.getString(columnPos);
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		String result = PlotIdentSummary.serialise((PlotIdentSummary)javaObject);
		return result;
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		Object result = PlotIdentSummary.deserialise(sqlArg.toString());
		return result;
	}

}
