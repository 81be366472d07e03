/*
 * Tests KdsmartWorkPackageImporter and WorkPackageImporter against a .kdx that the AgroBook
 * workbook converter writes once per class. Each test gets an empty SQLite database. The samples
 * and plotList helpers flatten what was stored into sorted maps and lists, so a whole result
 * compares in one assertion. The cases cover a full import and its repeat, packages with only
 * traits or only tags, refused versions and truncated zips, matching existing traits by name, and
 * merging new plots into an existing trial.
 */
package com.evlarix.kdsmart.kdxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evlarix.agrofims2kdx.Agro2KdxMain;
import com.evlarix.agrofims2kdx.AgroBook;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.SqliteKDSmartDatabase;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.SampleOrder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports the .kdx that the converter writes from AgroBook's workbook, and the importer's rules.
 */
public class WorkPackageImporterTest {

	@ClassRule
	public static final TemporaryFolder CLASS_TMP = new TemporaryFolder();

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	private static File kdx;

	private SqliteKDSmartDatabase db;

	@BeforeClass
	public static void convert() throws Exception {
		// Converted once and shared by all tests, which only read it or copy from it.
		kdx = convertWorkbook(CLASS_TMP.newFolder());
	}

	@Before
	public void openDatabase() throws IOException {
		db = newDatabase(tmp.newFolder());
	}

	@After
	public void closeDatabase() {
		db.shutdown();
	}

