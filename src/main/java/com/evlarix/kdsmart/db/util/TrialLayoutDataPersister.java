/*
 * Lets ORMLite keep a TrialLayout in a single text column. Writes go through
 * TrialLayout.serialise, and reads fetch the column text and rebuild it with deserialise. Callers
 * share one instance through getSingleton.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

public class TrialLayoutDataPersister extends BaseDataType {

  private static final TrialLayoutDataPersister singleton = new TrialLayoutDataPersister();

  public static TrialLayoutDataPersister getSingleton() {
    return singleton;
  }

  private TrialLayoutDataPersister() {
    super(SqlType.STRING, new Class[]{TrialLayout.class});
  }

  @Override
  public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
    // A declared default is turned into a layout and then serialised again, so it is stored in
    // serialise's own form.
    TrialLayout tl = TrialLayout.deserialise(defaultStr);
    return TrialLayout.serialise(tl);
  }

  @Override
  public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
    // Returns the column text untouched; sqlArgToJava does the conversion.
    return results.getString(columnPos);
  }

  @Override
  public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
    String s = TrialLayout.serialise((TrialLayout) javaObject);
    return s;
  }

  @Override
  public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
    TrialLayout tl = TrialLayout.deserialise(sqlArg.toString());
    return tl;
  }

}
