/*
 * Keeps sheets in the order they were added, plus an optional position-to-sheet map set by the
 * reader from the sheet titles. Once that map is set, getSheetAt reads it and returns null for
 * positions it lacks, while getSheetAtOccurrence keeps to insertion order and checks bounds.
 */
package net.privozo.excel.xlsx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XLSXWorkbook {

	private List<XLSXSheet> _sheets = new ArrayList<XLSXSheet>();
	private Map<Integer, XLSXSheet> _sheetByIndex;

	public int getTotalSheets() {
		return _sheets.size();
	}
	
	/**
	 * Matches on sheet name ignoring case; during reading, names still equal file names because
	 * titles are applied only afterwards.
	 */
	XLSXSheet addSheetWithFilename(String filename) {
		XLSXSheet sheet = null;
		for (int i=0; i<_sheets.size(); ++i) {
			if (filename.equalsIgnoreCase(_sheets.get(i).getSheetName())) {
				sheet = _sheets.get(i);
				break;
			}
		}
		if (sheet == null) {
			sheet = new XLSXSheet(filename);
			_sheets.add(sheet);
		}
		
		return sheet;
	}
	
	public XLSXSheet getSheetAt(int index) {
		if (_sheetByIndex != null) {
			return _sheetByIndex.get(index);
		} else {
		     return _sheets.get(index);
		}
	}

	/**
	 * Compares file names ignoring case, so "Sheet1" finds the sheet read from "sheet1.xml".
	 */
	public XLSXSheet getSheetByFileName(String filename) {
		for (XLSXSheet sheet : _sheets) {
			if (sheet.getFileName().equalsIgnoreCase(filename)) {
				return sheet;
			}
		}
		return null;
	}
	
	public XLSXSheet getSheetAtOccurrence(int sheetIndex) throws IndexOutOfBoundsException {
		if (sheetIndex < 0 || sheetIndex >= _sheets.size()) {
			throw new IndexOutOfBoundsException("Sheet index is invalid");
		}
		return _sheets.get(sheetIndex);
	}

	public void setSheetByIndex(Map<Integer, XLSXSheet> mapBySheetIndex) {
		_sheetByIndex = mapBySheetIndex;
	}
}