	/**
	 * Runs the converter (its command line, in a child JVM) on AgroBook's workbook.
	 * @return the field book .kdx it wrote into dir
	 */
	public static File convertWorkbook(File dir) throws Exception {
		File book = AgroBook.write(new File(dir, "book.xlsx"));
		// Runs the converter's main class with the current JVM's java binary and class path, as
		// its command line does with -nogui and -outdir.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Agro2KdxMain.class.getName(),
				"-nogui", "-outdir", dir.getPath(), book.getPath()).redirectErrorStream(true).start();
		// stderr is merged into stdout and read to the end before waitFor, so the child never
		// blocks on a full pipe. The output becomes the failure message if the exit code is not
		// zero.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		// The converter's output is found under AgroBook.TRIAL_NAME plus ".kdx" in the same
		// folder.
		return new File(dir, AgroBook.TRIAL_NAME + ".kdx");
	}

	public static SqliteKDSmartDatabase newDatabase(File dir) throws IOException {
		SqliteKDSmartDatabase result = new SqliteKDSmartDatabase("test", new File(dir, "kdsmart.db"), new File(dir, "media"));
		// Called before returning so callers get a database that is ready to use.
		result.initialise();
		return result;
	}

	public static KdsmartWorkPackageImporter importer(KDSmartDatabase db) {
		// The helper's println and printError are overridden to print nothing, so imports run
		// silently.
		return new KdsmartWorkPackageImporter(db, new KdsmartWorkPackageImportHelper(db) {
			@Override
			public void println(Object msg) {
			}

			@Override
			public void printError(Object msg) {
			}
		});
	}

	/**
	 * @return "userPlotId/traitName" (with "#specimenNumber" for a specimen) to the trait value
	 */
	public static Map<String, String> samples(KDSmartDatabase db, Trial trial) throws IOException {
		Map<Integer, Plot> plots = plots(db, trial);
		Map<Integer, Trait> traits = db.getTraitMap();
		Map<String, String> result = new TreeMap<>();
		db.visitSamplesForTrial(SampleGroupChoice.ANY_SAMPLE_GROUP, trial.getTrialId(), SampleOrder.ALL_UNORDERED,
				new TrialItemVisitor<Sample>() {
					@Override
					public void setExpectedItemCount(int n) {
					}

					@Override
					public boolean consumeItem(Sample s) {
						// The key joins the plot's user id and the trait name, adding "#n" only
						// for specimen numbers above 0; for example, PlantHeight on user plot 1
						// gives "1/PlantHeight". A later sample with the same key overwrites an
						// earlier one.
						String key = plots.get(s.getPlotId()).getUserPlotId() + "/" + traits.get(s.getTraitId()).getTraitName()
								+ (s.getSpecimenNumber() > 0 ? "#" + s.getSpecimenNumber() : "");
						result.put(key, s.getTraitValue());
						// Returning true continues the visit over every sample.
						return true;
					}
				});
		return result;
	}

	/** The trial's plots by plot id, with their attribute values. */
	private static Map<Integer, Plot> plots(KDSmartDatabase db, Trial trial) {
		// A TreeMap keyed by plot id, so plotList lists plots in plot id order.
		Map<Integer, Plot> result = new TreeMap<>();
		db.visitPlotsForTrial(trial.getTrialId(), SampleGroupChoice.ANY_SAMPLE_GROUP,
				KDSmartDatabase.WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES, new TrialItemVisitor<Plot>() {
					@Override
					public void setExpectedItemCount(int n) {
					}

					@Override
					public boolean consumeItem(Plot plot) {
						result.put(plot.getPlotId(), plot);
						return true;
					}
				});
		return result;
	}

	private static List<String> names(List<Trait> traits) {
		List<String> result = new ArrayList<>();
		for (Trait t : traits) {
			result.add(t.getTraitName());
		}
		// Sorted so comparisons do not depend on database order. The sort is case-sensitive, so
		// "Rainfall" sorts before "plantheight".
		Collections.sort(result);
		return result;
	}

	private static Trait trait(KDSmartDatabase db, String name) throws IOException {
		// An exact, case-sensitive match on the name, or null when no trait has it.
		for (Trait t : db.getTraits()) {
			if (t.getTraitName().equals(name)) {
				return t;
			}
		}
		return null;
	}

	private static Trait trait(String name, TraitDataType type, String rule) {
		// An unsaved Trait with only a name, data type and validation rule, for addMultipleTraits.
		Trait t = new Trait();
		t.setTraitName(name);
		t.setTraitDataType(type);
		t.setTraitValRule(rule);
		return t;
	}

	@Test
	public void converterKdxImportsIntoNewDatabaseOnce() throws Exception {
		WorkPackage wp = importer(db).importFile(kdx);
		assertEquals(Collections.emptyList(), wp.errors);

		Trial trial = db.findTrialByName(AgroBook.TRIAL_NAME);
		assertEquals("Variety trial", trial.getTrialType());
		TrialInfo info = db.getTrialInfo(trial.getTrialId());
		assertEquals("Variety", info.plotAttributes.get(0).getPlotAttributeName());
		assertEquals("Kiboko", info.trialAttributes.get(1).getTrialAttributeValue());

		assertEquals(Arrays.asList("GrainColour", "PlantHeight", "Rainfall"), names(db.getTraits()));
		assertEquals("0.0 <= x <= 400.0", trait(db, "PlantHeight").getTraitValRule());
		// The database holds three traits, but only two are attached to this trial.
		assertEquals(2, db.getTraitInstances(trial.getTrialId(), KDSmartDatabase.WithTraitOption.ALL_WITH_TRAITS).size());

		assertEquals(Arrays.asList("1@1,1=H614", "2@2,1=DH04", "3@1,2=H614", "4@2,2=DH04"), plotList(trial));

		Map<String, String> samples = samples(db, trial);
		assertEquals(8, samples.size());
		assertEquals("182.5", samples.get("1/PlantHeight"));
		assertEquals("yellow", samples.get("2/GrainColour"));
		assertEquals("168", samples.get("4/PlantHeight"));

		List<String> tags = new ArrayList<>();
		for (Tag tag : db.getAllTags()) {
			tags.add(tag.getLabel() + ":" + tag.getDescription());
		}
		assertEquals(Arrays.asList("LODGED:Plants lodged", "DRY:Drought stress"), tags);

		// A second import of the same file is refused by trial name, leaving one trial.
		try {
			importer(db).importFile(kdx);
			fail("imported twice");
		}
		catch (PackageImportException e) {
			assertEquals("Trial already exists: " + AgroBook.TRIAL_NAME, e.getMessage());
		}
		assertEquals(1, db.getTrialIds().length);
	}

	@Test
	public void traitsOnlyPackageImportsItsTraits() throws Exception {
		WorkPackage wp = new WorkPackage();
		// Only the traits of the read package are kept, so no trial, plots or tags come with them.
		wp.traits = new WorkPackageReader().read(kdx).traits;
		importer(db).importWorkPackage(wp);

		assertEquals(Arrays.asList("GrainColour", "PlantHeight", "Rainfall"), names(db.getTraits()));
		assertEquals("CHOICE(yellow|white|purple)", trait(db, "GrainColour").getTraitValRule());
		assertEquals(0, db.getTrialIds().length);
	}

	@Test
	public void tagsOnlyPackageImportsItsTags() throws Exception {
		WorkPackage wp = new WorkPackage();
		wp.tags = new WorkPackageReader().read(kdx).tags;
		importer(db).importWorkPackage(wp);

		assertEquals(2, db.getAllTags().size());
		assertEquals("DRY", db.getAllTags().get(1).getLabel());
		assertEquals(0, db.getTraits().size());
	}

	@Test
	public void unsupportedVersionAndBrokenZipAreRefused() throws Exception {
		File v30 = tmp.newFile("v30.kdx");
		// Copies every entry with its content, renaming any path that holds "databaseVersion/29"
		// to version 30.
		try (ZipFile in = new ZipFile(kdx); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(v30))) {
			for (ZipEntry e : Collections.list(in.entries())) {
				out.putNextEntry(new ZipEntry(e.getName().replace("databaseVersion/29", "databaseVersion/30")));
				in.getInputStream(e).transferTo(out);
			}
		}
		try {
			importer(db).importFile(v30);
			fail("version 30 imported");
		}
		catch (PackageImportException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Unsupported database version: 30"));
		}

		File broken = tmp.newFile("broken.kdx");
		byte[] bytes = Files.readAllBytes(kdx.toPath());
		// Keeping the first half of the bytes gives a zip that fails to read, and the ZipException
		// surfaces as the cause.
		Files.write(broken.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
		try {
			importer(db).importFile(broken);
			fail("broken zip imported");
		}
		catch (PackageImportException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ZipException);
		}
		// Neither refused file leaves a trial behind.
		assertEquals(0, db.getTrialIds().length);
	}

	@Test
	public void existingTraitsAreMatchedByNameAndMustBeCompatible() throws Exception {
		// a narrower rule under another case is the same trait and takes the package's rule
		db.addMultipleTraits(Arrays.asList(trait("plantheight", TraitDataType.DECIMAL, "0 <= x <= 300"),
				trait("Rainfall", TraitDataType.TEXT, "")));
		WorkPackage wp = importer(db).importFile(kdx);
		assertEquals(Collections.emptyList(), wp.errors);
		// The database's name and data type stay, while the rule becomes the package's "0.0 <= x
		// <= 400.0".
		assertEquals(Arrays.asList("GrainColour", "Rainfall", "plantheight"), names(db.getTraits()));
		assertEquals("0.0 <= x <= 400.0", trait(db, "plantheight").getTraitValRule());
		assertEquals(TraitDataType.TEXT, trait(db, "Rainfall").getTraitDataType());
		assertEquals("182.5", samples(db, wp.databaseTrial).get("1/plantheight"));

		// a choice the package's rule lacks is a conflict: nothing is imported
		SqliteKDSmartDatabase db2 = newDatabase(tmp.newFolder());
		try {
			// The existing rule allows red, which the package's CHOICE(yellow|white|purple) lacks.
			// The error names the trait and no trial is created.
			db2.addMultipleTraits(Arrays.asList(trait("GrainColour", TraitDataType.CATEGORICAL, "CHOICE(yellow|red)")));
			importer(db2).importFile(kdx);
			fail("incompatible trait imported");
		}
		catch (PackageImportException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("GrainColour: "));
			assertEquals(0, db2.getTrialIds().length);
		}
		finally {
			// The second database is shut down even when an assertion fails.
			db2.shutdown();
		}
	}

	@Test
	public void existingTrialTakesNewPlotsWhereImportingIsAllowed() throws Exception {
		// A WorkPackageImporter subclass with the same silent helper. It overrides
		// elapsedDaysShouldBeInteger to true and isRunningOnKDSmart to false, and its
		// prepareImportHelper sets sample group id 0. Unlike the importer used elsewhere, it
		// accepts a package for a trial that already exists, as the test shows.
		WorkPackageImporter merger = new WorkPackageImporter(db, new KdsmartWorkPackageImportHelper(db) {
			@Override
			public void println(Object msg) {
			}

			@Override
			public void printError(Object msg) {
			}
		}) {
			@Override
			protected boolean elapsedDaysShouldBeInteger() {
				return true;
			}

			@Override
			protected boolean isRunningOnKDSmart() {
				return false;
			}

			@Override
			protected void prepareImportHelper(int trialId) {
				importHelper.setSampleGroupId(0);
			}
		};
		merger.importFile(kdx);

		// plots 1..4 match the trial's by id and X/Y; plot 5 is new
		WorkPackage wp = new WorkPackageReader().read(kdx);
		// Plot 5 takes plot id 50 and the free cell at column 3, row 1. The ident and x ranges are
		// widened to 5 and 3 to match.
		Plot plot5 = new Plot();
		plot5.setPlotId(50);
		plot5.setUserPlotId(5);
		plot5.setPlotColumn(3);
		plot5.setPlotRow(1);
		wp.plots.add(plot5);
		wp.trialInfo.trial.getPlotIdentSummary().plotIdentRange.add(5);
		wp.trialInfo.trial.getPlotIdentSummary().xColumnRange.add(3);
		// Only the first sample is kept, moved to plot 50 with a new value and the current time,
		// so plot 5 gets one PlantHeight value of 200.
		SampleImpl sample = wp.samples.get(0);
		sample.setPlotId(50);
		sample.setTraitValue("200");
		sample.setMeasureDateTime(new Date());
		wp.samples = new ArrayList<>(Arrays.asList(sample));
		merger.importWorkPackage(wp);
		assertEquals(Collections.emptyList(), wp.errors);

		Trial trial = db.findTrialByName(AgroBook.TRIAL_NAME);
		List<String> plots = Arrays.asList("1@1,1=H614", "2@2,1=DH04", "3@1,2=H614", "4@2,2=DH04", "5@3,1");
		assertEquals(plots, plotList(trial));
		assertEquals(5, trial.getPlotIdentSummary().plotIdentRange.getMaximum());
		assertEquals("200", samples(db, trial).get("5/PlantHeight"));

		// another value for an attribute a plot has is an error, and nothing is saved
		WorkPackage conflict = new WorkPackageReader().read(kdx);
		// The conflict is recorded in errors rather than thrown, and databaseTrial stays null.
		conflict.plotAttributeValues.get(0).setAttributeValue("XYZ");
		merger.importWorkPackage(conflict);
		assertTrue(conflict.errors.toString(), conflict.errors.get(0).startsWith("Diff PlotAttributeValue for Plot["));
		assertNull(conflict.databaseTrial);
		assertEquals(plots, plotList(trial));
	}

	/** "userPlotId@x,y=value of the first plot attribute" for each plot of the trial */
	private List<String> plotList(Trial trial) {
		List<String> result = new ArrayList<>();
		for (Plot p : plots(db, trial).values()) {
			// Only the first attribute value is shown, and a plot without attributes gets no "="
			// part, as in "5@3,1".
			String pav = p.plotAttributeValues.isEmpty() ? "" : "=" + p.plotAttributeValues.get(0).getAttributeValue();
			result.add(p.getUserPlotId() + "@" + p.getPlotColumn() + "," + p.getPlotRow() + pav);
		}
		return result;
	}
}
