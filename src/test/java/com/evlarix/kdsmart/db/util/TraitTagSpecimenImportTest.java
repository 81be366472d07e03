/*
 * Tests the database's CSV imports for traits, tags and specimens, each run on a newly initialised
 * SQLite database that is shut down after every test. csv writes a new temporary file per call,
 * and trait finds a stored trait by exact name. Each import returns an Either: on success right()
 * holds the result, and on failure left() holds an ImportError whose text names the line and the
 * cause. The tests check both the returned counts and what was stored, and show that a failing
 * file stores none of its rows.
 */
package com.evlarix.kdsmart.db.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evlarix.kdsmart.KDSmartApplication;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.SqliteKDSmartDatabase;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.util.Either;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The traits, tags and specimens CSV imports of the database.
 */
public class TraitTagSpecimenImportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private KDSmartDatabase db;

	/**
	 * Context passed to every import call.
	 */
	private final Context ctx = KDSmartApplication.getInstance();

	@Before
	public void open() throws Exception {
		// Every test opens its own database file, so counts such as getTraits().size() start from
		// zero.
		db = new SqliteKDSmartDatabase("test", folder.newFile("kdsmart.db"), folder.newFolder("media"));
		db.initialise();
	}

	@After
	public void shutdown() {
		db.shutdown();
	}

	/**
	 * Lines are joined with "\n" and no newline is added at the end; the text is written as UTF-8.
	 */
	private File csv(String... lines) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), String.join("\n", lines).getBytes("UTF-8"));
		return file;
	}

	/**
	 * Linear search by exact name; returns null when no trait has that name.
	 */
	private Trait trait(String name) throws IOException {
		for (Trait t : db.getTraits()) {
			if (name.equals(t.getTraitName())) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void traitsCsvAddsNewTraitsAndUpdatesChangedOnes() throws Exception {
		// Calling right() assumes the import succeeded; the final argument is passed as null.
		TraitImportTransactions tt = db.importTraitsFile(ctx, csv(
				"TraitName,DataType,Level,Unit,Validation,Description",
				"Height,DECIMAL,PLOT,cm,0 <= x <= 300,Plant height",
				"Vigour,,P,,CHOICE(1|2|3),Vigour score"), null).right();
		// The first row has an explicit data type; Vigour has no data type, and its CHOICE rule
		// leads to CATEGORICAL.
		assertEquals(2, tt.traitsToBeAdded.size());
		assertEquals(TraitDataType.CATEGORICAL, trait("Vigour").getTraitDataType());

		// The headings differ from the first file: "Name" is used instead of "TraitName", and
		// there is no DataType or Validation column.
		tt = db.importTraitsFile(ctx, csv(
				"Name,Unit,Description",
				"Height,mm,Plant height",
				"Vigour,,Vigour score",
				"Colour,,Leaf colour"), null).right();
		// Only Colour is new; Height's unit changes, so it is updated; Vigour is unchanged, so it
		// appears in neither set.
		assertEquals(1, tt.traitsToBeAdded.size());
		assertEquals(1, tt.traitsToBeUpdated.size());
		assertEquals(3, db.getTraits().size());
		Trait height = trait("Height");
		assertEquals("mm", height.getTraitUnit());
		// A column missing from the file leaves the stored value alone, so Height keeps its
		// validation rule.
		assertEquals("0 <= x <= 300", height.getTraitValRule());
		// A new trait with no data type and no rule becomes TEXT.
		assertEquals(TraitDataType.TEXT, trait("Colour").getTraitDataType());
	}

	@Test
	public void tagsCsvAddsTags() throws Exception {
		// The result is the number of tags added.
		assertEquals(Integer.valueOf(2), db.importTagsFile(ctx, csv(
				"Label,Description",
				"Lodging,Plants have fallen",
				"Pests,Insect damage"), null).right());
		List<String> tags = new ArrayList<>();
		for (Tag tag : db.getAllTags()) {
			tags.add(tag.getLabel() + ": " + tag.getDescription());
		}
		// Sorted so the check does not depend on the order getAllTags returns.
		Collections.sort(tags);
		assertEquals(Arrays.asList("Lodging: Plants have fallen", "Pests: Insect damage"), tags);
	}

	@Test
	public void specimensCsvAddsSpecimensToTheTrialsPlots() throws Exception {
		// Two plots in row 1, at columns 1 and 2, which are what the specimens file's X and Y
		// values match.
		Trial trial = new Trial();
		trial.setTrialName("T1");
		db.saveTrial(trial);
		for (int x = 1; x <= 2; ++x) {
			Plot plot = new Plot();
			plot.setTrialId(trial.getTrialId());
			plot.setUserPlotId(x);
			plot.setPlotColumn(x);
			plot.setPlotRow(1);
			db.savePlot(plot, true);
		}

		// X and Y pick the plot by column and row; two rows for 1,1 become specimens 1 and 2, and
		// the row for 2,1 becomes specimen 1, so three specimens are added.
		assertEquals(Integer.valueOf(3), db.importSpecimensFile(ctx, csv(
				"X,Y,Note",
				"1,1,first",
				"1,1,second",
				"2,1,"), trial, null).right());
		List<String> specimens = new ArrayList<>();
		db.visitSpecimensForTrial(trial.getTrialId(), s -> specimens.add(
				s.getPlotColumn() + "," + s.getPlotRow() + "#" + s.getSpecimenNumber() + " " + s.getNote()));
		Collections.sort(specimens);
		assertEquals(Arrays.asList("1,1#1 first", "1,1#2 second", "2,1#1 null"), specimens);

		ImportError error = db.importSpecimensFile(ctx, csv("X,Y", "5,5"), trial, null).left();
		assertEquals("Line#2: No Plots at 5,5 for Trial 'T1'", error.toString());
	}

	@Test
	public void missingHeadingOrBadValueGivesErrorAndStoresNothing() throws Exception {
		// Each case holds the expected start of the error text, followed by the file's lines.
		String[][] traitCases = {
			{ "Line#1: Missing required heading: Trait Name", "Unit,Description", "cm,Height" },
			{ "Line#1: Duplicate headings: ", "Name,Level,TraitLevel", "Height,PLOT,PLOT" },
			{ "Line#3, column 2 'DataType': Invalid Value: value='FOO'", "Name,DataType", "Height,DECIMAL", "Vigour,FOO" },
			{ "Line#3: Duplicate Trait Name: value='Height'", "Name", "Height", "Height" },
		};
		for (String[] c : traitCases) {
			Either<ImportError, TraitImportTransactions> either = db.importTraitsFile(ctx,
					csv(Arrays.copyOfRange(c, 1, c.length)), null);
			// Only the start of the message is compared, so the text after it, such as the list of
			// clashing headings, is not fixed by the test.
			assertTrue(either.left().toString(), either.left().toString().startsWith(c[0]));
		}
		// Not even the valid Height row before the bad FOO line was stored.
		assertEquals(0, db.getTraits().size());

		assertEquals("Line#1: Missing required heading: Description",
				db.importTagsFile(ctx, csv("Label", "Lodging"), null).left().toString());
		assertEquals("Line#3: Missing Tag Label",
				db.importTagsFile(ctx, csv("Label,Description", "Lodging,fallen", ",no label"), null).left().toString());
		assertEquals(0, db.getAllTags().size());

		// a tag that clashes with a stored one stops the whole file
		db.importTagsFile(ctx, csv("Label,Description", "Pests,Insect damage"), null);
		// Weeds comes before the clashing Pests row, and the count below shows it was not stored
		// either.
		assertEquals("Line#3: Description differs: 'Insect damage' <> 'Insects': 'Pests'",
				db.importTagsFile(ctx, csv("Label,Description", "Weeds,Too many", "Pests,Insects"), null).left().toString());
		assertEquals(1, db.getAllTags().size());
	}
}
