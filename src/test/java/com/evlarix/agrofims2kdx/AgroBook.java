package com.evlarix.agrofims2kdx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Test data: an AgroFIMS-style workbook for agrofims2kdx. Sheets: Metadata (trial TRIAL_NAME, site
 * "Kiboko"), Protocol, Trait List (PlantHeight 0..400, GrainColour CHOICE(yellow|white|purple),
 * Rainfall), Crop_Measurements (PLOT, ROW, COL, Variety, PlantHeight, GrainColour; 4 plots), Weather
 * (Date, Rainfall; 3 rows), Tags and an ignored "Notes" sheet. Numeric texts are number cells.
 */
public final class AgroBook {

	public static final String TRIAL_NAME = "KE-MZ-2020-01";

	/**
	 * Option: plot 2 gets PlantHeight "tall" and GrainColour "green" (break the rules), and the
	 * last plot repeats PLOT 3.
	 */
	public static final String BAD_VALUES = "BADVALUES";

	/**
	 * @param options names of sheets to leave out, and/or BAD_VALUES
	 */
	public static Workbook create(boolean xls, String... options) {
		List<String> omit = Arrays.asList(options);
		Workbook wb = xls ? new HSSFWorkbook() : new XSSFWorkbook();
		if (! omit.contains("Metadata")) {
			Sheet s = wb.createSheet("Metadata");
			row(s, "Parameter", "Value");
			row(s, "Experiment ID", TRIAL_NAME);
			row(s, "Type of experiment", "Variety trial");
			row(s, "Experiment Objective", "Compare maize varieties");
			row(s, "Experiment start date", "2020/03/15");
			row(s, "Experiment end date", "2020/09/30");
			row(s, "Country", "Kenya");
			row(s, "Site", "Kiboko");
		}
		if (! omit.contains("Protocol")) {
			Sheet s = wb.createSheet("Protocol");
			row(s, "Crop", "TraitName", "Value", "TraitUnit");
			row(s, "Maize", "Planting density", 53000, "plants/ha");
			row(s, "Maize", "Fertilizer", "DAP", "");
		}
		if (! omit.contains("Trait List")) {
			Sheet s = wb.createSheet("Trait List");
			row(s, "Crop", "Group", "Subgroup", "Measurement", "TraitName", "Description",
					"TraitAlias", "VariableId", "TraitUnit", "TraitLevel",
					"NumberOfMeasurementsPerSeason", "NumberOfMeasurementsPerPlot",
					"TraitDataType", "TraitValidation");
			row(s, "Maize", "Growth", "Plant", "Plant height", "PlantHeight", "Height at flowering",
					"PH", 101, "cm", "Plot", 1, 1, "", "0.0 <= x <= 400.0");
			row(s, "Maize", "Grain", "Quality", "Grain colour", "GrainColour", "Colour of the grain",
					"GC", 102, "", "Plot", 1, 1, "", "CHOICE(yellow|white|purple)");
			row(s, "Maize", "Weather", "Rain", "Rainfall", "Rainfall", "Daily rainfall",
					"RF", 103, "mm", "Plot", 1, 1, "", "0.0 <= x <= 500.0");
		}
		if (! omit.contains("Crop_Measurements")) {
			Sheet s = wb.createSheet("Crop_Measurements");
			boolean bad = omit.contains(BAD_VALUES);
			row(s, "PLOT", "ROW", "COL", "Variety", "PlantHeight", "GrainColour");
			row(s, 1, 1, 1, "H614", 182.5, "white");
			row(s, 2, 1, 2, "DH04", bad ? "tall" : 171, bad ? "green" : "yellow");
			row(s, 3, 2, 1, "H614", 190.5, "white");
			row(s, bad ? 3 : 4, 2, 2, "DH04", 168, "purple");
		}
		if (! omit.contains("Weather")) {
			Sheet s = wb.createSheet("Weather");
			row(s, "Date", "Rainfall");
			row(s, "2020-04-01", 12.5);
			row(s, "2020-04-02", 0);
			row(s, "2020-04-03", 31);
		}
		if (! omit.contains("Tags")) {
			Sheet s = wb.createSheet("Tags");
			row(s, "Label", "Description");
			row(s, "LODGED", "Plants lodged");
			row(s, "DRY", "Drought stress");
		}
		if (! omit.contains("Notes")) {
			row(wb.createSheet("Notes"), "This sheet is not used by the converter");
		}
		return wb;
	}

	/**
	 * Writes the workbook of {@link #create} to file; a name ending in ".xls" gives the old format.
	 */
	public static File write(File file, String... options) throws IOException {
		return save(create(file.getName().endsWith(".xls"), options), file);
	}

	/**
	 * Writes and closes wb.
	 */
	public static File save(Workbook wb, File file) throws IOException {
		try (Workbook w = wb; OutputStream os = new FileOutputStream(file)) {
			w.write(os);
		}
		return file;
	}

	/**
	 * Appends a row: a Number gives a number cell, null an empty cell, anything else a text cell.
	 */
	public static Row row(Sheet sheet, Object... values) {
		Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int i = 0; i < values.length; ++i) {
			Object v = values[i];
			if (v instanceof Number) {
				row.createCell(i).setCellValue(((Number) v).doubleValue());
			}
			else if (v != null) {
				row.createCell(i).setCellValue(v.toString());
			}
		}
		return row;
	}

	private AgroBook() {
	}
}
