/*
 * Holds one worksheet's rows keyed by zero-based row number, along with its file-derived name,
 * display name and code name. The row count is the highest row number plus one, so gaps count as
 * rows. For example, rows 0 and 4 give a total of 5.
 */
package net.privozo.excel.xlsx;

import java.util.HashMap;

public class XLSXSheet {
	private String _fileName;
	private String _sheetName;
	private HashMap<Integer, XLSXRow> _rows = new HashMap<Integer, XLSXRow>();
	private int _maxRowNumber = -1;
	private String _codeName;
	
	public XLSXSheet(String filename) {
		_fileName = filename;
		_sheetName = filename;
	}
	
	public void setSheetName(String name) {
		_sheetName = name;
	}
	
	public String getSheetName() {
		return _sheetName;
	}
	
	public String getFileName() {
		return _fileName;
	}

	public int getTotalRows() {
		return _maxRowNumber + 1;
	}

	/**
	 * Adding a row with a number already present replaces the earlier row.
	 */
	void addRow(XLSXRow row) {
		_rows.put(new Integer(row.getRowNumber()), row);
		_maxRowNumber = Math.max(_maxRowNumber, row.getRowNumber());
	}
	
	/**
	 * The first cell for a row number creates and registers that row, which also raises the row
	 * count.
	 */
	void addCell(Integer rowNumber, XLSXCell cell) {
		if (_rows.containsKey(rowNumber)) {
			XLSXRow row = _rows.get(rowNumber);
			row.addCell(cell);
		} else {
			XLSXRow row = new XLSXRow(rowNumber);
			addRow(row);
			row.addCell(cell);
		}
	}
	
	/**
	 * A gap or a number past the end gets a new empty row that is stored. For example, getRowAt(7)
	 * on a five-row sheet makes getTotalRows return 8.
	 */
	public XLSXRow getRowAt(Integer rowNumber) {
		if (rowNumber <= _maxRowNumber && _rows.containsKey(rowNumber)) {
			return _rows.get(rowNumber);
		}
		XLSXRow row = new XLSXRow(rowNumber);
		addRow(row);
		return row;
	}

	public void setCodeName(String codeName) {
		_codeName = codeName;
	}

	public String getCodeName() {
		return _codeName;
	}
}
