/*
 * Base class for product-specific database upgraders. It holds an UpgradeHelper that runs SQL and
 * creates or renames tables, and a SqliteHelper that supplies DAOs, and it leaves the table list,
 * the version-to-version upgrade and user notification to subclasses. Static helpers read
 * @DatabaseField annotations up the class hierarchy, copy a table's rows through a temporary table
 * while the table is dropped and recreated, and convert pre-25 traits into new traits by the level
 * at which their samples were scored. Instance methods drop or create all tables, recreate tables
 * not yet created during the upgrade, print indices that may need rebuilding, and convert
 * elapsed-days rules and sample values.
 */
package com.evlarix.kdsmart.db.ormlite;

import android.util.Log;

import com.evlarix.daldb.InvalidRuleException;
import com.evlarix.daldb.ValidationRule;
import com.evlarix.kdsmart.db.DatabaseConstructionException;
import com.evlarix.kdsmart.db.SqliteHelper;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.kdsmart.db.entities.TraitValueType;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.scoring.DateDiffChoice;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.privozo.util.StringTemplate;
import net.privozo.util.StringUtil;

import org.apache.commons.collections15.Bag;
import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.bag.HashBag;

/**
 * Handles upgrading from different database versions.
 */
public abstract class DatabaseUpgrader {

	/**
	 * Pattern for the timestamp suffix on temporary table names, precise to the second.
	 */
	public static final String DATE_FORMAT_YMD_HMS = "yyyyMMdd_HHmmss";

	/**
	 * Builds "Temp_", then the table name, then the current time in yyyyMMdd_HHmmss form, with no
	 * separator before the time; two calls for the same table within the same second give the same
	 * name.
	 */
	public static String makeTempTableName(String tableName) {
		return "Temp_" + tableName + new SimpleDateFormat(DATE_FORMAT_YMD_HMS).format(new Date());
	}

	/**
	 * Delegates, so the check for a missing annotation and the exception it throws match
	 * AbstractUpgradeHelper.
	 */
	public static String getTableName(Class<?> clz) throws DatabaseConstructionException {
		return AbstractUpgradeHelper.getTableName(clz);
	}

	
	/**
	 * Walks the class and then each superclass, stopping before Object, so indexed fields declared
	 * in a parent entity are included; it returns the annotations, not the Field objects.
	 */
	public static List<DatabaseField> collectIndexedDatabaseFields(Class<?> target) {
		List<DatabaseField> result = new ArrayList<DatabaseField>();
		Class<?> clz = target;
		do {
			for (Field field : clz.getDeclaredFields()) {
				DatabaseField dbf = field.getAnnotation(DatabaseField.class);
				if (dbf != null && dbf.index()) {
					result.add(dbf);
				}
			}
			clz = clz.getSuperclass();
			
		} while (clz != Object.class);
		return result;
	}


	/**
	 * Subclass fields are visited before superclass fields, so when both declare the same column
	 * name, the superclass annotation overwrites the subclass one.
	 */
	public static Map<String,DatabaseField> collectDatabaseFieldsByName(Class<?> target) {
		Map<String,DatabaseField> result = new HashMap<String,DatabaseField>();
		Class<?> clz = target;
		do {
			for (Field field : clz.getDeclaredFields()) {
				DatabaseField dbf = field.getAnnotation(DatabaseField.class);
				if (dbf != null) {
					result.put(dbf.columnName(),  dbf);
				}
			}
			clz = clz.getSuperclass();
			
		} while (clz != Object.class);
		return result;
	}

	/**
	 * Names come out in the order reflection reports them, subclass first, and duplicates are
	 * kept; this list is the column list for the temporary-table copy in
	 * rebuildEntireTableFromOldExcluding.
	 */
	public static List<String> collectDatabaseFieldNames(Class<?> target) {
		List<String> result = new ArrayList<String>();
		Class<?> clz = target;
		do {
			for (Field field : clz.getDeclaredFields()) {
				DatabaseField dbf = field.getAnnotation(DatabaseField.class);
				if (dbf != null) {
					result.add(dbf.columnName());
				}
			}
			clz = clz.getSuperclass();
			
		} while (clz != Object.class);
		return result;
	}
	
