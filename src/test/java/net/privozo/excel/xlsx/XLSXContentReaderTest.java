/*
 * Writes a small two-sheet workbook with Apache POI into a temporary folder and reads it back with
 * `XLSXContentReader`. `text` flattens each sheet to one line per row. The second test repacks the
 * POI zip in Excel's entry order with its own `docProps/app.xml`, to check that sheet names come
 * from that file's titles and that shared strings still resolve when their entry follows the
 * worksheets.
 */
package net.privozo.excel.xlsx;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XLSXContentReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Plots: a header row, a number row, an empty row 3, and a cell in column AB; Traits: one cell. */
	private File writeWorkbook() throws Exception {
		File file = folder.newFile("book.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			XSSFSheet plots = wb.createSheet("Plots");
			XSSFRow row = plots.createRow(0);
			row.createCell(0).setCellValue("Name");
			row.createCell(1).setCellValue("Yield");
			// Column 2 is skipped, so the reader shows an empty "[]" between Yield and Note.
			row.createCell(3).setCellValue("Note");
			row = plots.createRow(1);
			row.createCell(0).setCellValue("P1");
			row.createCell(1).setCellValue(12.5);
			// Row 2 is never created, and row 3 has cells only at columns 0 and 27.
			row = plots.createRow(3);
			row.createCell(0).setCellValue("Name");
			row.createCell(27).setCellValue("in AB");
			wb.createSheet("Traits").createRow(0).createCell(0).setCellValue("Height");
			wb.write(out);
		}
		return file;
	}

	/**
	 * Each row prints its number and a colon, then every cell's contents in brackets.
	 */
	private static String text(XLSXSheet sheet) {
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < sheet.getTotalRows(); r++) {
			XLSXRow row = sheet.getRowAt(r);
			sb.append(row.getRowNumber()).append(':');
			for (int c = 0; c < row.getTotalColumns(); c++) {
				sb.append('[').append(row.getCellAt(c).getContents()).append(']');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Row 2 prints with no cells, and row 3 has 26 empty cells (columns 1 to 26) between Name and
	 * the cell in AB.
	 */
	private static final String PLOTS = "0:[Name][Yield][][Note]\n1:[P1][12.5]\n2:\n3:[Name]" + "[]".repeat(26) + "[in AB]\n";

	@Test
	public void readsTheSheetsRowsAndCellsOfAWorkbookPoiWrote() throws Exception {
		XLSXWorkbook wb = new XLSXContentReader(writeWorkbook()).getWorkbook();
		assertEquals(2, wb.getTotalSheets());
		// Without titles in `app.xml`, the POI-written file's first sheet reads as "sheet1".
		assertEquals("sheet1", wb.getSheetAt(0).getSheetName());
		assertEquals(PLOTS, text(wb.getSheetAt(0)));
		assertEquals("0:[Height]\n", text(wb.getSheetAt(1)));
		// Column numbers are zero-based, so AB is 27.
		assertEquals(27, wb.getSheetAt(0).getRowAt(3).getCellAt(27).getColumnNumber());
	}

	@Test
	public void namesSheetsFromAppXmlAndTakesSharedStringsThatComeLast() throws Exception {
		// Excel's order: the worksheets before xl/sharedStrings.xml; app.xml lists the sheet titles,
		// then the named ranges
		File poi = writeWorkbook();
		// `LinkedHashMap` keeps POI's entry order, with `sharedStrings.xml` held back so that it
		// can be written last.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		byte[] shared = null;
		try (ZipFile zip = new ZipFile(poi)) {
			for (ZipEntry e : Collections.list(zip.entries())) {
				byte[] data = zip.getInputStream(e).readAllBytes();
				if (e.getName().equals("xl/sharedStrings.xml")) {
					shared = data;
				} else {
					entries.put(e.getName(), data);
				}
			}
		}
		// `put` on an existing key keeps its place, so any POI `app.xml` is replaced where it
		// stood. The third title is a named range and must not become a sheet name.
		entries.put("docProps/app.xml", ("<Properties xmlns:vt=\"vt\"><TitlesOfParts><vt:vector>"
				+ "<vt:lpstr>Plots</vt:lpstr><vt:lpstr>Traits</vt:lpstr><vt:lpstr>Plots!Print_Area</vt:lpstr></vt:vector></TitlesOfParts></Properties>")
				.getBytes(StandardCharsets.UTF_8));
		entries.put("xl/sharedStrings.xml", shared);
		File excelOrder = folder.newFile("excel.xlsx");
		// Entries are rewritten in map order, so `sharedStrings.xml` comes after every worksheet.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(excelOrder))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
			}
		}

		XLSXWorkbook wb = new XLSXContentReader(excelOrder).getWorkbook();
		assertEquals("Plots", wb.getSheetAt(0).getSheetName());
		assertEquals("Traits", wb.getSheetAt(1).getSheetName());
		assertEquals(PLOTS, text(wb.getSheetAt(0)));
	}
}
