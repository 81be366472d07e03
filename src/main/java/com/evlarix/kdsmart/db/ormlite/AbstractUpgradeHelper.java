/*
 * Shared upgrade support that reads a table name from the @DatabaseTable annotation, records which
 * entity classes had their tables created at each database version, and turns ORMLite's generated
 * CREATE statements into schema changes. To add a column, it cuts that column's definition out of
 * the generated CREATE TABLE text and wraps it in an ALTER TABLE statement. To drop indices, it
 * takes index names from the generated CREATE INDEX statements. A subclass supplies the connection
 * source, and every statement is run through execSQL from the UpgradeHelper contract.
 */
package com.evlarix.kdsmart.db.ormlite;

import com.evlarix.kdsmart.db.DatabaseConstructionException;
import com.evlarix.util.Pair;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.privozo.util.StringTemplate;

/**
 * Provide common facilities to UpgradeHelper
 */
public abstract class AbstractUpgradeHelper implements UpgradeHelper {
	
	
	public static String getTableName(Class<?> clz) throws DatabaseConstructionException {
		DatabaseTable table = clz.getAnnotation(DatabaseTable.class);
		if (table == null) {
			throw new DatabaseConstructionException("Missing @DatabaseTable on " + clz.getName());
		}
		return table.tableName();
	}

	/**
	 * Cuts one column's definition out of the first generated CREATE TABLE statement. It runs from
	 * the column name to the next comma, or, when columnDefault is given, to the first comma after
	 * that default text; with no such comma it runs to the closing parenthesis.
	 * For "(`a` INTEGER , `b` VARCHAR , ...)" and columnName "b", the result is
	 * "`b` VARCHAR ".
	 */
	public static String getColumnDefinition(ConnectionSource csrc, Class<?> tableClass, String columnName, String columnDefault)
	throws SQLException {
		List<String> stmts = TableUtils.getCreateTableStatements(csrc, tableClass);
		// Assume just one for our table
		String stmt = stmts.get(0);
		
		// Finds the first place the column name occurs in the statement, and the search for the
		// end starts just after it.
		int spos = stmt.indexOf(columnName);
		int epos;
		if (columnDefault == null) {
			epos = stmt.indexOf(",", spos+columnName.length());
		} else {
			// With a default, the end is the first comma after the default text, so a comma inside
			// the default, as in "DEFAULT 'x,y'", does not cut the definition short.
			epos = stmt.indexOf(columnDefault, spos+columnName.length());
			epos = stmt.indexOf(",", epos+columnDefault.length());
		}
		// No comma means the column is the last one, so the definition ends at the final closing
		// parenthesis.
		if (epos < 0) {
			epos = stmt.lastIndexOf(")");
		}
		// When the name is not preceded by a space, the character before it is kept too; in "`b`
		// VARCHAR" that is the opening backtick, so the result stays "`b` VARCHAR ".
		if (' ' != stmt.charAt(spos-1)) {
			--spos;
		}
		String cdef = stmt.substring(spos, epos);
		return cdef;
	}

	
	/**
	 * Maps a database version to the entity classes whose tables were created at that version;
	 * addTableClassCreated fills it and getTableClassesCreated merges it.
	 */
	protected final Map<Integer,Set<Class<?>>> tablesCreatedByDbVersion = new HashMap<Integer,Set<Class<?>>>();
	
	/**
	 * The set for a version is made on first use, and adding a class that is already there leaves
	 * a single entry.
	 */
	protected void addTableClassCreated(int databaseVersion, Class<?> clz) {
		Set<Class<?>> set = tablesCreatedByDbVersion.get(databaseVersion);
		if (set == null) {
			set = new HashSet<Class<?>>();
			tablesCreatedByDbVersion.put(databaseVersion,set);
		}
		set.add(clz);
	}
	
	/**
	 * Builds a new set holding every version's classes, so a caller that changes the result does
	 * not change the recorded map.
	 */
	public Set<Class<?>> getTableClassesCreated() {
		Set<Class<?>> result = new HashSet<Class<?>>();
		for (Set<Class<?>> set : tablesCreatedByDbVersion.values()) {
			result.addAll(set);
		}
		return result;
	}

	
	/**
	 * Provided by sub-class
	 * @return
	 */
	protected abstract ConnectionSource getConnectionSource();

	
	public List<String> getCreateTableStatements(Class<?> tableClass) throws SQLException {
		return TableUtils.getCreateTableStatements(getConnectionSource(), tableClass);
	}
	
	/**
	 * The default value is put inside single quotes, so it is always written as an SQL string
	 * literal.
	 */
	private static final String ALTER_TABLE_ADD_COLUMN_WITH_DEFAULT = 
		"ALTER TABLE ${tableName} ADD COLUMN ${columnDefinition} DEFAULT '${defaultValue}'";
	private static final String ALTER_TABLE_ADD_COLUMN_WITH_NO_DEFAULT = 
			"ALTER TABLE ${tableName} ADD COLUMN ${columnDefinition}";

	
	
	/* (non-Javadoc)
	 * @see com.evlarix.kdsmart.db.ormlite.UpgradeHelper#alterTableAddColumn(java.lang.Class, java.lang.String)
	 */
	public void alterTableAddColumn(Class<?> tableClass,String columnName)
	throws SQLException {
		// Passing null as the default makes the definition end at the first comma after the column
		// name.
		String cdef = getColumnDefinition(getConnectionSource(), tableClass, columnName, null);
		String tableName = getTableName(tableClass);
		
		String sql = StringTemplate.buildString( ALTER_TABLE_ADD_COLUMN_WITH_NO_DEFAULT )
				.replace("tableName",  tableName)
				.replace("columnDefinition",  cdef)
				.build();
			
		execSQL(sql);
	}

	/* (non-Javadoc)
	 * @see com.evlarix.kdsmart.db.ormlite.UpgradeHelper#dropTableIndices(java.lang.Class)
	 */
	public List<Pair<String,SQLException>> dropTableIndices(Class<?> tableClass) throws SQLException {
		List<Pair<String,SQLException>> dropped = new ArrayList<Pair<String,SQLException>>();

		// The generated statements include the CREATE TABLE together with any CREATE INDEX
		// statements for the class; only the index statements are acted on.
		List<String> statements = getCreateTableStatements(tableClass);
		for (String stmt : statements) {
			System.out.println(stmt);
			// Statements beginning "CREATE UNIQUE INDEX" do not match this prefix and are left
			// alone.
			if (stmt.startsWith("CREATE INDEX")) {
				int pos = stmt.indexOf(" ON ");
				// The index name lies between the 12-character "CREATE INDEX" prefix and " ON ",
				// so "CREATE INDEX `idx_a` ON `t` ( `a` )" gives "`idx_a`".
				String indexName = stmt.substring(12, pos).trim();
				String dropIndex = "DROP INDEX " + indexName;

				System.out.println("Doing: " + dropIndex);
				// A failure is recorded next to its index name rather than thrown, so one failing
				// DROP does not stop the rest; a successful drop is paired with a null exception.
				try {
					execSQL(dropIndex);
					dropped.add(new Pair<String,SQLException>(indexName,null));
				} catch(SQLException e) {
					dropped.add(new Pair<String,SQLException>(indexName,e));
				}
			}
			System.out.println("----");
		}
		return dropped;
	}

}