	/**
	 * Each old trait's level comes from its samples that have a value: scored only on plots gives
	 * PLOT, only on specimens gives SPECIMEN, and on both gives UNDECIDABLE. Old traits are loaded
	 * into memory before the optional rebuildTable callback runs, and the new Trait rows are
	 * written only after it. The callback returns an exception instead of throwing one, and a
	 * non-null return is rethrown. Traits with no scored samples get no update here.
	 */
	public static void upgradeOldTraitsToNewTraits(
			CloseableIterator<? extends Sample> iterator, 
			SqliteHelper sqliteHelper,
			Factory<SQLException> rebuildTable
			) throws SQLException 
	{
		Map<TraitLevel,Set<Integer>> oldTraitIdsByTraitLevel = new HashMap<TraitLevel,Set<Integer>>();
		Set<Integer> oldTraitIdsInBoth = new HashSet<Integer>();
		
		partitionTraitIdsByLevel(iterator,oldTraitIdsByTraitLevel,oldTraitIdsInBoth);
		
		Dao<Trait,?> daoNewTrait = sqliteHelper.getDao(Trait.class);
		Dao<Trait_pre_25,?> daoOldTrait = sqliteHelper.getDao(Trait_pre_25.class);
		
		Map<Integer,Trait_pre_25> oldTraitById = new HashMap<Integer,Trait_pre_25>();
		for (Trait_pre_25 t : daoOldTrait.queryForAll()) {
			oldTraitById.put(t.getTraitId(), t);
		}
		
		if (rebuildTable != null) {
			SQLException e = rebuildTable.create();
			if (e != null) {
				throw e;
			}
		}
		
		// Traits scored at both levels are handled first and removed from oldTraitById, so the
		// per-level loop below finds null for them and skips them; for example, trait 7 with one
		// plot sample and one specimen sample becomes UNDECIDABLE once, not PLOT or SPECIMEN.
		if (! oldTraitIdsInBoth .isEmpty()) {
			for (Integer oldTraitId : oldTraitIdsInBoth) {
				Trait_pre_25 oldTrait = oldTraitById.get(oldTraitId);
				Trait newTrait = oldTrait.createTrait(TraitLevel.UNDECIDABLE);
				daoNewTrait.update(newTrait);
				oldTraitById.remove(oldTraitId);
			}
		}

		for (TraitLevel level : oldTraitIdsByTraitLevel.keySet()) {
			Set<Integer> oldTraitIds = oldTraitIdsByTraitLevel.get(level);
			for (Integer oldTraitId : oldTraitIds) {
				Trait_pre_25 oldTrait = oldTraitById.get(oldTraitId);
				// Null here for ids already handled as both, or for ids that have no old trait
				// row.
				if (oldTrait != null) {
					Trait newTrait = oldTrait.createTrait(level);
					daoNewTrait.update(newTrait);
					oldTraitById.remove(oldTraitId);
				}
			}
		}
		
	}

	/**
	 * Reads the iterator to its end without closing it. A trait id goes into the set for its
	 * sample's level, and once it is in both levels' sets it is also added to traitIdsInBoth,
	 * while staying in both level sets.
	 */
	private static void partitionTraitIdsByLevel(
			CloseableIterator<? extends Sample> iterator,
			Map<TraitLevel, Set<Integer>> traitIdsByTraitLevel, 
			Set<Integer> traitIdsInBoth) 
	{
		while (iterator.hasNext()) {
			Sample sample = iterator.next();
			// Samples that TraitValue.classify reports as UNSET are ignored, so only traits that
			// were actually scored decide a level.
			if (TraitValueType.UNSET != TraitValue.classify(sample.getTraitValue())) {
				Integer traitId = sample.getTraitId();
				TraitLevel level;
				// PlotOrSpecimen.isSpecimenNumberForPlot decides whether the sample counts as a
				// plot-level or a specimen-level score.
				if (PlotOrSpecimen.isSpecimenNumberForPlot(sample.getSpecimenNumber())) {
					level = TraitLevel.PLOT;
				} else {
					level = TraitLevel.SPECIMEN;
				}
				Set<Integer> set = traitIdsByTraitLevel.get(level);
				if (set == null) {
					set = new HashSet<Integer>();
					traitIdsByTraitLevel.put(level, set);
				}
				set.add(traitId);

				// level.other() gives the opposite level; the check runs after the add, so the
				// second sighting at the other level marks the id.
				Set<Integer> otherSet = traitIdsByTraitLevel.get(level.other());
				if (otherSet != null && otherSet.contains(traitId)) {
					traitIdsInBoth.add(traitId);
				}
			}
		}
	}

