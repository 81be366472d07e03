/*
 * Migrates the app's SQLite schema from an older version to the current one. Databases below
 * version 20 have all tables dropped and recreated. Newer ones are stepped one version at a time
 * through per-version methods, after which the indices are rebuilt. The steps change the schema in
 * three ways: by adding columns, by rebuilding tables from their old contents, or by copying rows
 * through reflection. The nested Plot snapshot classes describe older Plot column layouts so the
 * steps can read old rows or old column names.
 */
package com.evlarix.kdsmart.db.ormlite;

import android.util.Log;

import com.evlarix.android.Util;
import com.evlarix.kdsmart.KDSmartApplication;
import com.evlarix.kdsmart.db.DatabaseConstructionException;
import com.evlarix.kdsmart.db.SqliteHelper;
import com.evlarix.kdsmart.db.entities.KDSmartDbEntity;
import com.evlarix.kdsmart.db.entities.MediaFileRecord;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TagBundle;
import com.evlarix.kdsmart.db.entities.TagBundleMember;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitBundle;
import com.evlarix.kdsmart.db.entities.TraitBundleMember;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.ormlite.sqlentities.TagPlotUse;
import com.evlarix.util.Pair;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.privozo.util.StringTemplate;
import net.privozo.util.StringUtil;

import org.apache.commons.collections15.Factory;

public class KDSmartDatabaseUpgrader extends DatabaseUpgrader {

	/**
	 * The schema version reached by upgrade23_to_24, which converts elapsed days on samples to
	 * integers.
	 */
	public static final int FIRST_VERSION_WITH_EDAYS_AS_INT = 24;

	/**
	 * The highest version the switch in upgrade can reach: case 28 ends at 29, and any higher
	 * target then hits the default branch.
	 */
	public static final int DATABASE_VERSION = 29;

	public KDSmartDatabaseUpgrader(String tag, UpgradeHelper upgradeHelper, SqliteHelper sqliteHelper) {
		super(tag, upgradeHelper, sqliteHelper);
	}

	@Override
	public void postNotification(String title, String message) {
		Util.postNotification(0, KDSmartApplication.getInstance(), title, message);
	}

	/**
	 * Both paths run inside one try, so any SQLException is logged and rethrown wrapped. The
	 * completion notification is posted only when no exception escaped.
	 */
	@Override
	public void upgradeDatabase(int oldVersion, int newVersion) throws DatabaseConstructionException {

		try {
			// Versions below 20 are not migrated and lose their data. For example, oldVersion 18
			// goes through dropAllTables and createAllTables and never reaches upgrade or
			// rebuildIndices.
			if (oldVersion < 20) {
				Log.i(TAG, "upgradeDatabase: recreating database from scratch");
				dropAllTables("onUpgrade");
				createAllTables(newVersion, "onUpgrade");
			} else {
				upgrade(oldVersion, newVersion);
				rebuildIndices();
			}

			postNotification("Database Upgrade Completed", "Version: " + newVersion);

		} catch (SQLException e) {
			Log.e(TAG, "upgrade database failed", e);
			throw new DatabaseConstructionException(e);
		}
	}

	/**
	 * Entity classes handed to the base class through getTableClasses.
	 */
	public static final Class<?>[] TABLE_CLASSES = {
			Tag.class,
			MediaFileRecord.class,
			Plot.class,
			PlotAttribute.class,
			PlotAttributeValue.class,
			SampleImpl.class,
			Specimen.class,
			TagBundle.class,
			TagBundleMember.class,
			TagPlotUse.class,
			Trait.class,
			TraitBundle.class,
			TraitBundleMember.class,
			TraitInstance.class,
			Trial.class,
			TrialAttribute.class,
	};

	@Override
	public Class<?>[] getTableClasses() {
		return TABLE_CLASSES;
	}

