/*
 * A `ScaleToValidation` is built in one of three ways: from a file, with a consumer that receives
 * one message per bad line; with a null file, giving the built-in scales; or with no arguments,
 * giving none. Each is handed to `setScaleToValidation` on one table model. Each call replaces the
 * table's rows, so the row counts asserted after each call reflect only the latest scales.
 */
package com.evlarix.agrofims2kdx.scale;

import static org.junit.Assert.assertEquals;

import com.evlarix.kdsmart.db.entities.TraitDataType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Scale Unit Validation tab: a "unit,rule" file (Load Scales File), the built-in scales and
 * no scales, shown as unit / data type / rule rows.
 */
public class ScaleToValidationTableModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scalesFileFillsTheTable() throws Exception {
		File file = tmp.newFile("scales.txt");
		// The header and blank lines are skipped, and "kg/ha", which has no ',', is the one bad
		// line.
		Files.write(file.toPath(), Arrays.asList(
				"# unit,rule", "",
				"cm,0.0 <= x <= 500.0",
				"yyyy/mm/dd,date",
				"%,0 <= x <= 100",
				"colour,CHOICE(red|green, blue)",
				"kg/ha"), StandardCharsets.UTF_8);
		// Bad lines are passed to this consumer and skipped rather than thrown, so the table still
		// gets the four good rows.
		List<String> errors = new ArrayList<>();
		ScaleToValidationTableModel model = new ScaleToValidationTableModel();
		model.setScaleToValidation(new ScaleToValidation(file, errors::add));

		assertEquals(Arrays.asList("Invalid specification line: kg/ha"), errors);
		assertEquals(4, model.getRowCount());
		// The data type comes from the rule: decimal bounds give `DECIMAL` and integer bounds give
		// `INTEGER`. The rule "date" gives `DATE` and is shown in upper case.
		assertEquals(Arrays.asList("cm", TraitDataType.DECIMAL, "0.0 <= x <= 500.0"), row(model, 0));
		assertEquals(Arrays.asList("yyyy/mm/dd", TraitDataType.DATE, "DATE"), row(model, 1));
		assertEquals(Arrays.asList("%", TraitDataType.INTEGER, "0 <= x <= 100"), row(model, 2));
		// Only the first ',' ends the unit
		assertEquals("colour", model.getValueAt(3, 0));
		// A `CHOICE(...)` rule gives `CATEGORICAL`, even though the rule itself contains a ','.
		assertEquals(TraitDataType.CATEGORICAL, model.getValueAt(3, 1));

		// Use Built-in Scales, then Don't use Scale Unit Mapping
		model.setScaleToValidation(new ScaleToValidation(null, errors::add));
		// A null file selects the 26 built-in scales, with the date scale first.
		assertEquals(26, model.getRowCount());
		assertEquals(Arrays.asList("yyyy/mm/dd", TraitDataType.DATE, "DATE"), row(model, 0));
		// The no-argument constructor leaves the table empty.
		model.setScaleToValidation(new ScaleToValidation());
		assertEquals(0, model.getRowCount());
		// Still one error: neither the built-in scales nor the empty scales report anything to the
		// consumer.
		assertEquals(1, errors.size());
	}

	/**
	 * Collects every column of one row, so a whole row can be compared with a single
	 * `assertEquals`.
	 */
	private static List<Object> row(ScaleToValidationTableModel model, int row) {
		List<Object> list = new ArrayList<>();
		for (int column = 0; column < model.getColumnCount(); ++column) {
			list.add(model.getValueAt(row, column));
		}
		return list;
	}
}
