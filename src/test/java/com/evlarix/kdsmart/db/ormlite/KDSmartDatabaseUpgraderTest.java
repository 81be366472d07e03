package com.evlarix.kdsmart.db.ormlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evlarix.kdsmart.db.DatabaseConstructionException;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.SqliteKDSmartDatabase;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitBundle;
import com.evlarix.kdsmart.db.entities.TraitBundleMember;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.PlotIdentSummaryDataPersister;
import com.evlarix.kdsmart.db.util.SampleLocationDataPersister;
import com.evlarix.kdsmart.db.util.SampleOrder;
import com.evlarix.kdsmart.db.util.TrialLayoutDataPersister;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DataPersister;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KDSmartDatabaseUpgraderTest {

	/** The columns that the steps from 24 to 29 add. */
	private static final String[] COLUMNS_AFTER_24 = {
		"Plot.PlotLocation", "Specimen.PlotLocation", "MediaFileRecord.SampleGroupId",
		"Trial.TrialType", "Trial.KddartUrl", "Trial.KddartUsername" };

	/**
	 * A new temporary folder per test holds the database file, the media folder and any backup the
	 * upgrader writes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * makeFile, database and userVersion all use this one path, so they act on the same file.
	 */
	private File dbFile() {
		return new File(folder.getRoot(), "kdsmart.db");
	}

	/**
	 * Each call makes a new database object on the same file, so a second open sees the state the
	 * first one left.
	 */
	private KDSmartDatabase database() throws Exception {
		return new SqliteKDSmartDatabase("old", dbFile(), new File(folder.getRoot(), "media"));
	}

	/**
	 * Creates the tables of TABLE_CLASSES, with Trait_pre_25 for Trait when oldTraits, and one trial
	 * with one plot; fill then adds rows, before the columns are dropped and the version set.
	 */
	@SuppressWarnings("unchecked")
	private int makeFile(boolean oldTraits, int version, String[] dropColumns, RowMaker fill) throws Exception {
		// The custom persisters are registered before createTable so that ORMLite can map the
		// entity fields that use these types.
		DataPersisterManager.registerDataPersisters(new DataPersister[] {
			TrialLayoutDataPersister.getSingleton(), PlotIdentSummaryDataPersister.getSingleton(),
			SampleLocationDataPersister.getSingleton() });
		// This ORMLite connection is closed in the finally block before the raw JDBC connection
		// below opens the same file.
		JdbcConnectionSource cs = new JdbcConnectionSource("jdbc:sqlite:" + dbFile().getPath());
		int plotId;
		try {
			for (Class<?> c : KDSmartDatabaseUpgrader.TABLE_CLASSES) {
				// The cast lets either class be passed to createTable; when oldTraits is set, only
				// Trait is swapped for Trait_pre_25.
				TableUtils.createTable(cs, (Class<Object>) (oldTraits && c == Trait.class ? Trait_pre_25.class : c));
			}
			Trial trial = new Trial();
			trial.setTrialName("OldTrial");
			// create fills in the generated trial id, which the plot and the RowMaker then use.
			DaoManager.createDao(cs, Trial.class).create(trial);
			Plot plot = new Plot();
			plot.setTrialId(trial.getTrialId());
			plot.setUserPlotId(7);
			DaoManager.createDao(cs, Plot.class).create(plot);
			plotId = plot.getPlotId();
			fill.make(cs, trial.getTrialId(), plotId);
		} finally {
			cs.closeQuietly();
		}
		// Columns are dropped only after the rows are in place, so the file looks like the older
		// schema but keeps its data.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbFile().getPath());
				Statement st = c.createStatement()) {
			for (String tableDotColumn : dropColumns) {
				// The dot is escaped because split takes a regular expression; "Trial.TrialType"
				// gives the table "Trial" and the column "TrialType".
				String[] tc = tableDotColumn.split("\\.");
				st.execute("ALTER TABLE " + tc[0] + " DROP COLUMN " + tc[1]);
			}
			// user_version is the number the upgrader reads to pick its steps, so it is set after
			// all schema changes.
			st.execute("PRAGMA user_version = " + version);
		}
		return plotId;
	}

	private interface RowMaker {
		void make(JdbcConnectionSource cs, int trialId, int plotId) throws SQLException;
	}

	/**
	 * Reads the version through a separate JDBC connection, so the check reflects what is stored
	 * in the file.
	 */
	private int userVersion() throws SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbFile().getPath());
				Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("PRAGMA user_version")) {
			return rs.getInt(1);
		}
	}

	/**
	 * Builds an unsaved sample with trait instance 1 and the current time; specimen number 0 is
	 * the plot-level case in the level assertions below.
	 */
	private static SampleImpl sample(int trialId, int plotId, int specimenNumber, int traitId, String value) {
		SampleImpl s = new SampleImpl();
		s.setTrialId(trialId);
		s.setPlotId(plotId);
		s.setSpecimenNumber(specimenNumber);
		s.setTraitId(traitId);
		s.setTraitInstanceNumber(1);
		s.setTraitValue(value);
		s.setMeasureDateTime(new Date());
		return s;
	}

	@Test
	public void version24FileIsBackedUpAndUpgradedKeepingItsRows() throws Exception {
		// The file has the pre-25 trait table, is missing every column that steps 24 to 29 add,
		// and is marked version 24.
		makeFile(true, 24, COLUMNS_AFTER_24, (cs, trialId, plotId) -> {
			Dao<Trait_pre_25, Integer> traits = DaoManager.createDao(cs, Trait_pre_25.class);
			// The four traits are inserted in this order, and the test later reads them back as
			// ids 1 to 4.
			for (String name : new String[] { "OnPlots", "OnSpecimens", "OnBoth", "Unscored" }) {
				traits.executeRaw("INSERT INTO Trait (TraitName, TraitDataType) VALUES (?, ?)", name, "INTEGER");
			}
			Dao<SampleImpl, Integer> samples = DaoManager.createDao(cs, SampleImpl.class);
			// Trait 1 is scored only on specimen 0, trait 2 only on specimen 1, trait 3 on
			// specimens 0 and 2, and trait 4 only on specimen 0 with a null value.
			samples.create(sample(trialId, plotId, 0, 1, "5"));
			samples.create(sample(trialId, plotId, 1, 2, "6"));
			samples.create(sample(trialId, plotId, 0, 3, "7"));
			samples.create(sample(trialId, plotId, 2, 3, "8"));
			samples.create(sample(trialId, plotId, 0, 4, null));
			TraitBundle bundle = new TraitBundle();
			bundle.setBundleName("Bundle");
			DaoManager.createDao(cs, TraitBundle.class).create(bundle);
			TraitBundleMember member = new TraitBundleMember();
			member.setBundleId(bundle.getBundleId());
			// Bundle member for item 1; the upgrade must remove it while keeping the bundle row.
			member.setItemId(1);
			DaoManager.createDao(cs, TraitBundleMember.class).create(member);
		});

		KDSmartDatabase db = database();
		try {
			// The first open of the old file reports that the plot visit list must be cleared.
			assertTrue(db.initialise().isPlotVisitListClearRequired());
			// The original file is copied into OldOrmliteDbs, with its old version added to the
			// name.
			assertTrue(new File(folder.getRoot(), "OldOrmliteDbs/kdsmart.db-24").isFile());
			assertEquals(29, userVersion());

			// 24 to 25: each trait gets the level of the samples that scored it
			assertEquals(TraitLevel.PLOT, db.getTrait(1).getTraitLevel());
			assertEquals(TraitLevel.SPECIMEN, db.getTrait(2).getTraitLevel());
			assertEquals(TraitLevel.UNDECIDABLE, db.getTrait(3).getTraitLevel());
			// Trait 4's only sample is unscored, yet it sits on specimen 0, so the trait still
			// becomes PLOT.
			assertEquals(TraitLevel.PLOT, db.getTrait(4).getTraitLevel());
			assertEquals("OnPlots", db.getTrait(1).getTraitName());

			Trial trial = db.getTrials().get(0);
			assertEquals("OldTrial", trial.getTrialName());
			assertEquals(1, db.getPlotCount(trial));
			List<String> values = new ArrayList<>();
			// All samples are on the one plot, so sorting by trait and then specimen gives "5",
			// "6", "7", "8" and trait 4's null.
			db.visitSamplesForTrial(null, trial.getTrialId(),
					SampleOrder.ALL_BY_PLOT_ID_THEN_TRAIT_ID_THEN_INSTANCE_NUMBER_ORDER_THEN_SPECIMEN_NUMBER,
					new TrialItemVisitor<Sample>() {
						@Override
						public void setExpectedItemCount(int count) {
						}

						@Override
						public boolean consumeItem(Sample s) {
							// List.add returns true on every call, so each sample is taken.
							return values.add(s.getTraitValue());
						}
					});
			assertEquals(java.util.Arrays.asList("5", "6", "7", "8", null), values);

			// 27 to 28: a bundle keeps its row but loses its members
			List<TraitBundle> bundles = new ArrayList<>();
			// The list's add method acts as the visitor that collects each bundle.
			db.visitAllTraitBundles(bundles::add);
			assertEquals(1, bundles.size());
			assertTrue(db.getTraitsFromBundle(bundles.get(0)).isEmpty());
		} finally {
			db.shutdown();
		}

		// Opening again finds the file already at version 29, so no upgrade runs and no clear is
		// needed.
		db = database();
		try {
			assertFalse(db.initialise().isPlotVisitListClearRequired());
		} finally {
			db.shutdown();
		}
	}

	@Test
	public void versionsOutsideTheUpgradeStepsAreRecreatedOrRefused() throws Exception {
		// below 20 every table is dropped and made afresh
		makeFile(false, 15, new String[0], (cs, trialId, plotId) -> { });
		// A version 15 file is rebuilt instead of upgraded, so the plot visit list must also be
		// cleared here.
		KDSmartDatabase db = database();
		try {
			assertTrue(db.initialise().isPlotVisitListClearRequired());
			// The trial that makeFile stored is gone after the tables are rebuilt.
			assertTrue(db.getTrials().isEmpty());
			assertEquals(29, userVersion());
		} finally {
			db.shutdown();
		}

		// a later version than this code knows is refused and left as it is
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbFile().getPath());
				Statement st = c.createStatement()) {
			// Marks the rebuilt file with a version above 29.
			st.execute("PRAGMA user_version = 30");
		}
		db = database();
		try {
			// initialise must throw DatabaseConstructionException; fail runs only if it returns
			// normally.
			db.initialise();
			fail("version 30 opened");
		} catch (DatabaseConstructionException expected) {
		} finally {
			// shutdown still runs after the failed initialise.
			db.shutdown();
		}
		// A refused file keeps its version, so nothing was written to it.
		assertEquals(30, userVersion());
	}
}