	/**
	 * Walks from oldVersion toward newVersion one step per loop. Each case runs its migration and
	 * advances upgradeTo, so steps always run in ascending order. For example, 25 to 29 runs
	 * 25-26, 26-27, 27-28 and 28-29. A version with no case, such as 19, 29 or anything below 9,
	 * throws and stops the loop.
	 */
	private void upgrade(int oldVersion, int newVersion) throws SQLException {
		int upgradeTo = oldVersion;

		while (upgradeTo < newVersion) {
			switch (upgradeTo) {
				case 9: // 9-10
					upgrade9_to_10();
					upgradeTo = 10;
					break;

				case 10: // 10-11
					upgrade10_to_11();
					upgradeTo = 11;
					break;

				case 11: // 11-12
					upgrade11_to_12();
					upgradeTo = 12;
					break;

				case 12: // 12-13
					upgrade12_to_13();
					upgradeTo = 13;
					break;

				case 13: // 13-14
					upgrade13_to_14();
					upgradeTo = 14;
					break;

				case 14: // 14-15
					upgrade14_to_15();
					upgradeTo = 15;
					break;

				case 15: // 15-16
					upgrade15_to_16();
					upgradeTo = 16;
					break;

				case 16: // 16-17
					upgrade16_to_17();
					upgradeTo = 17;
					break;

				case 17: // 17-18
					upgrade17_to_18();
					upgradeTo = 18;
					break;

				// Version 19 is skipped: 18 jumps straight to 20 with no schema work.
				case 18: // 18-20
					upgradeTo = 20;
					break;

				case 20:// 20-21
					upgrade20_to_21();
					upgradeTo = 21;
					break;

				case 21:// 21-22
					upgrade21_to_22();
					upgradeTo = 22;
					break;

				case 22:// 22-23
					upgrade22_to_23();
					upgradeTo = 23;
					break;

				case 23:// 23-24
					upgrade23_to_24();
					upgradeTo = 24;
					break;

				case 24:// 24-25
					upgrade24_to_25();
					upgradeTo = 25;
					break;

				case 25:// 25-26
					upgrade25_to_26();
					upgradeTo = 26;
					break;

				case 26:// 26-27
					upgrade26_to_27();
					upgradeTo = 27;
					break;

				case 27:// 27-28
					upgrade27_to_28();
					upgradeTo = 28;
					break;

				case 28:// 28-29
					upgrade28_to_29();
					upgradeTo = 29;
					break;

				default:
					throw new DatabaseConstructionException("No code to upgrade from " + oldVersion + " to " + newVersion);
			}
		}

	}

	/**
	 * Adds three Trial columns whose definitions come from the Trial entity.
	 */
	private void upgrade28_to_29() throws SQLException {

		upgradeHelper.alterTableAddColumn(Trial.class, "TrialType");
		upgradeHelper.alterTableAddColumn(Trial.class, "KddartUrl");
		upgradeHelper.alterTableAddColumn(Trial.class, "KddartUsername");
	}

	private void upgrade27_to_28() throws SQLException {

		// Clear out the existing TraitBundles and TagBundles because of changes to the TraitBundleMember,TagBundleMember tables
		upgradeHelper.dropTableInDatabase(TraitBundleMember.class);
		upgradeHelper.dropTableInDatabase(TagBundleMember.class);
		// Both member tables are recreated empty with the version 28 layout, so all existing
		// member rows are lost.
		upgradeHelper.createTable(28, TraitBundleMember.class);
		upgradeHelper.createTable(28, TagBundleMember.class);
	}

	private void upgrade26_to_27() throws SQLException {
		upgradeHelper.alterTableAddColumn(MediaFileRecord.class, "SampleGroupId");
	}

	private void upgrade25_to_26() throws SQLException {
		upgradeHelper.alterTableAddColumn(Plot.class, "PlotLocation");
		upgradeHelper.alterTableAddColumn(Specimen.class, "PlotLocation");
	}

