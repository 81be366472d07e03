package net.privozo.excel.xlsx;

public class XLSXCell {
	private final XLSXSharedStrings _sharedStrings;
	private final int _columnNumber;
	private final String _raw;
	private final boolean _useSharedString;

	/**
	 * @param raw the cell's value text; for a shared string, its index in sharedStrings, looked up
	 * when the contents are asked for (the shared strings may come after the sheet in the archive)
	 */
	public XLSXCell(XLSXSharedStrings sharedStrings, int columnNumber, String raw, boolean useSharedString) {
		_sharedStrings = sharedStrings;
		_columnNumber = columnNumber;
		_raw = raw;
		_useSharedString = useSharedString;
	}

	public String getContents() {
		return _useSharedString ? _sharedStrings.getSharedString(Integer.parseInt(_raw)) : _raw;
	}

	public int getColumnNumber() {
		return _columnNumber;
	}
}
