/*
 * Static helpers that take an entity class and ask the SqliteHelper for that class's ORMLite Dao.
 * They then run a single query, insert, update, delete or count on it; getFieldNames is the
 * exception and only reads annotations. The class keeps no state of its own apart from its log
 * tag. Methods that declare SQLException pass it on to the caller, while doesItExist logs it and
 * returns false.
 */
package com.evlarix.kdsmart.db.ormlite;

import android.util.Log;

import com.evlarix.kdsmart.db.SqliteHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OrmliteUtils {



	private static final String TAG = "OrmliteUtils";

	/**
	 * The int id is turned into its decimal string, e.g. 42 becomes "42", because the Dao is typed
	 * with a String key.
	 */
	public static <T> T queryId(SqliteHelper helper, Class<T> daoClass, int id) throws SQLException {
		Dao<T,String> dao = helper.getDao(daoClass);
		return dao.queryForId(String.valueOf(id));
	}

	/**
	 * Builds WHERE col0 = val0 AND col1 = val1 and so on, pairing searchFor[i] with val[i] by
	 * index. At least one pair is needed, since empty arrays fail at searchFor[0] with
	 * ArrayIndexOutOfBoundsException.
	 */
	public static <T> List<T> queryBuilder(SqliteHelper helper, Class<T> daoClass, String[] val, String[] searchFor)  throws SQLException {

		if (val.length != searchFor.length) {
			throw new java.sql.SQLException("The length of the two array should be same");
		}

		Dao<T,?> dao = helper.getDao(daoClass);

		QueryBuilder<T,?> queryBuilder = dao.queryBuilder();
		Where<T,?> whereQuery = queryBuilder.where();
		whereQuery.eq(searchFor[0], val[0]);

		if (searchFor.length > 1) {
			for (int i = 1; i < searchFor.length; i++) {
				whereQuery.and().eq(searchFor[i], val[i]);
			}
		}
		PreparedQuery<T> preparedQuery = queryBuilder.prepare();
		return dao.query(preparedQuery);
	}

	public static <T> void updateObject(SqliteHelper helper,Class<? extends T> daoclzz, T updatedValue) throws java.sql.SQLException {
		Dao dao = helper.getDao(daoclzz);
		dao.createOrUpdate(updatedValue);
	}

	/**
	 * Runs one DELETE per id, each matching the searchFor column against that id, so ids {3, 7}
	 * issue two statements; an empty array deletes nothing.
	 */
	public static  <T> void deleteRequestedRow(Class<T> daoClass,  int[] ids, String searchFor, SqliteHelper helper) throws java.sql.SQLException {
		Dao<T,?> dao = helper.getDao(daoClass);
		DeleteBuilder<T,?> db = dao.deleteBuilder();
		for (int id : ids) {
			db.where().eq(searchFor, id);
			db.delete();
		}
	}

	public static <T> void deleteObject(Class<T> clzz, SqliteHelper helper, List<T> tList ) throws java.sql.SQLException {
		Dao<T,?> dao = helper.getDao(clzz);
		dao.delete(tList);
	}

	public static <T> void deleteObject(Class<T> clzz, SqliteHelper helper, T object) throws java.sql.SQLException {
		Dao<T,Integer> dao = helper.getDao(clzz);
		dao.delete(object);
	}

	public static <T> List<T> queryAll(Class<T> classN, SqliteHelper helper) throws SQLException {
		List<T> result = new ArrayList<>();
		Dao<T, Integer> dao = helper.getDao(classN);
		CloseableIterator<T> iterator = dao.iterator();

		while (iterator.hasNext()) {
			result.add(iterator.next());
		}

		return result;
	}

	public static <T> List<String> getFieldNames(Class<T> clzz) {
		java.util.List<String> databaseFields = new ArrayList<>();
		Field[] f = clzz.getDeclaredFields();

		for (Field field: f) {
			DatabaseField df = field.getAnnotation(DatabaseField.class);
			if (df != null) {
				databaseFields.add(df.columnName());
			}

		}
		return databaseFields;
	}


	public static <T,ID> void createDataEntry(SqliteHelper helper,T data, Class<? extends T> clzz) throws java.sql.SQLException {
		Dao dao = helper.getDao(clzz);
		dao.create(data);
	}

	/**
	 * The Dao count is a long; a value outside int range, such as 3,000,000,000 against
	 * Integer.MAX_VALUE 2,147,483,647, raises IllegalArgumentException instead of wrapping to a
	 * negative int.
	 */
	public static <T> int countOf(SqliteHelper helper, Class<T> clzz) throws java.sql.SQLException {

		long longCount = 0;
		Dao<T,?> dao1 = helper.getDao(clzz);
		longCount = dao1.countOf();

		if (longCount < Integer.MIN_VALUE || longCount > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(
					longCount + " cannot be cast to int without changing its value.");
		}
		return (int) longCount;

	}


	/**
	 * True when at least one row has searchFor equal to value; because a SQLException is logged
	 * and turned into false, false means either no match or a failed query.
	 */
	public static <T> boolean doesItExist(SqliteHelper helper, Class<T> clzz, String value, String searchFor) {
		try {
			Dao<T,String> dao = helper.getDao(clzz);
			QueryBuilder<T,String> queryBuilder = dao.queryBuilder();
			Where<T,String> whereQuery = queryBuilder.where();
			whereQuery.eq(searchFor, value);

			long x = whereQuery.countOf();
			if (x > 0)
				return true;
			else
				return false;

		} catch (SQLException e) {
			Log.e(TAG, "doesItExist", e);
		}
		return false;
	}
}