	/**
	 * Adds the TraitLevel column and converts traits, handing the helper only samples that have a
	 * MeasureDateTime.
	 */
	private void upgrade24_to_25() throws SQLException {

		Dao<SampleImpl, ?> daoSample = sqliteHelper.getDao(SampleImpl.class);

		CloseableIterator<SampleImpl> iterator;
		iterator = daoSample.queryBuilder().where().isNotNull("MeasureDateTime").iterator();
		try {
			String columnName = "TraitNameStyle";
			String columnDefn = "TRAILING_COLON";
			AbstractUpgradeHelper auh = (AbstractUpgradeHelper) this.upgradeHelper;
			AbstractUpgradeHelper.getColumnDefinition(auh.getConnectionSource(), Trial.class, columnName, columnDefn);

			// Wraps the Trait column addition so the helper can run it when it needs it. A failure
			// comes back as the returned exception, not a thrown one, and null means success.
			Factory<SQLException> upgradesTraitTable = new Factory<SQLException>() {

				@Override
				public SQLException create() {
					try {
						upgradeHelper.alterTableAddColumn(Trait.class, "TraitLevel");
					} catch (SQLException exc) {
						return exc;
					}
					return null;
				}
			};

			upgradeOldTraitsToNewTraits(iterator, sqliteHelper, upgradesTraitTable);
		} finally {
			// Runs whether or not the conversion throws, so the query cursor is released on
			// failure too.
			iterator.closeQuietly();
		}
	}

	/**
	 * The shared base-class routine does the elapsed-days conversion for the sample entity.
	 */
	private void upgrade23_to_24() throws SQLException {
		super.upgrade23_to_24_elapsedDaysAsInt(SampleImpl.class);
	}

	private void upgrade22_to_23() throws SQLException {

		rebuildEntireTableFromOld(upgradeHelper, 22, Plot.class);
		rebuildEntireTableFromOld(upgradeHelper, 22, Specimen.class);
		rebuildEntireTableFromOld(upgradeHelper, 22, Tag.class);
		rebuildEntireTableFromOld(upgradeHelper, 22, TraitInstance.class);
		rebuildEntireTableFromOld(upgradeHelper, 22, Trial.class);

		///////////////////////
		// Preserve trait structure while adding col
		upgradeHelper.alterTableAddColumn(Trait.class, "OrigTraitValRule");
		rebuildEntireTableFromOld(upgradeHelper, 22, Trait.class);
	}

	private void upgrade21_to_22() throws SQLException {
		upgradeHelper.alterTableAddColumn(Plot.class, "PlantedSpecimen");
		upgradeHelper.alterTableAddColumn(PlotAttribute.class, "PlotAttributeAlias");
	}


	private void upgrade20_to_21() throws SQLException {
		upgradeHelper.alterTableAddColumn(TagPlotUse.class, "SampleGroupId");

	}

	private void upgrade17_to_18() throws SQLException {
		Log.i(TAG, "upgradeDatabase: version 17 to 18");

		upgradeHelper.alterTableAddColumn(Trait.class, "Barcode");
		upgradeHelper.alterTableAddColumn(SampleImpl.class, "SampleLocation");
	}

	/**
	 * Renames the Plot column PlotBarcode to Barcode while keeping every other column and all row
	 * data.
	 */
	private void upgrade16_to_17() throws SQLException {
		Log.i(TAG, "upgradeDatabase: version 16 to 17");

		String plotTableName = getTableName(Plot.class);
		// Old column names come from the Plot_v16 snapshot, not the current Plot entity, because
		// they must match the table as it exists before this step.
		List<String> oldPlotFieldNamesList = collectDatabaseFieldNames(Plot_v16.class);
		int barcodeIndex = oldPlotFieldNamesList.indexOf(Plot_v16.COLNAME_PLOT_BARCODE);
		if (barcodeIndex < 0) {
			throw new DatabaseConstructionException("Did not find expected column " + Plot_v16.COLNAME_PLOT_BARCODE + " in table " + plotTableName);
		}
		// The old list is joined before the barcode entry is replaced. Reversing these two steps
		// would make the SELECT list name Barcode, which the old table lacks.
		String oldPlotFieldNames = StringUtil.join(",", new Object[]{oldPlotFieldNamesList});
		// For example, [PlotId, ..., PlotBarcode] becomes [PlotId, ..., Barcode]. The two lists
		// stay the same length and order, so each value lands in its renamed column by position.
		oldPlotFieldNamesList.set(barcodeIndex, "Barcode");
		String newPlotFieldNames = StringUtil.join(",", new Object[]{oldPlotFieldNamesList});

		String temp_plotTableName = makeTempTableName(plotTableName);
		// The old table must be moved aside first, because the new Plot table is created under the
		// same name.
		upgradeHelper.renameTable(plotTableName, temp_plotTableName);

		String sql = StringTemplate.buildSql("INSERT INTO ${plotTableName} ( ${newPlotFieldNames} ) SELECT ${oldPlotFieldNames} FROM ${tempTable}")
				.replace("plotTableName", plotTableName)
				.replace("newPlotFieldNames", newPlotFieldNames)
				.replace("oldPlotFieldNames", oldPlotFieldNames)
				.replace("tempTable", temp_plotTableName)
				.build();

		// Created after the rename and before the INSERT, so the copy has a target with the
		// version 17 layout.
		upgradeHelper.createTable(17, Plot.class);

		upgradeHelper.execSQL(sql);

		upgradeHelper.alterTableAddColumn(Specimen.class, "Barcode");
		upgradeHelper.alterTableAddColumn(Specimen.class, "PlantingDate");
		upgradeHelper.alterTableAddColumn(Trait.class, "TraitAlias");
	}

