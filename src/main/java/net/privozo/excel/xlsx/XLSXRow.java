package net.privozo.excel.xlsx;

import java.util.HashMap;

public class XLSXRow {
	private int _rowNumber;
	private HashMap<Integer, XLSXCell> _cells = new HashMap<Integer, XLSXCell>();
	private int _maxColumnNumber = -1;

	public XLSXRow(int rowNumber) {
		_rowNumber = rowNumber;
	}

	public int getRowNumber() {
		return _rowNumber;
	}

	void addCell(XLSXCell cell) {
		_cells.put(cell.getColumnNumber(), cell);
		_maxColumnNumber = Math.max(_maxColumnNumber, cell.getColumnNumber());
	}

	/**
	 * This counts up to the highest column number seen, so gaps between cells are included.
	 */
	public int getTotalColumns() {
		return _maxColumnNumber + 1;
	}

	/**
	 * Never returns null: a column with no cell gives an empty one.
	 */
	public XLSXCell getCellAt(int columnNumber) {
		XLSXCell cell = _cells.get(columnNumber);
		return cell != null ? cell : new XLSXCell(null, columnNumber, "", false);
	}
}
