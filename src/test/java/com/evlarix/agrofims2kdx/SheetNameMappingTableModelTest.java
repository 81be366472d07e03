package com.evlarix.agrofims2kdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlarix.util.Pair;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Sheet Mapping tab's table: "+" adds, "—" removes the selected rows, Save As writes the
 * entries that Load Mapping File reads back; and the matching that refuses an entry.
 */
public class SheetNameMappingTableModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static List<Pair<WorksheetType,String>> rows(SheetNameMappingTableModel model) {
		List<Pair<WorksheetType,String>> list = new ArrayList<>();
		for (int row = 0; row < model.getRowCount(); ++row) {
			list.add(model.getItemAt(row));
		}
		return list;
	}

	@Test
	public void editedMappingIsSavedAndLoadedBack() throws Exception {
		SheetNameMappingTableModel model = new SheetNameMappingTableModel();
		model.setData(SheetNameMapping.getDefaultMapping());
		int count = model.getRowCount();

		model.addEntry(Pair.of(WorksheetType.WEATHER, "Climate"));
		// The selected rows reach the model in view order, which a sorted table makes any order
		int soil = model.getRowIndexFor(WorksheetType.CROP_MEASUREMENTS, "Soil");
		int weeding = model.getRowIndexFor(WorksheetType.CROP_MEASUREMENTS, "Weeding");
		int harvestPrefix = model.getRowIndexFor(WorksheetType.CROP_MEASUREMENTS, "Harvest-");
		model.removeEntries(Arrays.asList(weeding, harvestPrefix, soil));
		assertEquals(count - 2, model.getRowCount());
		assertEquals(-1, model.getRowIndexFor(WorksheetType.CROP_MEASUREMENTS, "Soil"));
		assertEquals(-1, model.getRowIndexFor(WorksheetType.CROP_MEASUREMENTS, "Harvest-"));
		assertTrue(model.getRowIndexFor(WorksheetType.CROP_MEASUREMENTS, "Harvest") >= 0);

		// Save As: a '#' header, then the entries
		File file = tmp.newFile("sheet_mapping.txt");
		try (PrintStream ps = new PrintStream(file, StandardCharsets.ISO_8859_1.name())) {
			ps.println("# Saved by test");
			model.asSheetNameMapping().printOn(ps);
		}
		SheetNameMapping read = SheetNameMapping.readFrom(file).right();
		assertFalse(read.hasErrors());
		SheetNameMappingTableModel loaded = new SheetNameMappingTableModel();
		loaded.setData(read);
		// The entries come back grouped by worksheet type
		SheetNameMappingTableModel saved = new SheetNameMappingTableModel();
		saved.setData(model.asSheetNameMapping());
		assertEquals(rows(saved), rows(loaded));
		assertEquals(model.getRowCount(), loaded.getRowCount());
		assertTrue(rows(loaded).contains(Pair.of(WorksheetType.WEATHER, "Climate")));
		assertEquals(Optional.of(WorksheetType.WEATHER), loaded.findMatch("climate"));
		assertEquals(Optional.empty(), loaded.findMatch("Soil"));
		assertEquals(Optional.empty(), loaded.findMatch("Harvest-2020"));

		// Reset
		loaded.setData(SheetNameMapping.getDefaultMapping());
		assertEquals(count, loaded.getRowCount());
		assertEquals(Optional.empty(), loaded.findMatch("Climate"));
	}

	@Test
	public void matchingIgnoresCaseSpacesCommasAndUnderscores() {
		SheetNameMappingTableModel model = new SheetNameMappingTableModel(Arrays.asList(
				Pair.of(WorksheetType.CROP_MEASUREMENTS, "Phenology-"),
				Pair.of(WorksheetType.TRAITS_LIST, "Trait List"),
				Pair.of(WorksheetType.WEATHER, "Weather")));

		// "+" refuses a name that an entry already gives a type, by name or by prefix
		assertEquals(Optional.of(WorksheetType.TRAITS_LIST), model.findMatch("trait_list"));
		assertEquals(Optional.of(WorksheetType.TRAITS_LIST), model.findMatch("TRAIT, LIST"));
		assertEquals(Optional.of(WorksheetType.CROP_MEASUREMENTS), model.findMatch("Phenology-2021"));
		assertEquals(Optional.empty(), model.findMatch("Phenology 2021"));
		assertEquals(Optional.empty(), model.findMatch("Weather 2"));

		// An edited name is refused when another row of the same type holds it
		assertEquals(2, model.getRowIndexFor(WorksheetType.WEATHER, "WEATHER"));
		assertEquals(1, model.getRowIndexFor(WorksheetType.TRAITS_LIST, "traitlist"));
		assertEquals(-1, model.getRowIndexFor(WorksheetType.TAGS, "Weather"));

		// Only the name is edited
		assertFalse(model.isCellEditable(0, 0));
		model.setValueAt("Climate", 2, 1);
		assertEquals(Pair.of(WorksheetType.WEATHER, "Climate"), model.getItemAt(2));
		assertEquals(Optional.of(WorksheetType.WEATHER), model.findMatch("Climate"));
		assertEquals(Optional.empty(), model.findMatch("Weather"));
	}
}
