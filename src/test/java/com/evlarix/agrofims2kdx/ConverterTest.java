/*
 * Runs the converter end to end. Tests build workbooks with AgroBook, run Agro2KdxMain in a child
 * JVM on the test class path, and read the produced .kdx files back with WorkPackageReader to
 * check the trial, traits, plots, attributes and samples. run stores the exit code, stdout and
 * stderr in fields that the assertions after each call read, so a later run overwrites them. One
 * test instead calls AgroWorkbookReader in-process to inspect its error and warning lists. Others
 * cover the -help, -version, -typemap and -headingmap options.
 */
package com.evlarix.agrofims2kdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlarix.agrofims2kdx.a2k.AgroWorkbookReader;
import com.evlarix.agrofims2kdx.scale.ScaleToValidation;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.kdxs.WorkPackage;
import com.evlarix.kdsmart.kdxs.WorkPackageReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The converter's command line, run as the program runs it: Agro2KdxMain in a child JVM.
 */
public class ConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int exit;
	private String out;
	private String err;

	private void run(Object... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(new File(System.getProperty("java.home"), "bin"), "java").getPath(),
				"-cp", System.getProperty("java.class.path"), Agro2KdxMain.class.getName()));
		// Each argument is turned into a string with toString, so a File argument is passed as its
		// path.
		Arrays.stream(args).forEach(a -> cmd.add(a.toString()));
		File stdout = tmp.newFile();
		File stderr = tmp.newFile();
		Process p = new ProcessBuilder(cmd).redirectOutput(stdout).redirectError(stderr).start();
		// Fails the test instead of hanging when the child has not ended within 120 seconds;
		// exitValue is called only once the process has ended.
		assertTrue("timed out", p.waitFor(120, TimeUnit.SECONDS));
		exit = p.exitValue();
		out = new String(Files.readAllBytes(stdout.toPath()), StandardCharsets.UTF_8);
		err = new String(Files.readAllBytes(stderr.toPath()), StandardCharsets.UTF_8);
	}

	private static WorkPackage read(File kdx) throws Exception {
		WorkPackage wp = new WorkPackageReader().read(kdx);
		// Closes the zip file that the reader keeps open, so no file handle stays open once the
		// package has been read.
		wp.zipFile.close();
		return wp;
	}

	private static <T> List<String> list(List<T> items, Function<T,String> f) {
		return items.stream().map(f).collect(Collectors.toList());
	}

	@Test
	public void convertsWorkbookToKdx() throws Exception {
		File book = AgroBook.write(tmp.newFile("book.xlsx"));
		File outdir = tmp.newFolder("out");
		run("-nogui", "-outdir", outdir, book);
		// stderr serves as the failure message, so a failed conversion shows what the converter
		// reported.
		assertEquals(err, 0, exit);
		// Output files are named after the trial name from the Metadata sheet; the weather package
		// adds "-Weather".
		File kdx = new File(outdir, AgroBook.TRIAL_NAME + ".kdx");
		File weatherKdx = new File(outdir, AgroBook.TRIAL_NAME + "-Weather.kdx");
		assertTrue(out, out.startsWith("Output written to " + kdx.getPath()));
		assertTrue(out, out.contains(weatherKdx.getPath()));
		// The unused trait is only a warning
		assertTrue(err, err.contains("Trait 'Rainfall' not used in any Fieldbook"));

		WorkPackage wp = read(kdx);
		assertEquals(AgroBook.TRIAL_NAME, wp.trialInfo.trial.getTrialName());
		assertEquals("Variety trial", wp.trialInfo.trial.getTrialType());
		assertTrue(list(wp.trialInfo.trialAttributes, ta -> ta.getTrialAttributeName() + "=" + ta.getTrialAttributeValue())
				.contains("M8: Site=Kiboko"));
		assertEquals(Arrays.asList("PlantHeight", "GrainColour", "Rainfall"), list(wp.traits, Trait::getTraitName));
		assertEquals("CHOICE(yellow|white|purple)", wp.traits.get(1).getTraitValRule());
		// Only PlantHeight (id 1) and GrainColour (id 2) appear in Crop_Measurements, so Rainfall
		// gets no trait instance in this package.
		assertEquals(Arrays.asList("1/1", "2/1"), list(wp.traitInstances, (TraitInstance ti) -> ti.getTraitId() + "/" + ti.getInstanceNumber()));
		// Each plot is shown as user plot id:row,column, matching the PLOT, ROW and COL cells of
		// AgroBook's four data rows.
		assertEquals(Arrays.asList("1:1,1", "2:1,2", "3:2,1", "4:2,2"),
				list(wp.plots, (Plot p) -> p.getUserPlotId() + ":" + p.getPlotRow() + "," + p.getPlotColumn()));
		assertEquals(Arrays.asList("H614", "DH04", "H614", "DH04"), list(wp.plotAttributeValues, pav -> pav.getAttributeValue()));
		Function<SampleImpl,String> sample = s -> s.getPlotId() + "/" + s.getTraitId() + "=" + s.getTraitValue();
		// Samples are keyed as plot/trait id. The number cell 171 comes out as "171", not "171.0".
		assertEquals(Arrays.asList("1/1=182.5", "1/2=white", "2/1=171", "2/2=yellow", "3/1=190.5", "3/2=white",
				"4/1=168", "4/2=purple"), list(wp.samples, sample));

		wp = read(weatherKdx);
		assertEquals(AgroBook.TRIAL_NAME + "-Weather", wp.trialInfo.trial.getTrialName());
		assertEquals(Arrays.asList("Rainfall"), list(wp.traits, Trait::getTraitName));
		assertEquals(3, wp.plots.size());
		// Each weather row becomes its own plot (1 to 3), and Rainfall keeps trait id 3 from the
		// Trait List.
		assertEquals(Arrays.asList("1/3=12.5", "2/3=0", "3/3=31"), list(wp.samples, sample));
	}

	@Test
	public void workbookErrorsStopTheConversion() throws Exception {
		File outdir = tmp.newFolder("out");
		// Leaving out the Trait List sheet makes the run exit with 1.
		run("-nogui", "-outdir", outdir, AgroBook.write(tmp.newFile("book.xlsx"), "Trait List"));
		assertEquals(1, exit);
		assertTrue(err, err.contains("Missing worksheet: 'Trait List'"));

		// The .xls name selects the old workbook format. BAD_VALUES puts the bad cells in plot 2,
		// which is Row#3 when the heading counts as row 1.
		run("-nogui", "-outdir", outdir, AgroBook.write(tmp.newFile("bad.xls"), AgroBook.BAD_VALUES));
		assertEquals(1, exit);
		assertTrue(err, err.contains("[Crop_Measurements].Row#3 : invalid value for Trait PlantHeight"));
		assertTrue(err, err.contains("[Crop_Measurements].Row#3 : invalid value for Trait GrainColour"));
		assertTrue(err, err.contains("Duplicate PLOT: 3"));
		assertFalse(out, out.contains("Output written"));
		// Neither failing run may leave any file in the output directory.
		assertEquals(0, outdir.list().length);
	}

	@Test
	public void readerReportsUnknownHeadings() throws Exception {
		Workbook wb = AgroBook.create(false);
		// Adds a third Tags heading, 'Colour', which the default mapping does not know, so the
		// reader gives a warning.
		wb.getSheet("Tags").getRow(0).createCell(2).setCellValue("Colour");
		// A second fieldbook: headings that are not plot attributes of the first one may be
		// misspelt traits
		Sheet harvest = wb.createSheet("Harvest");
		AgroBook.row(harvest, "PLOT", "ROW", "COL", "Plant_Height", "Variety");
		for (int plot = 1; plot <= 4; ++plot) {
			// Lays the four plots out on a two by two grid. Row is 1 + (plot - 1) / 2 and column
			// is 2 - plot % 2, so plot 1 sits at 1,1, plot 2 at 1,2, plot 3 at 2,1 and plot 4 at
			// 2,2.
			AgroBook.row(harvest, plot, 1 + (plot - 1) / 2, 2 - plot % 2, 180, plot % 2 == 1 ? "H614" : "DH04");
		}
		File book = AgroBook.save(wb, tmp.newFile("book.xlsx"));

		SheetNameMapping sheetMapping = SheetNameMapping.getDefaultMapping();
		AgroWorkbookReader reader = AgroWorkbookReader.createfromFile(book, new ScaleToValidation(), sheetMapping, null);
		WorkbookLoadResult wlr = reader.readWorkbook(book.getName(), "PID:", sheetMapping,
				HeadingMapping.getDefaultMapping(), true).first;
		// D2 is the Plant_Height heading cell. Because of this error the result carries no
		// fieldbook package, as the null check below shows.
		assertEquals(Arrays.asList("[Harvest].D2 : Unable to find Trait 'Plant_Height' .. did you mean Trait 'PlantHeight' ?"),
				wlr.errors);
		assertTrue(wlr.warnings.toString(), wlr.warnings.contains("[Tags].C1 : Ignored heading 'Colour'"));
		assertNull(wlr.fieldBookWorkPackage);

		// A trait level other than Plot or SubPlot
		wb = AgroBook.create(false);
		// Appends a fifth Trait List row whose level is 'Leaf'. The error calls it Row#5 because
		// the heading counts as row 1.
		AgroBook.row(wb.getSheet("Trait List"), "Maize", "Grain", "Quality", "Kernels", "Kernels", "", "", 104, "",
				"Leaf", 1, 1, "", "0 <= x <= 900");
		book = AgroBook.save(wb, tmp.newFile("level.xlsx"));
		reader = AgroWorkbookReader.createfromFile(book, new ScaleToValidation(), sheetMapping, null);
		wlr = reader.readWorkbook(book.getName(), "PID:", sheetMapping, HeadingMapping.getDefaultMapping(), true).first;
		assertEquals(Arrays.asList("[Trait List].Row#5 : Invalid 'TraitLevel' = 'Leaf'\n\tValid options are: 'Plot' or 'SubPlot'"),
				wlr.errors);
	}

	@Test
	public void commandLineOptions() throws Exception {
		run("-help");
		assertEquals(0, exit);
		// -help prints the default sheet and heading mappings in their file formats.
		assertTrue(out, out.contains("CROP_MEASUREMENTS:Crop_Measurements-"));
		assertTrue(out, out.contains("TRIAL_NAME:Experiment ID"));

		run("-version");
		assertEquals(0, exit);
		assertTrue(out, out.startsWith("agrofims2kdx version "));

		run("-nogui", "-bogus", "book.xlsx");
		assertEquals(1, exit);
		// With an unknown option the run exits with 1, and stderr starts with the option's name.
		assertTrue(err, err.startsWith("?Invalid option: -bogus"));
	}

	@Test
	public void mappingFilesChangeTheConversion() throws Exception {
		File outdir = tmp.newFolder("out");
		// -typemap: the weather sheet is called "Climate"
		Workbook wb = AgroBook.create(false);
		// Once the Weather sheet is renamed, only the typemap's WEATHER entry lets the converter
		// find it.
		wb.setSheetName(wb.getSheetIndex("Weather"), "Climate");
		File book = AgroBook.save(wb, tmp.newFile("book.xlsx"));
		File typemap = tmp.newFile("typemap.txt");
		Files.write(typemap.toPath(), Arrays.asList("METADATA:Metadata", "TRAITS_LIST:Trait List",
				"CROP_MEASUREMENTS:Crop_Measurements", "WEATHER:Climate"));
		run("-nogui", "-outdir", outdir, "-typemap", typemap, book);
		assertEquals(err, 0, exit);
		// The weather package is named after the mapped sheet, so the file ends in -Climate.kdx.
		assertTrue(new File(outdir, AgroBook.TRIAL_NAME + "-Climate.kdx").exists());

		// -headingmap: the trial is named by the parameter the file gives
		File headingmap = tmp.newFile("headingmap.txt");
		// Starts from the full default mapping text, so every required entry stays present and
		// only the trial name heading changes.
		Files.write(headingmap.toPath(), HeadingMappingTest.defaultMappingText()
				.replace("TRIAL_NAME:Experiment ID", "TRIAL_NAME:Site").getBytes(StandardCharsets.UTF_8));
		run("-nogui", "-outdir", outdir, "-headingmap", headingmap, AgroBook.write(tmp.newFile("book2.xlsx")));
		assertEquals(err, 0, exit);
		// With TRIAL_NAME mapped to Site, the trial and its file are named after the Site value
		// Kiboko.
		assertTrue(new File(outdir, "Kiboko.kdx").exists());
	}
}
