/*
 * `checkAndConvertValue` turns one CSV string into the Java type of the entity field it targets,
 * or throws `InvalidValueException`. Each case builds a heading for an `ImportAs` at column 0,
 * finds the target field on the entity class by reflection, and converts one value. The accepted
 * cases cover trimming, empty input, enum names and abbreviations, '|'-separated sets and dates.
 * The refused cases check that the exception carries both the heading and the raw value.
 */
package com.evlarix.kdsmart.db.csvio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.InvalidValueException;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The value checks of an ImportAsHeading: a CSV value is converted to the type of the field it
 * is stored in, or refused with its heading.
 */
public class ImportAsHeadingTest {

	private static Field field(Class<?> c, String name) throws Exception {
		// `getDeclaredField` only sees fields declared on that exact class, so each case names the
		// class that declares the field.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object convert(ImportAs ias, Class<?> c, String fieldName, String value) throws Exception {
		// Column index 0, with the enum constant's name as the heading text.
		ImportAsHeading h = ImportAsHeading.createFor(ias, 0, ias.name());
		return ImportAsHeading.checkAndConvertValue(h, c, field(c, fieldName), value);
	}

	private static void assertRefused(ImportAs ias, Class<?> c, String fieldName, String value) throws Exception {
		try {
			convert(ias, c, fieldName, value);
			fail(ias + " took '" + value + "'");
		} catch (InvalidValueException e) {
			// The exception must carry the heading built in `convert` and the value exactly as
			// given.
			assertEquals(ias, e.importAsHeading.importAsChosen);
			assertEquals(value, e.value);
		}
	}

	@Test
	public void valuesAreConvertedToTheFieldType() throws Exception {
		// Spaces around " 7 " are trimmed before it becomes the integer 7.
		assertEquals(7, convert(ImportAs.PLOT_COLUMN, PlotOrSpecimen.class, "plotColumn", " 7 "));
		assertEquals(12, convert(ImportAs.PLOT_ID, Plot.class, "userPlotId", "12"));
		// An empty value gives null for `userPlotId`, whereas `plotColumn` refuses it below.
		assertNull(convert(ImportAs.PLOT_ID, Plot.class, "userPlotId", ""));
		// "S" is accepted for `SPECIMEN`, while an unknown word such as "Leaf" is refused.
		assertEquals(TraitLevel.SPECIMEN, convert(ImportAs.TRAITS_TRAIT_LEVEL, Trait.class, "traitLevel", "S"));
		assertEquals(TraitDataType.DECIMAL, convert(ImportAs.TRAITS_DATA_TYPE, Trait.class, "traitDataType", "DECIMAL"));
		// "Pests| Lodging|" is split on '|', the pieces are trimmed, and the empty last piece is
		// dropped. The result is the sorted set {Lodging, Pests}.
		assertEquals(new TreeSet<>(Arrays.asList("Lodging", "Pests")),
				convert(ImportAs.PLOT_COMMENTS, PlotOrSpecimen.class, "commentLabels", "Pests| Lodging|"));
		// "2024-01-05" becomes a `Date` at local midnight; month 0 of `GregorianCalendar` is
		// January.
		assertEquals(new GregorianCalendar(2024, 0, 5).getTime(),
				convert(ImportAs.TRIAL_PLANTING_DATE, Trial.class, "trialPlantingDate", "2024-01-05"));
	}

	@Test
	public void badValuesAreRefusedWithTheirHeading() throws Exception {
		assertRefused(ImportAs.PLOT_COLUMN, PlotOrSpecimen.class, "plotColumn", "x");
		// an int field needs a value
		assertRefused(ImportAs.PLOT_COLUMN, PlotOrSpecimen.class, "plotColumn", "");
		assertRefused(ImportAs.TRAITS_TRAIT_LEVEL, Trait.class, "traitLevel", "Leaf");
		assertRefused(ImportAs.TRAITS_DATA_TYPE, Trait.class, "traitDataType", "FOO");
		// Text that is not a date is refused.
		assertRefused(ImportAs.TRIAL_PLANTING_DATE, Trial.class, "trialPlantingDate", "soon");
	}
}