	/**
	 * Same as the excluding variant with no columns excluded.
	 */
	public static void rebuildEntireTableFromOld(UpgradeHelper upgradeHelper,
			int databaseVersion, Class<?> tableClass) 
	throws SQLException {
		
		rebuildEntireTableFromOldExcluding(upgradeHelper,databaseVersion,tableClass);
	}

	/**
	 * Copies the listed columns of every row into a temporary table, drops the real table and
	 * recreates it from its entity class, then copies the rows back. Excluded names are matched to
	 * field column names ignoring case, and a name that matches nothing is ignored. A column that
	 * is removed is left out of the column list in both copies.
	 */
	public static void rebuildEntireTableFromOldExcluding(UpgradeHelper upgradeHelper,
			int databaseVersion,
			Class<?> tableClass, 
			String ... excludeColumnNames) throws SQLException 
	{
		String tableName = getTableName(tableClass);
		String temp_tableName = makeTempTableName(tableName);

		String  fieldNames;

		List<String> fieldNamesList = collectDatabaseFieldNames(tableClass);
		if (excludeColumnNames != null && excludeColumnNames.length>0) {
			Map<String,String> upcaseToFieldName = new HashMap<String,String>();
			for (String fn : fieldNamesList) {
				upcaseToFieldName.put(fn.toUpperCase(), fn);
			}
			for (String cname : excludeColumnNames) {
				String fname = upcaseToFieldName.get(cname.toUpperCase());
				if (fname != null) {
					fieldNamesList.remove(fname);
				}
			}
			fieldNames = StringUtil.join(",", fieldNamesList);
		}
		else {
			fieldNames = StringUtil.join(",", fieldNamesList);
		}
		
		try {
			// The temporary table is declared with bare column names and no types, in the same
			// order as both SELECT lists, so rows are copied by position.
			String createBackupSql = StringTemplate.buildString("CREATE TEMPORARY TABLE ${tempTableName} (${fieldNames})")
					.replace("tempTableName", temp_tableName)
					.replace("fieldNames", fieldNames)
					.build();
			
			String insertIntoBackupSql = StringTemplate.buildString("INSERT INTO ${tempTableName} SELECT ${fieldNames} FROM ${tableName}")
					.replace("tableName", tableName)
					.replace("fieldNames", fieldNames)
					.replace("tempTableName", temp_tableName)
					.build();
			
			String insertFromBackupSql = StringTemplate.buildString("INSERT INTO ${tableName} SELECT ${fieldNames} FROM ${tempTableName}")
					.replace("tableName", tableName)
					.replace("fieldNames", fieldNames)
					.replace("tempTableName", temp_tableName)
					.build();
			
			// Order matters: the rows must be in the temporary table before DROP TABLE, and
			// createTable must rebuild the table for databaseVersion before rows are copied back
			// into it.
			upgradeHelper.execSQL(createBackupSql);
			upgradeHelper.execSQL(insertIntoBackupSql);

			upgradeHelper.execSQL("DROP TABLE " + tableName);
			upgradeHelper.createTable(databaseVersion, tableClass);

			upgradeHelper.execSQL(insertFromBackupSql);
		}
		finally {
			// Drop the temp table (irrespective of errors).
			upgradeHelper.execSQL("DROP TABLE " + temp_tableName);
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	
	protected final String TAG;
	
	/**
	 * Runs SQL, creates and renames tables, and reports which table classes were already created
	 * during this upgrade.
	 */
	protected final UpgradeHelper upgradeHelper;
	/**
	 * Supplies the DAOs used by the entity-based conversions.
	 */
	protected final SqliteHelper sqliteHelper;


	/**
	 * @param log_tag Used for logging
	 * @param upgradeHelper
	 * @param helper
	 */
	public DatabaseUpgrader(String log_tag, UpgradeHelper upgradeHelper, SqliteHelper helper) {
		TAG = log_tag;
		this.upgradeHelper = upgradeHelper;
		this.sqliteHelper = helper;
	}


	/**
	 * Provided by product which needs the construction of the database.
	 * @return
	 */
	public abstract Class<?>[] getTableClasses();


	/**
	 * Empty the database by dropping each table in turn from the database.
	 * <p>
	 * You should <b>not</b> call this unless you're sure the current database
	 * can be thrown away (e.g. for testing, or if you wish to reset back to 
	 * empty defaults).
	 * <p>
	 * 
	 * @throws DatabaseConstructionException from any SQLException.
	 */
	public void dropAllTables(String fromWhere) {
		// Classes without @DatabaseTable are skipped. The first failing DROP stops the loop,
		// leaving later tables in place, and the error is logged and rethrown as
		// DatabaseConstructionException.
		try {
			for (Class<?> clz : getTableClasses()) {
				DatabaseTable dbtable = clz.getAnnotation(DatabaseTable.class);
				if (dbtable != null) {
					upgradeHelper.execSQL("DROP TABLE " + dbtable.tableName());
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, fromWhere + ": dropAllTables", e);
			throw new DatabaseConstructionException(e);
		}
	}
	
	/**
	 * Construct all the tables defined by the tableClasses collection from getTableClasses 
	 * by calling the upgradeHelper's createTable on each of them.
	 * <p>
	 * You should <b>not</b> call this unless you're sure the current database
	 * can be thrown away (e.g. for testing, or if you wish to reset back to 
	 * empty defaults).
	 * <p>
	 * 
	 * @param databaseVersion 
	 * @param fromWhere used for logging information
	 * @throws DatabaseConstructionException if creating a table throws an SQLException.
	 */
	public void createAllTables(int databaseVersion, String fromWhere) throws DatabaseConstructionException {
		// Tables are created in getTableClasses order; tables created before a failure stay in
		// place.
		try {
			Log.i(TAG, "createAllTables(" + fromWhere + ")");
			for (Class<?> clz : getTableClasses()) {
				upgradeHelper.createTable(databaseVersion, clz);
			}
		} catch (SQLException e) {
			Log.e(TAG, fromWhere + ": createAllTables", e);
			throw new DatabaseConstructionException(e);
		}
	}

	/**
	 * Provided by sub-classes
	 * @param oldVersion
	 * @param newVersion
	 * @throws DatabaseConstructionException
	 */
	public abstract void upgradeDatabase(int oldVersion, int newVersion) throws DatabaseConstructionException;


	/**
	 * Use to report on the necessary actions a user needs to take for complex changes
	 * @param title
	 * @param message
	 */
	public abstract void postNotification(String title, String message);



	/**
	 * Classes already listed by getTableClassesCreated are skipped, so a table created earlier in
	 * the same upgrade is left as it is. Each other table is renamed aside, created again from its
	 * class, and refilled from the renamed copy. The renamed table is not dropped here.
	 */
	protected void recreateTables(
			int databaseVersion, 
			Class<?> ... classes) throws SQLException 
	{
		Set<Class<?>> tableClassesCreated = upgradeHelper.getTableClassesCreated();

		for (Class<?> clz : classes) {
			if (! tableClassesCreated.contains(clz)) {
				String tableName = getTableName(clz);
				
				String temp_tableName = makeTempTableName(tableName);
				
				Log.i(TAG, "recreateTables: TABLE " + tableName + " for " + clz.getName());
				Log.i(TAG, "\trenaming " + tableName + " to " + temp_tableName);
				upgradeHelper.renameTable(tableName, temp_tableName);

				Log.i(TAG, "\tcreating table for class=" + clz.getName());
				upgradeHelper.createTable(databaseVersion,clz);
				
				// SELECT * copies columns by position, so the recreated table must have the same
				// number of columns in the same order as the renamed one.
				String insertSql = "INSERT INTO " + tableName + " SELECT * FROM " + temp_tableName;
				Log.i(TAG, "\treloading data...");
				
				upgradeHelper.execSQL(insertSql);
			}
		}
	}

	/**
	 * Report the indexed fields of the tables that were created, as their
	 * indices may need rebuilding.
	 */
	protected void rebuildIndices() {
		// Only prints; no index is created or dropped. Looping over getTableClasses rather than
		// the created set makes the output follow the product's table order.
		Set<Class<?>> tableClassesCreated = upgradeHelper.getTableClassesCreated();
		if (tableClassesCreated.isEmpty()) {
			return;
		}
		
		for (Class<?> clz : getTableClasses()) {
			if (tableClassesCreated.contains(clz)) {
				List<DatabaseField> indexedDatabaseFields = collectIndexedDatabaseFields(clz);
				if (! indexedDatabaseFields.isEmpty()) {
					System.out.println("Index rebuild required for:");
					for (DatabaseField dbf : indexedDatabaseFields) {
						System.out.println("\t" + dbf.columnName() + " (" + dbf.indexName() + ")");
					}
				}
			}
		}
	}


	/**
	 * For each Trait whose rule is a Range but NOT an elapsed days rule,
	 * set its rule to an elapsed days rule with the same maximum.
	 * @throws SQLException
	 */
	protected void normalisedElapsedDaysRules() throws SQLException {
		// Each trait's rule is parsed, and a Range that is not already ElapsedDays is replaced by
		// an elapsed-days rule built from its upper limit truncated to int, so limits 0..45.9 give
		// a maximum of 45 and the lower limit is dropped. A rule that cannot be parsed is logged
		// and skipped, so one bad trait does not stop the rest.
		Dao<Trait,?> traitDao = sqliteHelper.getDao(Trait.class);

		for (Trait trait : traitDao.queryForAll()) {
			try {
				ValidationRule vrule = ValidationRule.create(trait.getTraitValRule());
				if (vrule instanceof ValidationRule.Range && ! (vrule instanceof ValidationRule.ElapsedDays)) {
					int max = (int) vrule.getRangeLimits()[1];
					String rule_str = ValidationRule.createValidationRuleForMaxElapsedDays(max);
					trait.setTraitValRule(rule_str);
					traitDao.update(trait);
				}
			} catch (InvalidRuleException e) {
				Log.w(TAG, "normalisedElapsedDaysRules: '" + trait.getTraitName() + "'", e);
				// ignore the error
			}
		}
	}
	
	/**
	 * For Samples of ELAPSED_DAYS Traits in Trials with a planting date, convert
	 * a TraitValue stored as a date into the number of days since the planting date,
	 * then log the ranges of values found for each Trait.
	 * @param sampleClass
	 * @throws SQLException
	 */
	protected void upgrade23_to_24_elapsedDaysAsInt(Class<? extends Sample> sampleClass) throws SQLException {
		
		// For each trait id, holds the smallest and largest day count seen as a two-element {min,
		// max} array that is updated in place.
		Map<Integer,Integer[]> rangeByTraitId = new HashMap<Integer,Integer[]>();
		Map<Integer,String> traitNameByTraitId = new HashMap<Integer,String>();
		Map<Integer,String> valRuleByTraitId = new HashMap<Integer,String>();
		
		Dao<Trait_pre_25,?> dao = sqliteHelper.getDao(Trait_pre_25.class);
		Set<Integer> elapsedDaysTraitIds = new HashSet<Integer>();
		for (Trait_pre_25 trait : dao.queryForAll()) {
			if (TraitDataType.ELAPSED_DAYS == trait.getTraitDataType()) {
				Integer traitId = trait.getTraitId();
				traitNameByTraitId.put(traitId, trait.getTraitName());
				valRuleByTraitId.put(traitId, trait.getTraitValRule());
				elapsedDaysTraitIds.add(trait.getTraitId());
			}
		}
		
		if (elapsedDaysTraitIds.isEmpty()) {
			Log.i(TAG, sampleClass.getName() + " : No Traits are for ELAPSED_DAYS");
		}
		else {
			
			// Only trials with a planting date are kept, because day counts are measured from that
			// date.
			Map<Integer,Date> plantingDateByTrialId = new HashMap<Integer,Date>();
			Map<Integer,String> trialNameByTrialId = new HashMap<Integer,String>();
			
			Dao<Trial,?> trialDao = sqliteHelper.getDao(Trial.class);
			for (Trial trial : trialDao.queryForAll()) {
				trialNameByTrialId.put(trial.getTrialId(), trial.getTrialName());
				Date plantingDate = trial.getTrialPlantingDate();
				
				if (plantingDate != null) {
					plantingDateByTrialId.put(trial.getTrialId(), plantingDate);
				}
			}
			if (plantingDateByTrialId.isEmpty()) {
				Log.i(TAG, sampleClass.getName() + " : No Trials have got a PlantingDate");
			}
			else {
				// String date format for existing TraitValue's
				DateFormat dateFormat = TraitValue.getTraitValueDateFormat();
				
				Dao<? extends Sample,Integer> sampleDao = sqliteHelper.getDao(sampleClass);
				
				Set<Integer> trialIdSet = plantingDateByTrialId.keySet();
				Integer[] trialIds = trialIdSet.toArray(new Integer[trialIdSet.size()]);
				Integer[] traitIds = elapsedDaysTraitIds.toArray(new Integer[elapsedDaysTraitIds.size()]);
				
				
				QueryBuilder<? extends Sample, Integer> qb = sampleDao.queryBuilder();
				// Limits the query to samples that have a measure time, belong to a trial with a
				// planting date, and are for an elapsed-days trait. The column names are string
				// literals, so they must match the sample table's columns.
				Where<? extends Sample, Integer> where = qb.where()
											.isNotNull("MeasureDateTime")
											.and().in("TrialId", (Object[]) trialIds)
											.and().in("TraitId", (Object[]) traitIds)
											;
				
				// The cast lets update take a plain Sample; the samples came from this same DAO.
				@SuppressWarnings("unchecked")
				Dao<Sample,Integer> sdao = (Dao<Sample,Integer>) sampleDao;
				
				// Counts the updated samples per trial, one entry for each update.
				Bag<Integer> samplesUpdatedByTrialId = new HashBag<Integer>();
				
				
				// All matching samples are loaded into memory before any update is made.
				List<? extends Sample> samples = where.query();
				Log.d(TAG, "upgrade23_to_24_elapsedDaysAsInt: nSamples=" + samples.size());
				
				for (Sample sample : samples) {
					Integer trialId = sample.getTrialId();
					
					Date plantingDate = plantingDateByTrialId.get(trialId);
					if (plantingDate != null) {

						String traitValue = sample.getTraitValue();
						Integer nDays = null;
						
						// A value that parses as a date is replaced by its day difference from
						// planting and saved. A value that only parses as an integer is counted in
						// the range without an update. Anything else leaves nDays null and is
						// skipped.
						if (traitValue != null && ! traitValue.isEmpty()) {
							try {
								Date date = dateFormat.parse(traitValue);
								nDays = DateDiffChoice.differenceInDays(plantingDate,date);
								sample.setTraitValue(Integer.toString(nDays));
								sdao.update(sample);
								samplesUpdatedByTrialId.add(trialId);
							}
							catch (ParseException ignore) {
								// Try an integer
								try {
									nDays = new Integer(traitValue);
								} catch (NumberFormatException e) {
									// Ignore the error
								}
							}
						}
						
						if (nDays != null) {
							Integer traitId = sample.getTraitId();
							if (traitNameByTraitId.containsKey(traitId)) {
								// The first value sets both ends, and later values widen them; for
								// example, values 12, 5 and 30 give {5, 30}.
								Integer[] range = rangeByTraitId.get(traitId);
								if (range == null) {
									rangeByTraitId.put(traitId, new Integer[] { nDays, nDays});
								}
								else {
									range[0] = Math.min(range[0], nDays);
									range[1] = Math.max(range[1], nDays);
								}
							}
						}
					}
				}
				if (samplesUpdatedByTrialId.isEmpty()) {
					Log.i(TAG, sampleClass.getName() + " : No ELAPSED_DAYS Samples updated");
				}
				else {
					// uniqueSet yields each trial once and getCount gives its number of updates,
					// so total equals the number of samples saved.
					int total = 0;
					for (Integer trialId : samplesUpdatedByTrialId.uniqueSet()) {
						
						int count = samplesUpdatedByTrialId.getCount(trialId);
						total += count;
						
						String trialName = trialNameByTrialId.get(trialId);
						
						Log.i(TAG, "Updated " + count + " EDAY samples in Trial: " + trialName);
					}
					Log.i(TAG, sampleClass.getName() + " : Updated a total of " + total + " EDAY samples");
				}
			}
		}
		// Runs on every path, including when no elapsed-days traits or planting dates were found;
		// then the range map is empty and only the header line is logged.
		reportElapsedDaysRanges(sampleClass, traitNameByTraitId,valRuleByTraitId,rangeByTraitId);
	}

	/**
	 * Logging of the ranges for ELAPSED DAYS Traits.
	 * 
	 * @param sampleClass
	 * @param traitNameByTraitId
	 * @param valRuleByTraitId
	 * @param rangeByTraitId
	 */
	private void reportElapsedDaysRanges(Class<? extends Sample> sampleClass,
			Map<Integer, String> traitNameByTraitId,
			Map<Integer, String> valRuleByTraitId,
			Map<Integer, Integer[]> rangeByTraitId) 
	{
		// For each trait with a recorded range, a negative minimum is logged as a warning and any
		// other range as info. Its stored rule is then checked: an ElapsedDays rule whose lower
		// limit, truncated to int, is above zero gets a warning, and so does a rule of another
		// kind, an invalid rule or an empty one.
		Log.i(TAG, "reportElapsedDaysRanges: " + sampleClass.getName());
		for (Integer traitId : rangeByTraitId.keySet()) {
			String traitName = traitNameByTraitId.get(traitId);
			Integer[] range = rangeByTraitId.get(traitId);
			if (range[0] < 0) {
				Log.w(TAG, "Trait '" + traitName + "' range = " + range[0] + ".." + range[1]);
			}
			else {
				Log.i(TAG, "Trait '" + traitName + "' range = " + range[0] + ".." + range[1]);
			}
			
			String rule_s = valRuleByTraitId.get(traitId);
			if (rule_s != null && ! rule_s.isEmpty()) {
				try {
					ValidationRule vrule = ValidationRule.create(rule_s);
					if (vrule instanceof ValidationRule.ElapsedDays) {
						double[] rangeLimits = vrule.getRangeLimits();
						// For example, limits 3..90 give a lower limit of 3 and a warning, while
						// 0..90 gives none.
						int lower = (int)rangeLimits[0];
						if (lower > 0) {
							Log.w(TAG, "Trait '" + traitName + "' : Lower limit = " + lower);
						}
					}
					else {
						Log.w(TAG, "Trait '" + traitName + "' : Not ElapsedDays rule: '" + rule_s + "'");
					}
				} catch (InvalidRuleException e1) {
					Log.w(TAG,"Trait '" + traitName + "' : Invalid EDAYS rule: '" + rule_s + "': " + e1.getMessage());
				}
			}
			else {
				Log.w(TAG, "Trait '" + traitName + "' : Empty rule");
			}
		}
	}
}