	/**
	 * Rebuilds TraitInstance from its old contents without the three listed columns.
	 */
	private void upgrade15_to_16() throws SQLException {
		Log.i(TAG, "upgradeDatabase: version 15 to 16");

		rebuildEntireTableFromOldExcluding(upgradeHelper, 16,
				TraitInstance.class,
				"idDownloaded",
				"dateDownloaded",
				"dateChangedInKDS");
	}


	/**
	 * Round-trips every sample through a scratch table so each row is rewritten through the
	 * version 15 entity.
	 */
	private void upgrade14_to_15() throws SQLException {
		Log.i(TAG, "upgradeDatabase: version 14 to version 15");

		upgradeHelper.createTable(15, Sample_pre15.class);
		String preTableName = getTableName(Sample_pre15.class);
		String v15tableName = getTableName(SampleImpl.class);

		try {
			// SELECT * copies positionally, so this needs the scratch table to have the same
			// number and order of columns as the live sample table.
			String sql = StringTemplate.buildString("INSERT INTO ${pre} SELECT * FROM ${v15}")
					.replace("pre", preTableName)
					.replace("v15", v15tableName)
					.build();
			upgradeHelper.execSQL(sql);

			Dao<Sample_pre15, ?> pre15Dao = sqliteHelper.getDao(Sample_pre15.class);
			Dao<SampleImpl, ?> sampleDao = sqliteHelper.getDao(SampleImpl.class);

			List<Pair<Field, Field>> pairedFields = getPairedField(
					Sample_pre15.class,
					SampleImpl.class);

			CloseableIterator<Sample_pre15> pre15CloseableIterator = pre15Dao.iterator();
			try {
				while (pre15CloseableIterator.hasNext()) {
					Sample_pre15 pre15_sample = pre15CloseableIterator.next();
					// A fresh SampleImpl gets every paired field from the old row, including its
					// id, so update writes back over the existing row.
					SampleImpl sample = new SampleImpl();
					for (Pair<Field, Field> pair : pairedFields) {
						try {
							pair.second.set(sample, pair.first.get(pre15_sample));
						} catch (IllegalAccessException e) {
							throw new DatabaseConstructionException("Setting field " + pair.first.getName(), e);
						}
					}
					sampleDao.update(sample);
				}
			} finally {
				pre15CloseableIterator.closeQuietly();
			}
		} finally {
			upgradeHelper.execSQL("DROP TABLE " + preTableName);
		}
	}

