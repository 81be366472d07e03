/*
 * Tests HeadingChecker against CSV headings given as triples of heading, ImportAs name and
 * first-line value. check turns the triples into ImportAsHeading objects grouped by ImportAs, plus
 * a map from column index to first-line value. It then builds a new checker over the shared trait
 * and rule maps and returns getCanEnableImport, which fills the warnings map. Each test reads
 * getTraitsMessage from the last checker that check built.
 */
package com.evlarix.kdsmart.db.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlarix.daldb.ValidationRule;
import com.evlarix.kdsmart.KDSmartApplication;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.util.HeadingChecker.WarningType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The heading rules a trial CSV must pass before its import is enabled.
 */
public class HeadingCheckerTest {

	/**
	 * Tests fill this map, keyed by lower-case trait name, before calling check, so the checker
	 * can match headings to stored traits.
	 */
	private final Map<String, Trait> traitByLowcaseName = new HashMap<>();
	/**
	 * A trait with no entry here has no validation rule for its first-line value.
	 */
	private final Map<Trait, ValidationRule> vruleByTrait = new HashMap<>();
	private final Map<WarningType, Set<ImportAsHeading>> warnings = new HashMap<>();
	private HeadingChecker checker;

	/**
	 * @param columns heading, ImportAs name and first-line value of each column
	 * @return whether the import may go ahead
	 */
	private boolean check(String... columns) {
		Map<ImportAs, List<ImportAsHeading>> byImportAs = new HashMap<>();
		Map<Integer, String> firstLine = new HashMap<>();
		// Each column takes three arguments, so column i reads positions 3i, 3i+1 and 3i+2;
		// leftover arguments are ignored.
		for (int i = 0; i < columns.length / 3; ++i) {
			// valueOf throws IllegalArgumentException for a name that is not an ImportAs constant.
			ImportAs ias = ImportAs.valueOf(columns[3 * i + 1]);
			byImportAs.computeIfAbsent(ias, k -> new ArrayList<>()).add(ImportAsHeading.createFor(ias, i, columns[3 * i]));
			firstLine.put(i, columns[3 * i + 2]);
		}
		// Cleared first, so the caller sees only the warnings of this check.
		warnings.clear();
		// L1Chk::name labels each group of first-line checks with its constant's name, which is
		// where "ANY", "INTEGER" and "DATE" in the message come from.
		checker = new HeadingChecker(KDSmartApplication.getInstance(), TraitNameStyle.NO_INSTANCES,
				ImportAsHeading.L1Chk::name, traitByLowcaseName, firstLine, vruleByTrait, byImportAs);
		return checker.getCanEnableImport(warnings);
	}

	@Test
	public void refusesRepeatedHeadings() {
		// Two different headings are both imported as PLOT_ID, which is refused.
		assertFalse(check("PlotId", "PLOT_ID", "1", "Plot", "PLOT_ID", "1", "Height", "TRAIT_FOR_PLOT", ""));
		assertEquals("<i>* Plot Id</i> can only occur once", checker.getTraitsMessage());

		// The same heading text appears twice.
		assertFalse(check("PlotId", "PLOT_ID", "1", "Height", "TRAIT_FOR_PLOT", "", "Height", "TRAIT_FOR_PLOT", ""));
		assertEquals("Duplicate Headings: 'Height'", checker.getTraitsMessage());

		// The message names the trait as 'Tillers', without its "#1" suffix.
		assertFalse(check("Count", "SPECIMEN_COUNT", "2", "Tillers#1", "TRAIT_FOR_SPECIMEN", ""));
		assertEquals("Cannot import SPECIMEN_COUNT and Subplot level Trait 'Tillers' together.", checker.getTraitsMessage());
	}

	@Test
	public void warnsOfBadFirstLineValuesAndTraitLevels() throws Exception {
		Trait height = new Trait();
		height.setTraitId(1);
		height.setTraitName("Height");
		height.setTraitLevel(TraitLevel.PLOT);
		traitByLowcaseName.put("height", height);
		// With the rule 0 <= x <= 10, the first-line value 11 given for Height below is out of
		// range.
		vruleByTrait.put(height, ValidationRule.create("0 <= x <= 10"));
		Trait vigour = new Trait();
		vigour.setTraitId(2);
		vigour.setTraitName("Vigour");
		vigour.setTraitLevel(TraitLevel.PLOT);
		traitByLowcaseName.put("vigour", vigour);

		// "x" under PLOT_ID and "soon" under the planting date give the two LINE_1_DATA warnings,
		// Height's 11 breaks its rule, and Vigour is stored as PLOT but imported as a specimen
		// trait; Vigour's empty value adds no first-line warning.
		assertFalse(check("PlotId", "PLOT_ID", "x", "PlantingDate", "TRIAL_PLANTING_DATE", "soon",
				"Height", "TRAIT_FOR_PLOT", "11", "Vigour", "TRAIT_FOR_SPECIMEN", ""));
		assertEquals(3, warnings.size());
		assertEquals(2, warnings.get(WarningType.LINE_1_DATA).size());
		assertEquals("Height", warnings.get(WarningType.TRAIT_VALUE_INVALID).iterator().next().csvHeading);
		assertEquals("Vigour", warnings.get(WarningType.WRONG_TRAIT_LEVEL).iterator().next().csvHeading);
		// grouped by first-line check: the two trait headings under ANY
		String message = checker.getTraitsMessage();
		// Either order of the two trait headings is accepted, because the test does not fix the
		// order of a warning set.
		assertTrue(message, message.matches("ANY: (Height, Vigour|Vigour, Height)\nINTEGER: PlotId\nDATE: PlantingDate"));
	}
}
