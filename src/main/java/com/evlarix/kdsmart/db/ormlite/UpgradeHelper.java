/*
 * Declares the schema operations that a database upgrade step calls: running raw SQL, creating a
 * table for a given version, renaming, adding a column, reading a table's create statements, and
 * dropping a table's indices or the table itself. Every operation except getTableClassesCreated
 * may throw SQLException.
 */
package com.evlarix.kdsmart.db.ormlite;

import com.evlarix.util.Pair;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Schema operations that an upgrade step runs against the database; each may fail with
 * SQLException.
 */
public interface UpgradeHelper {

	void execSQL(String statement) throws SQLException;

	void createTable(int version, Class<?> clazz) throws SQLException;

	void renameTable(String from, String to) throws SQLException;

	Set<Class<?>> getTableClassesCreated();

	void alterTableAddColumn(Class<?> tableClass, String columnName) throws SQLException;

	List<String> getCreateTableStatements(Class<?> tableClass) throws SQLException;

	List<Pair<String,SQLException>> dropTableIndices(Class<?> previousClass) throws SQLException;

	void dropTableInDatabase(Class<?> previousClass) throws SQLException;

}
