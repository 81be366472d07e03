/*
 * Lets ORMLite keep a TrialBundleLayout in a single text column. Writes go through
 * TrialBundleLayout.serialise. Reads first fetch the column as a plain string and then rebuild the
 * layout with deserialise in sqlArgToJava. Callers share the one private instance through
 * getSingleton.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.TrialBundleLayout;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

/**
 * Stores a TrialBundleLayout as a string.
 */
public class TrialBundleLayoutPersister extends BaseDataType {
  private static final TrialBundleLayoutPersister singleton = new TrialBundleLayoutPersister();

  public static TrialBundleLayoutPersister getSingleton() {
    return singleton;
  }

  private TrialBundleLayoutPersister() {
    super(SqlType.STRING, new Class[]{TrialBundleLayout.class});
  }

  @Override
  public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
    // The default text is parsed and then serialised again, so the stored default matches the form
    // that serialise writes.
    TrialBundleLayout tl = TrialBundleLayout.deserialise(defaultStr);
    return TrialBundleLayout.serialise(tl);
  }

  @Override
  public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
    // Returns the raw column string; the conversion back to a layout happens later, in
    // sqlArgToJava.
    return results.getString(columnPos);
  }

  @Override
  public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
    String s = TrialBundleLayout.serialise((TrialBundleLayout) javaObject);
    return s;
  }

  @Override
  public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
    TrialBundleLayout tl = TrialBundleLayout.deserialise(sqlArg.toString());
    return tl;
  }

}
