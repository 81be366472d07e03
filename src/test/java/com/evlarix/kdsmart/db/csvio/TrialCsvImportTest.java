/*
 * Each test gets a new database in a temporary folder (`@Before` opens it, `@After` shuts it
 * down), writes CSV lines to a temporary file, and imports them. The resulting trial is then read
 * back through `collectPlotsFor` and turned into one text line per plot, so whole tables can be
 * compared at once. A failed import gives a left `ImportError`. The failing cases check its
 * message and that no trial, and no trait from the CSV, was stored.
 */
package com.evlarix.kdsmart.db.csvio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evlarix.kdsmart.KDSmartApplication;
import com.evlarix.kdsmart.db.ImportTrialResult;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.KDSmartDatabase.WithPlotAttributesOption;
import com.evlarix.kdsmart.db.KDSmartDatabase.WithTraitOption;
import com.evlarix.kdsmart.db.PlotsAndTraitInstances;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.SqliteKDSmartDatabase;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.HeadingChecker;
import com.evlarix.kdsmart.db.util.ProgressUpdater;
import com.evlarix.kdsmart.db.util.TrialAddon;
import com.evlarix.kdsmart.db.util.TrialImportPlotItemConsumer;
import com.evlarix.util.Either;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports trial CSVs as the library's user does: scan the headings with IMPORT_TRIAL_AND_PLOTS,
 * check them with HeadingChecker, import with importTrialOnBackGroundThread.
 */
