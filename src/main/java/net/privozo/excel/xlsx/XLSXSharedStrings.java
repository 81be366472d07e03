/*
 * Maps a shared-string index to its text; an index with no entry yields an empty string rather
 * than null.
 */
package net.privozo.excel.xlsx;

import java.util.HashMap;

public class XLSXSharedStrings {
	
	private HashMap<Integer, String> _sharedStrings = new HashMap<Integer, String>();
	
	void addSharedString(int index, String value) {
		_sharedStrings.put(new Integer(index), value);
	}
	
	String getSharedString(int index) {
		Integer sindex = new Integer(index);
		if (_sharedStrings.containsKey(sindex)) {
			return _sharedStrings.get(sindex);
		} else {
			return "";
		}
	}
}