	private static List<Pair<Field, Field>> getPairedField(Class<?> lhs, Class<?> rhs) {
		List<Pair<Field, Field>> result = new ArrayList<Pair<Field, Field>>();
		for (Field lhs_field : lhs.getDeclaredFields()) {
			DatabaseField dbf = lhs_field.getAnnotation(DatabaseField.class);
			if (dbf != null) {
				try {
					Field rhs_field = rhs.getDeclaredField(lhs_field.getName());
					if (lhs_field.getType() != rhs_field.getType()) {
						throw new DatabaseConstructionException("Mismatched types for " + lhs_field.getName() + ": " + lhs_field.getType() + " <> " + rhs_field.getType());
					}
					// Needed so private fields can be read and written through reflection in
					// upgrade14_to_15.
					lhs_field.setAccessible(true);
					rhs_field.setAccessible(true);
					result.add(new Pair<Field, Field>(lhs_field, rhs_field));

				} catch (NoSuchFieldException e) {
					throw new DatabaseConstructionException("Field " + lhs_field.getName() + " not in " + rhs.getName(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Rebuilds MediaFileRecord from its old contents, leaving MediaFileRecordId out of the copy.
	 */
	private void upgrade13_to_14() throws SQLException {
		Log.i(TAG, "upgradeDatabase: version 13 to version 14");

		rebuildEntireTableFromOldExcluding(upgradeHelper,
				14,
				MediaFileRecord.class,
				"MediaFileRecordId");

	}

	private void upgrade12_to_13() throws SQLException {
		Log.i(TAG, "upgradeDatabase: version 12 to version 13");
		upgradeHelper.alterTableAddColumn(Trial.class, "PlotIdentSummary");
	}

	/**
	 * Adds TraitNameStyle, then rebuilds the other two tables, excluding each table's id column
	 * from the copy.
	 */
	private void upgrade11_to_12() throws SQLException {
		Log.i(TAG, "upgradeDatabase: version 11 to version 12");

		upgradeHelper.alterTableAddColumn(Trial.class, "TraitNameStyle");

		rebuildEntireTableFromOldExcluding(upgradeHelper,
				12,
				TagPlotUse.class, "TagPlotUseId");

		rebuildEntireTableFromOldExcluding(upgradeHelper, 12,
				MediaFileRecord.class,
				"MediaFileRecordId");
	}


	/**
	 * Adds two Trial columns with raw SQL. OrganismType gets the default 'GENERIC' for existing
	 * rows, while TrialLayout is left null.
	 */
	private void upgrade10_to_11() throws SQLException {
		Log.i(TAG, "upgradeDatabase: version 10 to version 11");

		String trialTableName = getTableName(Trial.class);
		String alterTrialTableSql = StringTemplate.buildString("ALTER TABLE ${trialTableName} ADD COLUMN OrganismType VARCHAR DEFAULT 'GENERIC'")
				.replace("trialTableName", trialTableName)
				.build();

		upgradeHelper.execSQL(alterTrialTableSql);

		alterTrialTableSql = StringTemplate.buildString("ALTER TABLE ${trialTableName} ADD COLUMN TrialLayout VARCHAR")
				.replace("trialTableName", trialTableName)
				.build();

		upgradeHelper.execSQL(alterTrialTableSql);

		List<String> sampleFieldNamesList = collectDatabaseFieldNames(SampleImpl.class);
		// Joined before the list is changed, so this is the INSERT column list and still contains
		// SpecimenNumber.
		String sampleFieldNames = StringUtil.join(",", new Object[]{sampleFieldNamesList});

		// Now we need to update the "SpecimenNumber" field to be "OrganismNumber"
		int index = sampleFieldNamesList.indexOf("SpecimenNumber");
		// When SampleImpl has no SpecimenNumber field, the sample table is left as it is.
		// Otherwise the SELECT list reads OrganismNumber from the renamed table, so its values
		// move into SpecimenNumber.
		if (index >= 0) {
			sampleFieldNamesList.set(index, "OrganismNumber");
			String oldFields = StringUtil.join(",", new Object[]{sampleFieldNamesList});

			String sampleTableName = getTableName(SampleImpl.class);
			String temp_sampleTableName = makeTempTableName(sampleTableName);
			upgradeHelper.renameTable(sampleTableName, temp_sampleTableName);

			// Created after the old table is renamed away, because both use the same name.
			upgradeHelper.createTable(11, SampleImpl.class);

			String sql = StringTemplate.buildSql("INSERT INTO ${sampleTable} ( ${sampleFieldNames} ) SELECT ${oldFields} FROM ${tempTable}")
					.replace("sampleTable", sampleTableName)
					.replace("sampleFieldNames", sampleFieldNames)
					.replace("oldFields", oldFields)
					.replace("tempTable", temp_sampleTableName)
					.build();

			upgradeHelper.execSQL(sql);
			upgradeHelper.execSQL("DROP TABLE " + temp_sampleTableName);
		}

		// These four rebuilds run whether or not the sample table was changed.
		rebuildEntireTableFromOld(upgradeHelper, 11, Trial.class);
		rebuildEntireTableFromOld(upgradeHelper, 11, Trait.class);
		rebuildEntireTableFromOld(upgradeHelper, 11, Plot.class);
		rebuildEntireTableFromOld(upgradeHelper, 11, PlotAttribute.class);
	}

	/**
	 * Moves per-plot genotype, pedigree, selection history, treatment and replicate values out of
	 * Plot columns into attribute rows. Order matters: the values must be read through Plot_v9
	 * before buildNewPlotTableFromOld replaces the Plot table with one holding only the current
	 * Plot columns.
	 */
	private void upgrade9_to_10() throws SQLException {
		Log.i(TAG, "upgrade9_to_10: migrating PlotAttributes");

		try {
			rebuildEntireTableFromOld(upgradeHelper, 10, PlotAttribute.class);

			// We still need to regenerate the existing Plots!
			createPlotAttributesAndValuesFromPlot_v9();

			buildNewPlotTableFromOld(10);
		} catch (SQLException e) {
			throw new DatabaseConstructionException(e);
		}
	}


	/**
	 * Replaces the Plot table with one built from the current Plot entity. Only columns that Plot
	 * declares are copied from the renamed old table, so any other old columns are dropped. The
	 * temp table is removed at the end.
	 */
	private void buildNewPlotTableFromOld(int databaseVersion) throws SQLException {

		String plotTableName = getTableName(Plot.class);

		String temp_plotTableName = makeTempTableName(plotTableName);
		upgradeHelper.renameTable(plotTableName, temp_plotTableName);

		upgradeHelper.execSQL("DROP TABLE " + plotTableName);

		// Uses the given schema version so the new table matches the layout of the step being run.
		upgradeHelper.createTable(databaseVersion, Plot.class);

		List<String> plotFieldNamesList = collectDatabaseFieldNames(Plot.class);
		String newPlotFields = StringUtil.join(",", new Object[]{plotFieldNamesList});

		// No INSERT column list is given, so the SELECT order from collectDatabaseFieldNames must
		// match the column order of the newly created table.
		String sql = StringTemplate.buildSql("INSERT INTO ${plotTableName} SELECT ${newPlotFields} FROM ${tempTable}")
				.replace("plotTableName", plotTableName)
				.replace("newPlotFields", newPlotFields)
				.replace("tempTable", temp_plotTableName)
				.build();

		upgradeHelper.execSQL(sql);
		upgradeHelper.execSQL("DROP TABLE " + temp_plotTableName);

	}

	/**
	 * Does nothing when the Plot table is empty. Otherwise each of the five legacy columns gets
	 * one PlotAttribute, created the first time any plot has a non-null value, and one
	 * PlotAttributeValue per non-null value. For example, three plots with GenotypeName values A,
	 * null and B give one GenotypeName attribute and two values.
	 */
	private void createPlotAttributesAndValuesFromPlot_v9() throws SQLException {
		if (OrmliteUtils.countOf(sqliteHelper, Plot_v9.class) > 0) {

			PlotAttribute genotypeAttribute = null;
			PlotAttribute pedigreeAttribute = null;
			PlotAttribute selhistAttribute = null;
			PlotAttribute replicateAttribute = null;
			PlotAttribute treatmentAttribute = null;

			CloseableIterator<Plot_v9> iterator = sqliteHelper.getDao(Plot_v9.class).iterator();
			while (iterator.hasNext()) {
				Plot_v9 plot = iterator.next();

				if (plot.genotypeName != null) {
					if (genotypeAttribute == null) {
						genotypeAttribute = new PlotAttribute();
						genotypeAttribute.setPlotAttributeName("GenotypeName");
						// The attribute takes the trial id of the first plot that has a value, and
						// it is then reused for the values of every later plot.
						genotypeAttribute.setTrialId(plot.getTrialId());
						OrmliteUtils.createDataEntry(sqliteHelper, genotypeAttribute, PlotAttribute.class);
					}
					PlotAttributeValue plv = new PlotAttributeValue();
					plv.setPlotId(plot.getPlotId());
					plv.setTrialId(plot.getTrialId());
					plv.setAttributeId(genotypeAttribute.getPlotAttributeId());
					plv.setAttributeValue(plot.genotypeName);
					OrmliteUtils.createDataEntry(sqliteHelper, plv, PlotAttributeValue.class);
				}

				if (plot.pedigreeName != null) {
					if (pedigreeAttribute == null) {
						pedigreeAttribute = new PlotAttribute();
						pedigreeAttribute.setPlotAttributeName("PedigreeName");
						pedigreeAttribute.setTrialId(plot.getTrialId());
						OrmliteUtils.createDataEntry(sqliteHelper, pedigreeAttribute, PlotAttribute.class);
					}
					PlotAttributeValue plv = new PlotAttributeValue();
					plv.setPlotId(plot.getPlotId());
					plv.setTrialId(plot.getTrialId());
					plv.setAttributeId(pedigreeAttribute.getPlotAttributeId());
					plv.setAttributeValue(plot.pedigreeName);
					OrmliteUtils.createDataEntry(sqliteHelper, plv, PlotAttributeValue.class);
				}

				if (plot.selectionHistory != null) {
					if (selhistAttribute == null) {
						selhistAttribute = new PlotAttribute();
						selhistAttribute.setPlotAttributeName("SelectionHistory");
						selhistAttribute.setTrialId(plot.getTrialId());
						OrmliteUtils.createDataEntry(sqliteHelper, selhistAttribute, PlotAttribute.class);
					}
					PlotAttributeValue plv = new PlotAttributeValue();
					plv.setPlotId(plot.getPlotId());
					plv.setTrialId(plot.getTrialId());
					plv.setAttributeId(selhistAttribute.getPlotAttributeId());
					plv.setAttributeValue(plot.selectionHistory);
					OrmliteUtils.createDataEntry(sqliteHelper, plv, PlotAttributeValue.class);
				}

				if (plot.treatment != null) {
					if (treatmentAttribute == null) {
						treatmentAttribute = new PlotAttribute();
						treatmentAttribute.setPlotAttributeName("Treatment");
						treatmentAttribute.setTrialId(plot.getTrialId());
						OrmliteUtils.createDataEntry(sqliteHelper, treatmentAttribute, PlotAttribute.class);
					}
					PlotAttributeValue plv = new PlotAttributeValue();
					plv.setPlotId(plot.getPlotId());
					plv.setTrialId(plot.getTrialId());
					plv.setAttributeId(treatmentAttribute.getPlotAttributeId());
					plv.setAttributeValue(plot.treatment);
					OrmliteUtils.createDataEntry(sqliteHelper, plv, PlotAttributeValue.class);
				}

				if (plot.replicateNumber != null) {
					if (replicateAttribute == null) {
						replicateAttribute = new PlotAttribute();
						replicateAttribute.setPlotAttributeName("ReplicateNumber");
						replicateAttribute.setTrialId(plot.getTrialId());
						OrmliteUtils.createDataEntry(sqliteHelper, replicateAttribute, PlotAttribute.class);
					}
					PlotAttributeValue plv = new PlotAttributeValue();
					plv.setPlotId(plot.getPlotId());
					plv.setTrialId(plot.getTrialId());
					plv.setAttributeId(replicateAttribute.getPlotAttributeId());
					// ReplicateNumber is an Integer in the old table, but attribute values are
					// stored as text.
					plv.setAttributeValue(String.valueOf(plot.replicateNumber));
					OrmliteUtils.createDataEntry(sqliteHelper, plv, PlotAttributeValue.class);
				}
			}
		}

	}

	/**
	 * Column layout shared by the old Plot snapshots, before version 17. Each field maps to a
	 * column by the annotation's columnName.
	 */
	public static abstract class PlotOrSpecimen_prev17 extends KDSmartDbEntity {

		public final static String COLNAME_TRIAL_ID = "TrialId";
		public final static String COLNAME_PLOT_COLUMN = "PlotRow";
		public final static String COLNAME_PLOT_ROW = "PlotColumn";

		@DatabaseField(columnName = COLNAME_TRIAL_ID, canBeNull = false)
		private int trialId;

		@DatabaseField(columnName = "Note", canBeNull = true)
		private String note;

		@DatabaseField(columnName = COLNAME_PLOT_ROW, canBeNull = false)
		protected int plotRow;

		// Freaking PlotRow is actually plot column !?!
		@DatabaseField(columnName = COLNAME_PLOT_COLUMN, canBeNull = false)
		protected int plotColumn;

		@DatabaseField(columnName = "WhenDeactivated", canBeNull = true)
		protected Date whenDeactivated;

		public PlotOrSpecimen_prev17() {
		}

		public abstract int getPlotId();

		public abstract void setPlotId(int value);

		public abstract int getSpecimenNumber();

		public int getTrialId() {
			return this.trialId;
		}

		public void setTrialId(int value) {
			this.trialId = value;
		}

		public Date getWhenDeactivated() {
			return this.whenDeactivated;
		}

		public void setWhenDeactivated(Date v) {
			this.whenDeactivated = v;
		}

		public String getNote() {
			return this.note;
		}

		public void setNote(String value) {
			this.note = value;
		}

		public int getPlotColumn() {
			return this.plotColumn;
		}

		public void setPlotColumn(int value) {
			this.plotColumn = value;
		}

		public int getPlotRow() {
			return this.plotRow;
		}

		public void setPlotRow(int value) {
			this.plotRow = value;
		}
	}

	static class Plot_v16 extends PlotOrSpecimen_prev17 {

		@DatabaseField(columnName = "PlotId", generatedId = true)
		protected int plotId;

		@DatabaseField(columnName = "PlotType", canBeNull = true)
		private String plotType;

		@DatabaseField(columnName = "UserPlotId", canBeNull = true)
		private Integer userPlotId;

		/**
		 * Looked up in upgrade16_to_17; if absent from the collected names, that step throws.
		 */
		public static final String COLNAME_PLOT_BARCODE = "PlotBarcode";
		@DatabaseField(columnName = COLNAME_PLOT_BARCODE, canBeNull = true)
		private String plotBarcode;


		public Plot_v16() {
			super();
		}


		@Override
		public int hashCode() {
			// Consistent with equals, which also compares only plotId.
			return Integer.valueOf(plotId).hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof Plot)) {
				return false;
			}

			return this.plotId == ((Plot) o).getPlotId();
		}

		@Override
		public int getPlotId() {
			return plotId;
		}

		public void setPlotId(int value) {
			this.plotId = value;
		}

		public int getEntityId() {
			return this.plotId;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + '[' + plotId + " @" + plotColumn + "," + plotRow + " ]";
		}

		@Override
			public int getSpecimenNumber() {
			return 0;
		}

		public String getPlotType() {
			return plotType;
		}

		public void setPlotType(String value) {
			plotType = value;
		}

		public Integer getUserPlotId() {
			return userPlotId;
		}

		public void setUserPlotId(int value) {
			userPlotId = value;
		}

		public String getPlotBarcode() {
			return plotBarcode;
		}

		public void setPlotBarcode(String v) {
			plotBarcode = v;
		}
	}

	/**
	 * Mapped onto the live Plot table, so a DAO for it reads rows as they were laid out before
	 * version 10, including the five columns moved into attributes.
	 */
	@DatabaseTable(tableName = "Plot")
	public static class Plot_v9 extends PlotOrSpecimen_prev17 {

		@DatabaseField(columnName = "PlotId", generatedId = true)
		protected int plotId;

		@DatabaseField(columnName = "PlotType", canBeNull = true)
		private String plotType;

		@DatabaseField(columnName = "UserPlotId", canBeNull = true)
		private int userPlotId;

		@DatabaseField(columnName = "PlotBarcode", canBeNull = true)
		private String plotBarcode;

		// these are migrated into PlotAttribute / PlotAttributeValue rows
		@DatabaseField(columnName = "Treatment", canBeNull = true)
		String treatment;

		@DatabaseField(columnName = "ReplicateNumber", canBeNull = true)
		Integer replicateNumber;

		@DatabaseField(columnName = "SelectionHistory", canBeNull = true)
		String selectionHistory;

		@DatabaseField(columnName = "GenotypeName", canBeNull = true)
		String genotypeName;

		@DatabaseField(columnName = "PedigreeName", canBeNull = true)
		String pedigreeName;

		public Plot_v9(
		) {
		}

		@Override
		public int getPlotId() {
			return 0;
		}

		public void setPlotId(int value) {
			plotId = value;
		}

		public int getSpecimenNumber() {
			return 0;
		}
	}
}