public class TrialCsvImportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private KDSmartDatabase db;

	/**
	 * The application instance serves as the context for `PlotIdentCollector` and
	 * `HeadingChecker`.
	 */
	private final Context ctx = KDSmartApplication.getInstance();

	@Before
	public void open() throws Exception {
		// `newFile` and `newFolder` fail if the name already exists, so each test starts on a new
		// file and folder.
		db = new SqliteKDSmartDatabase("test", folder.newFile("kdsmart.db"), folder.newFolder("media"));
		db.initialise();
	}

	@After
	public void shutdown() {
		db.shutdown();
	}

	/**
	 * The lines are joined with '\n' and no final newline. The result holds the scanned headings
	 * and the first data line's values.
	 */
	private ParsedHeadingInfo<Plot> scan(String... lines) throws Exception {
		File csv = folder.newFile();
		Files.write(csv.toPath(), String.join("\n", lines).getBytes("UTF-8"));
		return CsvImportDefinition.IMPORT_TRIAL_AND_PLOTS.readUptoAndScanHeading(new FileImportDataProvider(csv));
	}

	private Either<ImportError, TrialImportPlotItemConsumer> importTrial(ParsedHeadingInfo<Plot> phi) {
		// The collector must be initialised from the scanned headings before the import uses it.
		PlotIdentCollector pic = new PlotIdentCollector(ctx);
		pic.initialiseUsing(phi);
		return db.importTrialOnBackGroundThread("T1", new Date(), SampleImpl::new, pic,
				TraitNameStyle.NO_INSTANCES, phi, () -> false, null, new TrialAddon(null));
	}

	/** Each plot as "plotId x,y attribute=value... trait=value...". */
	private List<String> describePlots(Trial trial) throws IOException {
		// Uses `ANY_SAMPLE_GROUP` and plot attributes so each plot holds its attribute values and
		// samples. The progress updater never asks to cancel and ignores progress.
		PlotsAndTraitInstances pti = db.collectPlotsFor(trial, SampleGroupChoice.ANY_SAMPLE_GROUP,
				WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES, new ProgressUpdater() {
					@Override public boolean isCancelRequested() { return false; }
					@Override public void setMax(int count) { }
					@Override public void setProgress(int count) { }
					@Override public void startProgressSection(String msg) { }
				});
		List<String> result = new ArrayList<>();
		for (Plot plot : pti.plots) {
			StringBuilder sb = new StringBuilder(plot.getUserPlotId() + " " + plot.getPlotColumn() + "," + plot.getPlotRow());
			for (PlotAttributeValue pav : plot.getPlotAttributeValues()) {
				sb.append(' ').append(pav.plotAttributeName).append('=').append(pav.getAttributeValue());
			}
			// A plot iterates over its samples, and each trait name comes from `traitMap` by trait
			// id. A sample whose cell was empty shows as "=null".
			for (Sample sample : plot) {
				sb.append(' ').append(pti.traitMap.get(sample.getTraitId()).getTraitName()).append('=').append(sample.getTraitValue());
			}
			result.add(sb.toString());
		}
		return result;
	}

	@Test
	public void importsTrialWithPlotsAttributeTraitInstancesAndSamples() throws Exception {
		ParsedHeadingInfo<Plot> phi = scan(
				"PlotId,Column,Row,Genotype,Height,Vigour",
				"1,1,1,Alpha,12.5,3",
				"2,2,1,Bravo,13,",
				"3,1,2,Charlie,,4");

		// `HeadingChecker` takes the headings grouped by their chosen `ImportAs` and the first
		// data line keyed by column index, with the other maps left empty.
		Map<ImportAs, List<ImportAsHeading>> headingsByImportAs = new HashMap<>();
		for (ImportAsHeading h : phi.getImportAsHeadings()) {
			headingsByImportAs.computeIfAbsent(h.importAsChosen, k -> new ArrayList<>()).add(h);
		}
		Map<Integer, String> firstLine = new HashMap<>();
		String[] values = phi.getFirstDataLineValues();
		for (int i = 0; i < values.length; ++i) {
			firstLine.put(i, values[i]);
		}
		HeadingChecker checker = new HeadingChecker(ctx, TraitNameStyle.NO_INSTANCES, ImportAsHeading.L1Chk::name,
				new HashMap<>(), firstLine, new HashMap<>(), headingsByImportAs);
		assertTrue(checker.getCanEnableImport(new HashMap<>()));
		// Height and Vigour become plot traits, while Genotype becomes a plot attribute rather
		// than a trait.
		assertEquals("2 Plot Traits", checker.getTraitsMessage());

		Either<ImportError, TrialImportPlotItemConsumer> either = importTrial(phi);
		// On failure, the assert message shows the `ImportError`.
		assertTrue(String.valueOf(either.isLeft() ? either.left() : ""), either.isRight());
		ImportTrialResult result = either.right().getImportTrialResult();
		assertEquals(3, result.plotCount);
		// Six samples are 3 plots times 2 traits. Empty cells still give samples, which
		// `describePlots` shows as null.
		assertEquals(6, result.plotSampleCount);
		assertEquals(0, result.specimenSampleCount);
		assertEquals(2, result.traitsAdded.size());

		List<Trial> trials = db.getTrials();
		assertEquals(1, trials.size());
		Trial trial = trials.get(0);
		assertEquals("T1", trial.getTrialName());
		assertEquals(2, db.getTraitInstances(trial.getTrialId(), WithTraitOption.ALL_WITH_TRAITS).size());
		assertEquals(Arrays.asList(
				"1 1,1 Genotype=Alpha Height=12.5 Vigour=3",
				"2 2,1 Genotype=Bravo Height=13 Vigour=null",
				"3 1,2 Genotype=Charlie Height=null Vigour=4"),
				describePlots(trial));
	}

	@Test
	public void specimensComeFromSuffixesOrEachLinesCount() throws Exception {
		// a specimen trait's suffix names the specimen of its samples
		assertTrue(importTrial(scan("PlotId,Column,Row,Kernels#1,Kernels#2", "1,1,1,10,11", "2,2,1,12,13")).isRight());
		Trial trial = db.getTrials().get(0);
		assertEquals(4, db.getSpecimenCount(trial));
		assertEquals(Arrays.asList("1 1,1 Kernels=10 Kernels=11", "2 2,1 Kernels=12 Kernels=13"), describePlots(trial));
		db.removeTrials(new int[] { trial.getTrialId() });

		String heading = "PlotId,Column,Row,SpecimenCount,Height";
		// The `SpecimenCount` column gives each plot its count: 3 for plot 1 and 1 for plot 2,
		// making 4.
		assertTrue(importTrial(scan(heading, "1,1,1,3,10", "2,2,1,1,12")).isRight());
		trial = db.getTrials().get(0);
		assertEquals(4, db.getSpecimenCount(trial));
		db.removeTrials(new int[] { trial.getTrialId() });

		Either<ImportError, TrialImportPlotItemConsumer> either = importTrial(scan(heading, "1,1,1,3,10", "2,2,1,x,12"));
		assertTrue(either.isLeft());
		assertEquals("Line#3, column 4 'SpecimenCount': Invalid integer: x", either.left().toString());
		assertEquals(Collections.emptyList(), db.getTrials());
	}

	@Test
	public void headingsAreSortedIntoTheirImportAs() throws Exception {
		// Headings are matched ignoring case and spaces ("Plot Id", "ROW"), and "x" is taken as
		// the plot column. "Tillers#2" becomes a specimen trait, and the "Date:", "Link:" and
		// "Specimen#:" headings are given `DONT_IMPORT`.
		ParsedHeadingInfo<Plot> phi = scan(
				"Plot Id,x,ROW,TrialName,Site,Genotype,Height,Tillers#2,Date:Height,Link:photo,Specimen#:Height",
				"1,1,1,T,Farm,A,5,6,2024-01-02,a.jpg,1");
		List<ImportAs> chosen = new ArrayList<>();
		for (ImportAsHeading h : phi.getImportAsHeadings()) {
			chosen.add(h.importAsChosen);
		}
		// Nothing imports this scan, so it is closed here.
		phi.close();
		assertEquals(Arrays.asList(ImportAs.PLOT_ID, ImportAs.PLOT_COLUMN, ImportAs.PLOT_ROW, ImportAs.TRIAL_NAME,
				ImportAs.TRIAL_ATTR, ImportAs.PLOT_ATTR, ImportAs.TRAIT_FOR_PLOT, ImportAs.TRAIT_FOR_SPECIMEN,
				ImportAs.DONT_IMPORT, ImportAs.DONT_IMPORT, ImportAs.DONT_IMPORT), chosen);
	}

	@Test
	public void badValueOrDuplicatePlotGivesErrorAndStoresNothing() throws Exception {
		// Vigour is saved first as a categorical trait with the choices 1, 2 and 3, so the CSV's
		// Vigour column is checked against that rule.
		Trait vigour = new Trait();
		vigour.setTraitName("Vigour");
		vigour.setTraitDataType(TraitDataType.CATEGORICAL);
		vigour.setTraitValRule("CHOICE(1|2|3)");
		db.saveTrait(vigour, false);

		String heading = "PlotId,Column,Row,Height,Vigour";
		String[][] cases = {
			{ "Line#3, column 2 'Column': Invalid Value: value='x'", "1,1,1,5,1", "2,x,1,6,1" },
			{ "Line#3: Duplicate Plot Id: '1'", "1,1,1,5,1", "1,2,1,6,1" },
			{ "Line#3: Duplicate (Plot Column (X),Plot Row (Y)): (1,1)", "1,1,1,5,1", "2,1,1,6,1" },
			{ "Line#3, column 5 'Vigour': Category Value must be one of: 1|2|3: value='7'", "1,1,1,5,1", "2,2,1,6,7" },
		};
		for (String[] c : cases) {
			Either<ImportError, TrialImportPlotItemConsumer> either = importTrial(scan(heading, c[1], c[2]));
			assertTrue(c[0], either.isLeft());
			assertTrue(either.left().toString(), either.left().toString().startsWith(c[0]));
			// After every failure no trial is stored, and only the pre-saved Vigour trait exists,
			// so Height was not added either.
			assertEquals(Collections.emptyList(), db.getTrials());
			assertEquals(1, db.getTraits().size());
		}
	}
}
