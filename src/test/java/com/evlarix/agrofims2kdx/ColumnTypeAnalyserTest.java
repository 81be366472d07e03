/*
 * Checks how ColumnTypeAnalyser classifies the heading row of a fieldbook or weather sheet. Each
 * call to analyse builds a fresh trait set, sheet, plot identifier collection and analyser, and
 * collects errors into the shared errors list; tests therefore clear that list between calls.
 * describe turns the analyser's column map into a sorted string that is easy to compare. The tests
 * feed heading rows and check which columns became plot identifiers, plot attributes or trait
 * instances, and the exact error texts.
 */
package com.evlarix.agrofims2kdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlarix.agrofims2kdx.a2k.ErrorReporter;
import com.evlarix.agrofims2kdx.a2k.TraitRowInfo;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.TraitNameAndInstanceParser;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * How the heading row of a fieldbook or weather sheet is read: plot identifiers, traits (with
 * "__N" instance and "#N" specimen suffixes) and plot attributes.
 */
public class ColumnTypeAnalyserTest {

	/**
	 * Filled by the reporter in analyse and never reset there, so errors from several calls pile
	 * up unless the test clears the list.
	 */
	private final List<String> errors = new ArrayList<>();
	/**
	 * Replaced on every analyse call but handed to the analyser only for fieldbooks, so the tests
	 * read it only after fieldbook calls.
	 */
	private PlotIdentColl plotIdentColl;

	/**
	 * Reads one heading row against the traits PlantHeight, Rainfall (Plot level) and Leaves
	 * (SubPlot level); errors are collected as "column: message".
	 */
	private ColumnTypeAnalyser analyse(boolean fieldbook, Object... headings) {
		TrialInfoAndTraits tiat = TrialInfoAndTraits.createForFieldbook();
		for (String name : new String[] { "PlantHeight", "Leaves", "Rainfall" }) {
			// Only Leaves gets the specimen level, so it alone can take a #N suffix; PlantHeight
			// and Rainfall are plot-level traits.
			TraitLevel level = "Leaves".equals(name) ? TraitLevel.SPECIMEN : TraitLevel.PLOT;
			tiat.addTraitForPlot(name, null, new Date(), level, new TraitRowInfo(), TraitDataType.INTEGER, "");
		}
		plotIdentColl = new PlotIdentColl();
		Sheet sheet = new XSSFWorkbook().createSheet("Sheet");
		// AgroBook.row writes each String as a text cell, so every heading lands in the column
		// given by its argument index.
		Row row = AgroBook.row(sheet, headings);
		TraitNameAndInstanceParser parser = new TraitNameAndInstanceParser(TraitNameStyle.TWO_USCORE_DIGITS);
		ColumnTypeAnalyser cta = fieldbook
				? ColumnTypeAnalyser.createForFieldbook(tiat, "PID:", parser)
				: ColumnTypeAnalyser.createForWeather(tiat, "PID:", parser);
		// plotIdentColl is passed only for fieldbook sheets; weather sheets get null instead.
		cta.analyseColumnHeadings(sheet, ! fieldbook, row, new HashSet<>(), fieldbook ? plotIdentColl : null,
				new ErrorReporter() {
					public int getErrorCount() { return errors.size(); }
					public void addWarning(Row r, String msg) { }
					public void addError(String msg) { errors.add(msg); }
					public void addError(Row r, String msg) { errors.add(msg); }
					// Cell errors are prefixed with the zero-based column index, giving texts such
					// as "0: Found Trait before 'ROW' at A" that the tests match exactly.
					public void addError(Row r, int col, String msg) { errors.add(col + ": " + msg); }
				}, null);
		return cta;
	}

	/** Column index to "attribute name" or "trait name/instance#specimen". */
	private static Map<Integer,String> describe(ColumnTypeAnalyser cta) {
		Map<Integer,String> result = new TreeMap<>();
		// A Left entry is a plot attribute and a Right entry is a trait column. For example, the
		// heading Leaves__1#3 gives "Leaves/1#3", and a heading with no # shows specimen 0.
		cta.getPaOrTiByCidx().forEach((cidx, e) -> result.put(cidx, e.isLeft()
				? e.left().getPlotAttributeName()
				: e.right().traitInstance.trait.getTraitName() + "/" + e.right().traitInstance.getInstanceNumber()
						+ "#" + e.right().specimenNumber));
		return result;
	}

