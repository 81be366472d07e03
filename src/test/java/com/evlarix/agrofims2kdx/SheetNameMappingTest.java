/*
 * Each case checks `SheetNameMapping` through its public results: `lookup` gives a `WorksheetType`
 * for a sheet name, or `IGNORED` when no entry matches. `readFrom` wraps its outcome in an
 * `Either`. A file it cannot parse (an unknown type, a line without ':') gives a left holding the
 * exception. A file it can parse gives a right whose mapping collects softer problems, such as a
 * repeated prefix, in `getErrors`, which `hasErrors` then reports.
 */
package com.evlarix.agrofims2kdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlarix.util.Either;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Which worksheet type a sheet name gives: names and "prefix-" entries, ignoring ',', '_', ' '
 * and case; and the -typemap file that replaces the default entries.
 */
public class SheetNameMappingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void defaultMappingMatchesNamesAndPrefixes() {
		// The hyphen decides the two crop-measurement cases: "Crop Measurements-Plot 2" is found
		// by a prefix entry, while "Crop_Measurements2", with no hyphen, matches neither a whole
		// name nor a prefix.
		SheetNameMapping m = SheetNameMapping.getDefaultMapping();
		assertEquals(WorksheetType.CROP_MEASUREMENTS, m.lookup("Crop_Measurements"));
		assertEquals(WorksheetType.CROP_MEASUREMENTS, m.lookup("crop, MEASUREMENTS"));
		assertEquals(WorksheetType.CROP_MEASUREMENTS, m.lookup("Crop Measurements-Plot 2"));
		assertEquals(WorksheetType.CROP_MEASUREMENTS, m.lookup("HARVEST-1"));
		assertEquals(WorksheetType.CROP_MEASUREMENTS, m.lookup("Fertilizer_Management"));
		assertEquals(WorksheetType.TRAITS_LIST, m.lookup("traits list"));
		assertEquals(WorksheetType.METADATA, m.lookup("Metadata"));
		assertEquals(WorksheetType.WEATHER, m.lookup("weather"));
		// A name must match whole, unless the entry is a prefix
		assertEquals(WorksheetType.IGNORED, m.lookup("Crop_Measurements2"));
		// The weather entry matches only the whole name, so a suffixed "Weather-1" falls through
		// to `IGNORED`, unlike "HARVEST-1" above.
		assertEquals(WorksheetType.IGNORED, m.lookup("Weather-1"));
		assertEquals(WorksheetType.IGNORED, m.lookup("Notes"));
		// The default entries hold no repeated prefix, so no errors are collected.
		assertFalse(m.hasErrors());
	}

	@Test
	public void readsTypemapFile() throws Exception {
		File file = tmp.newFile("typemap.txt");
		// The '#' line and the blank line are skipped, since the read below succeeds with no
		// errors.
		Files.write(file.toPath(), Arrays.asList(
				"# sheet types", "",
				"CROP_MEASUREMENTS:Plot data-",
				"CROP_MEASUREMENTS:Harvest",
				"WEATHER:Climate",
				"TRAITS_LIST:Trait List"));
		Either<Exception,SheetNameMapping> either = SheetNameMapping.readFrom(file);
		SheetNameMapping m = either.right();
		assertFalse(m.hasErrors());
		// "PLOT_DATA-2020" loses its '_' and case and becomes "plotdata-2020". That starts with
		// "plotdata-", the normalised form of the "Plot data-" entry.
		assertEquals(WorksheetType.CROP_MEASUREMENTS, m.lookup("PLOT_DATA-2020"));
		assertEquals(WorksheetType.CROP_MEASUREMENTS, m.lookup("harvest"));
		assertEquals(WorksheetType.WEATHER, m.lookup("Climate"));
		// The file replaces the defaults
		assertEquals(WorksheetType.IGNORED, m.lookup("Weather"));
		assertEquals(WorksheetType.IGNORED, m.lookup("Crop_Measurements"));
		// The name a missing sheet is reported by
		assertEquals("Climate", m.getInputNameFor(WorksheetType.WEATHER));
		assertEquals("Metadata", m.getInputNameFor(WorksheetType.METADATA));

		// The same prefix twice is an error
		Files.write(file.toPath(), Arrays.asList("CROP_MEASUREMENTS:Plot data-", "WEATHER:plot_data-"));
		m = SheetNameMapping.readFrom(file).right();
		assertEquals(Arrays.asList("WEATHER already specified for sheet name prefix 'plot_data-' (as 'plotdata-')"),
				m.getErrors());

		// A bad type
		Files.write(file.toPath(), Arrays.asList("WEATHER:Climate", "Weather:Rain"));
		// Type names must match the enum constants exactly, so "Weather" is refused. Unlike a
		// repeated prefix, this fails the whole read with a left.
		either = SheetNameMapping.readFrom(file);
		assertTrue(either.isLeft());
		assertEquals("Invalid WorksheetType: 'Weather'", either.left().getMessage());

		// A line without ':'
		Files.write(file.toPath(), Arrays.asList("WEATHER"));
		// A line with no ':' also fails the whole read, and the message quotes the line.
		assertEquals("Missing ':' in line: 'WEATHER'", SheetNameMapping.readFrom(file).left().getMessage());
	}
}
