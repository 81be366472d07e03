package com.evlarix.kdsmart.db;

import com.evlarix.kdsmart.db.ormlite.AbstractUpgradeHelper;
import com.evlarix.kdsmart.db.ormlite.KDSmartDatabaseUpgrader;
import com.evlarix.kdsmart.db.ormlite.OrmliteUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The ORMLite DAO helper of a SQLite database file ("jdbc:sqlite:" + path, one connection). The
 * version of the file's tables is kept in SQLite's PRAGMA user_version; 0 means a new file.
 */
public class SqliteHelper {

	private final File databaseFile;

	private final int databaseVersion;

	private final JdbcConnectionSource connectionSource;

	private InitResult initResult;

	/**
	 * Opens nothing yet; the file is created or upgraded by {@link #establishDatabase(String)}.
	 */
	public SqliteHelper(File databaseFile, int databaseVersion) throws SQLException {
		this.databaseFile = databaseFile;
		this.databaseVersion = databaseVersion;
		this.connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + databaseFile.getPath());
	}

	public ConnectionSource getConnectionSource() {
		return connectionSource;
	}

	public <T, ID> Dao<T, ID> getDao(Class<T> entityClass) throws SQLException {
		return DaoManager.createDao(connectionSource, entityClass);
	}

	public <T> List<T> queryAll(Class<T> entityClass) throws SQLException {
		return OrmliteUtils.queryAll(entityClass, this);
	}

	/**
	 * @return null when there is no row with that id
	 */
	public <T> T queryId(Class<T> entityClass, int id) throws SQLException {
		return OrmliteUtils.queryId(this, entityClass, id);
	}

	/**
	 * Inserts the entity; a generated id is set in it.
	 */
	public <T> void createDataEntry(T entity, Class<? extends T> entityClass) throws SQLException {
		OrmliteUtils.createDataEntry(this, entity, entityClass);
	}

	/**
	 * Inserts the entity when no row has its id, else overwrites that row.
	 */
	public <T> void updateObject(Class<? extends T> entityClass, T entity) throws SQLException {
		OrmliteUtils.updateObject(this, entityClass, entity);
	}

	/**
	 * Deletes the row with the entity's id.
	 */
	public <T> void deleteObject(Class<T> entityClass, T entity) throws SQLException {
		OrmliteUtils.deleteObject(entityClass, this, entity);
	}

	/**
	 * Deletes the rows whose idColumnName holds one of ids.
	 */
	public <T> void deleteRequestedRow(Class<T> entityClass, int[] ids, String idColumnName) throws SQLException {
		OrmliteUtils.deleteRequestedRow(entityClass, ids, idColumnName, this);
	}

	/**
	 * The version stored in a database file; 0 when the file does not exist (it is not created
	 * here) or has never had one.
	 */
	public int getCurrentDatabaseVersion(File file) throws SQLException {
		if (! file.exists()) {
			return 0;
		}
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("PRAGMA user_version")) {
			return rs.getInt(1);
		}
	}

	/**
	 * Brings the file to this helper's version in one transaction: a new file gets the tables of
	 * KDSmartDatabaseUpgrader.TABLE_CLASSES, an older one goes through the upgrader's steps. A file
	 * of a later version is refused.
	 */
	public void establishDatabase(String logTag) throws SQLException {
		int oldVersion = getCurrentDatabaseVersion(databaseFile);
		if (oldVersion > databaseVersion) {
			throw new DatabaseConstructionException("Database version " + oldVersion + " is later than " + databaseVersion
					+ ": " + databaseFile.getPath());
		}
		if (oldVersion < databaseVersion) {
			KDSmartDatabaseUpgrader upgrader = new KDSmartDatabaseUpgrader(logTag, new JdbcUpgradeHelper(), this);
			TransactionManager.callInTransaction(connectionSource, () -> {
				if (oldVersion == 0) {
					upgrader.createAllTables(databaseVersion, logTag);
				} else {
					upgrader.upgradeDatabase(oldVersion, databaseVersion);
				}
				// PRAGMA takes no parameters; the version is a number of ours.
				execSQL("PRAGMA user_version = " + databaseVersion);
				return null;
			});
		}
		initResult = new InitResult(oldVersion != databaseVersion);
	}

	/**
	 * What {@link #establishDatabase(String)} found; null before it ran.
	 */
	public InitResult getInitResult() {
		return initResult;
	}

	public void close() {
		connectionSource.closeQuietly();
	}

	private void execSQL(String sql) throws SQLException {
		DatabaseConnection connection = connectionSource.getReadWriteConnection(null);
		try {
			connection.executeStatement(sql, DatabaseConnection.DEFAULT_RESULT_FLAGS);
		} finally {
			connectionSource.releaseConnection(connection);
		}
	}

	/**
	 * The schema operations of the upgrader, on this helper's connection.
	 */
	private class JdbcUpgradeHelper extends AbstractUpgradeHelper {

		@Override
		protected ConnectionSource getConnectionSource() {
			return connectionSource;
		}

		@Override
		public void execSQL(String statement) throws SQLException {
			SqliteHelper.this.execSQL(statement);
		}

		@Override
		public void createTable(int version, Class<?> clazz) throws SQLException {
			TableUtils.createTable(connectionSource, clazz);
			addTableClassCreated(version, clazz);
		}

		@Override
		public void renameTable(String from, String to) throws SQLException {
			execSQL("ALTER TABLE " + from + " RENAME TO " + to);
		}

		@Override
		public void dropTableInDatabase(Class<?> tableClass) throws SQLException {
			TableUtils.dropTable(connectionSource, tableClass, false);
		}
	}
}