	@Test
	public void fieldbookHeadings() {
		ColumnTypeAnalyser cta = analyse(true,
				"PLOT", "ROW", "COL", "Variety", "PlantHeight", "plantheight__2", "Leaves__1#3", "Leaves__1#4");
		assertEquals(Arrays.asList(), errors);
		assertEquals(new HashSet<>(Arrays.asList(PlotIdHeading.PLOT, PlotIdHeading.ROW, PlotIdHeading.COL)),
				new HashSet<>(cta.getPlotIdHeadings()));
		// Columns 0 to 2 are plot identifiers and are absent from the map. 'plantheight__2'
		// matches PlantHeight despite its case and becomes instance 2.
		assertEquals("{3=Variety, 4=PlantHeight/1#0, 5=PlantHeight/2#0, 6=Leaves/1#3, 7=Leaves/1#4}",
				describe(cta).toString());
		assertTrue(plotIdentColl.isUsingUserPlotId() && plotIdentColl.isUsingPlotXY());
		assertFalse(plotIdentColl.isUsingPlotBlock());
	}

	@Test
	public void headingsBeforeRowAndCol() {
		// BLOCK and PLOT by name
		ColumnTypeAnalyser cta = analyse(true, "BLOCK", "PLOT", "COL", "ROW", "PlantHeight");
		assertEquals(Arrays.asList(), errors);
		// Four identifier headings are found: BLOCK, PLOT, ROW and COL.
		assertEquals(4, cta.getPlotIdHeadings().size());
		assertTrue(plotIdentColl.isUsingPlotBlock());

		// Three or more: the last is the plot, the one before the block, each also kept as a
		// plot attribute under its own name
		cta = analyse(true, "Entry", "Rep", "Plot no", "ROW", "COL", "PlantHeight");
		assertEquals(Arrays.asList(), errors);
		assertTrue(cta.getPlotIdHeadings().containsAll(Arrays.asList(PlotIdHeading.BLOCK, PlotIdHeading.PLOT)));
		// ROW and COL in columns 3 and 4 are identifiers and are not in the map. The three
		// headings before them become attributes named with the "PID:" prefix given to the
		// analyser.
		assertEquals("{0=PID:Entry, 1=PID:Rep, 2=PID:Plot no, 5=PlantHeight/1#0}", describe(cta).toString());
	}

	@Test
	public void weatherHeadings() {
		ColumnTypeAnalyser cta = analyse(false, "Date", "Rainfall", "Rainfall__2");
		assertEquals(Arrays.asList(), errors);
		assertTrue(cta.getPlotIdHeadings().isEmpty());
		assertEquals("{0=Date, 1=Rainfall/1#0, 2=Rainfall/2#0}", describe(cta).toString());
	}

	@Test
	public void badHeadings() {
		analyse(true, "PlantHeight", "ROW", "COL");
		// The message names the column by spreadsheet letter (A), while the prefix gives its index
		// (0).
		assertEquals("0: Found Trait before 'ROW' at A", errors.get(0));

		errors.clear();
		analyse(true, "PLOT", "ROW", "Variety");
		// One faulty row can yield a cell error and then a sheet-level error, in that order.
		assertEquals(Arrays.asList("2: Expected 'COL' but got 'Variety'", "Missing required heading: PLOT"), errors);

		errors.clear();
		analyse(true, "ROW", "COL", "PlantHeight");
		assertEquals(Arrays.asList("1: Expecting 'PLOT' before 'COL'", "Missing required heading: PLOT"), errors);

		// One heading before ROW and COL must be the plot
		errors.clear();
		analyse(true, "Entry", "ROW", "COL", "PlantHeight");
		// The error is reported at column 2, the COL heading, not at Entry's column.
		assertEquals("2: Expecting 'PLOT' (got Entry)", errors.get(0));

		errors.clear();
		analyse(true, "PLOT", "ROW", "COL", "PlantHeight", "Variety", "PLANTHEIGHT", "variety");
		// Duplicates are found regardless of case. The message names the earlier column by letter
		// (index 3 is D, index 4 is E), while the prefix uses the index.
		assertEquals(Arrays.asList("5: Duplicate heading 'PLANTHEIGHT' previously at column D",
				"6: Duplicate heading 'variety' previously at column E"), errors);

		errors.clear();
		analyse(true, "PLOT", "ROW", "COL", "PlantHeight__x", "PlantHeight__0", "PlantHeight__1#2", "Leaves");
		// Column 5 is a plot-level trait given a specimen suffix, and column 6 is a specimen-level
		// trait given none, which is shown as #0; both get the same kind of message.
		assertEquals(4, errors.size());
		assertEquals("3: Trait name not in TraitList: 'PlantHeight__x'", errors.get(0));
		assertEquals("4: PlantHeight__0: Instance number 0 must be >= 1", errors.get(1));
		assertTrue(errors.get(2), errors.get(2).startsWith("5: Trait cannot be both 'Plot' and 'SubPlot' (remove #2"));
		assertTrue(errors.get(3), errors.get(3).startsWith("6: Trait cannot be both 'Plot' and 'SubPlot' (remove #0"));

		errors.clear();
		analyse(false, "Date", "Rainfall__1#2");
		// A weather sheet accepts only plot-level traits, so any specimen suffix there is refused.
		assertTrue(errors.get(0), errors.get(0).startsWith("1: Trait Level must be defined as 'Plot' (remove #2"));
	}
}
