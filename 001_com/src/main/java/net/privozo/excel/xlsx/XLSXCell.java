package net.privozo.excel.xlsx;

public class XLSXCell {
	private final int _columnNumber;
	private final String _contents;

	/**
	 * @param raw the cell's value text; for a shared string, its index in sharedStrings
	 */
	public XLSXCell(XLSXSharedStrings sharedStrings, int columnNumber, String raw, boolean useSharedString) {
		_columnNumber = columnNumber;
		_contents = useSharedString ? sharedStrings.getSharedString(Integer.parseInt(raw)) : raw;
	}

	public String getContents() {
		return _contents;
	}

	public int getColumnNumber() {
		return _columnNumber;
	}
}
