/*
 * Tests exportTrialDetails on a trial imported from a .kdx made by
 * WorkPackageImporterTest.convertWorkbook, after adding a specimen trait with two scored specimens
 * on plot 1. The .kdx is converted once per class, while each test reads it again, imports it into
 * a new database and shuts that database down afterwards. export writes the trial to a new folder
 * and returns the main output file. The CSV test checks the plot file and its specimens file, and
 * the KDXPLORE test reads the output back and imports it into a second database to compare the
 * samples.
 */
package com.evlarix.kdsmart.db.util;

import static org.junit.Assert.assertEquals;

import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.SqliteKDSmartDatabase;
import com.evlarix.kdsmart.db.TrialExportParams;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.kdxs.WorkPackage;
import com.evlarix.kdsmart.kdxs.WorkPackageImporterTest;
import com.evlarix.kdsmart.kdxs.WorkPackageReader;
import com.evlarix.kdsmart.util.ImportExportOption;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import au.com.bytecode.opencsv.CSVReader;

/**
 * Exports a trial imported from the converter's .kdx (with two specimens of a specimen trait
 * added on plot 1) with exportTrialDetails.
 */
public class TrialDetailsExportTest {

	/**
	 * A class-level folder keeps the converted .kdx for all tests, while tmp is renewed for each
	 * test.
	 */
	@ClassRule
	public static final TemporaryFolder CLASS_TMP = new TemporaryFolder();

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once in convert and then only read.
	 */
	private static File kdx;

	private SqliteKDSmartDatabase db;
	private Trial trial;

	@BeforeClass
	public static void convert() throws Exception {
		kdx = WorkPackageImporterTest.convertWorkbook(CLASS_TMP.newFolder());
	}

	@Before
	public void importTrial() throws Exception {
		// Reading the .kdx again gives each test its own WorkPackage, so the rows added below do
		// not build up across tests.
		WorkPackage wp = new WorkPackageReader().read(kdx);
		Trait ear = new Trait();
		// The trait is added with id 9 and one instance, numbered 1, so that the samples below can
		// refer to it.
		ear.setTraitId(9);
		ear.setTraitName("EarLength");
		ear.setTraitDataType(TraitDataType.DECIMAL);
		ear.setTraitValRule("0 <= x <= 50");
		ear.setTraitLevel(TraitLevel.SPECIMEN);
		wp.traits.add(ear);
		TraitInstance ti = new TraitInstance();
		ti.setTraitId(9);
		ti.setInstanceNumber(1);
		wp.traitInstances.add(ti);
		for (int n = 1; n <= 2; ++n) {
			Specimen specimen = new Specimen();
			specimen.setPlotId(1);
			specimen.setSpecimenNumber(n);
			wp.specimens.add(specimen);
			SampleImpl sample = new SampleImpl();
			sample.setPlotId(1);
			sample.setSpecimenNumber(n);
			sample.setTraitId(9);
			sample.setTraitInstanceNumber(1);
			// 10 + n gives the values "11" and "12" for specimens 1 and 2.
			sample.setTraitValue(String.valueOf(10 + n));
			sample.setMeasureDateTime(new Date());
			wp.samples.add(sample);
		}
		db = WorkPackageImporterTest.newDatabase(tmp.newFolder());
		WorkPackageImporterTest.importer(db).importWorkPackage(wp);
		// An empty error list means the whole package was imported.
		assertEquals(Collections.emptyList(), wp.errors);
		trial = wp.databaseTrial;
	}

	@After
	public void closeDatabase() {
		db.shutdown();
	}

	/**
	 * Exports the KDSmart sample group to files in a new folder; out.first is the file name inside
	 * that folder.
	 */
	private File export(ImportExportOption exportFor) throws IOException {
		TrialExportParams params = new TrialExportParams();
		params.trial = trial;
		params.destinationFolder = tmp.newFolder();
		params.exportFor = exportFor;
		Pair<String, Long> out = db.exportTrialDetails(db.getDatabaseVersion(), SampleGroupChoice.KDSMART_SAMPLE_GROUP,
				params, ExportOutputHelper.FOR_FILES, null);
		// The returned count must be 10, the same as the number of samples the .kdx read-back
		// finds.
		assertEquals(Long.valueOf(10), out.second);
		return new File(params.destinationFolder, out.first);
	}

	private static List<String[]> read(File csv) throws IOException {
		try (CSVReader reader = new CSVReader(new FileReader(csv))) {
			return reader.readAll();
		}
	}

	@Test
	public void plotAndSpecimenCsvFilesHoldTheScores() throws Exception {
		File plotsCsv = export(ImportExportOption.CSV);

		List<String[]> plots = read(plotsCsv);
		// One heading row plus the trial's four plots.
		assertEquals(5, plots.size());
		assertEquals(Arrays.asList("TrialName", "PlantingDate", "PlotId", "PlotColumn", "PlotRow", "PlotType", "Barcode",
				"Tags", "Variety", "PlantHeight", "Date:PlantHeight", "GrainColour", "Date:GrainColour"),
				Arrays.asList(plots.get(0)));
		// Row 2 is the second plot; positions 1 to 4 hold its planting date, id, column and row.
		assertEquals(Arrays.asList("2020-03-15", "2", "2", "1"), Arrays.asList(plots.get(2)).subList(1, 5));
		assertEquals(Arrays.asList("DH04", "171"), Arrays.asList(plots.get(2)).subList(8, 10));
		// Position 11 is the GrainColour column.
		assertEquals("yellow", plots.get(2)[11]);

		// The specimens file sits next to the plot file, with "-specimens" added before ".csv".
		File specimensCsv = new File(plotsCsv.getPath().replace(".csv", "-specimens.csv"));
		List<String[]> specimens = read(specimensCsv);
		assertEquals(Arrays.asList("PlotId", "PlotColumn", "PlotRow", "PlotType", "Variety",
				"Specimen#1", "Barcode#1", "Tags#1", "EarLength#1", "Date:EarLength#1",
				"Specimen#2", "Barcode#2", "Tags#2", "EarLength#2", "Date:EarLength#2"),
				Arrays.asList(specimens.get(0)));
		// Row 1 is plot 1; positions 8 and 13 are EarLength#1 and EarLength#2.
		assertEquals("11", specimens.get(1)[8]);
		assertEquals("12", specimens.get(1)[13]);
		// The second plot has no specimen scores, so its EarLength#1 cell is empty.
		assertEquals("", specimens.get(2)[8]);
	}

	@Test
	public void kdxReadsBackAndImports() throws Exception {
		File out = export(ImportExportOption.KDXPLORE);

		WorkPackage wp = new WorkPackageReader().read(out);
		assertEquals(trial.getTrialName(), wp.trialInfo.trial.getTrialName());
		// Four plots, two specimens and ten samples, the same numbers the CSV test sees.
		assertEquals(4, wp.plots.size());
		assertEquals(2, wp.specimens.size());
		assertEquals(10, wp.samples.size());

		// A second, separate database receives the exported file, so the comparison covers both
		// the export and the import.
		SqliteKDSmartDatabase db2 = WorkPackageImporterTest.newDatabase(tmp.newFolder());
		try {
			WorkPackage imported = WorkPackageImporterTest.importer(db2).importFile(out);
			assertEquals(Collections.emptyList(), imported.errors);
			Map<String, String> samples = WorkPackageImporterTest.samples(db2, imported.databaseTrial);
			// The whole sample map of the re-imported trial must equal the map of the trial it was
			// exported from.
			assertEquals(WorkPackageImporterTest.samples(db, trial), samples);
			// Sample keys take the form plot/trait#instance; the value here is the second added
			// specimen's score.
			assertEquals("12", samples.get("1/EarLength#2"));
		}
		finally {
			db2.shutdown();
		}
	}
}
