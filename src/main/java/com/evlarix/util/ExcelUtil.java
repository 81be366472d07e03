/*
 * Formats Apache POI sheet positions and cell contents as text. References use 1-based row numbers
 * and letter columns, prefixed by the sheet name in brackets when a sheet is given. Cell values
 * are converted according to their cell type, with integral numbers printed without a fraction.
 */
package com.evlarix.util;

import java.text.DecimalFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ExcelUtil {

	public static String asCellReference(Sheet sheet, Row row) {
		return asCellReference(sheet, row.getRowNum());
	}
	
	public static String asCellReference(Sheet sheet, int rowidx) {
		return "["+sheet.getSheetName()+"].Row#"+(rowidx+1);
	}

	public static String asCellReference(Row row, int cellIndex) {
		return asCellReference(row.getRowNum(), cellIndex);
	}

	public static String asCellReference(Sheet sheet, Row row, int cellIndex) {
		return "["+sheet.getSheetName()+"]." + asCellReference(row.getRowNum(), cellIndex);
	}
	
	/**
	 * Index 27: 27%26=1 gives 'B', then n=27/26-1=0 gives 'A', so the result is "AB". Index 25
	 * gives "Z", then n becomes -1 and the loop stops.
	 */
	public static String asColumnName(int cellIndex) {
		// Columns past Z continue as AA, AB, ...
		StringBuilder sb = new StringBuilder();
		int n = cellIndex;
		do {
			sb.insert(0, (char) (65 + n % 26));
			n = n / 26 - 1;
		} while (n >= 0);
		return sb.toString();
	}
	
	public static String asCellReference(int rowidx, int cellIndex) {
		// A negative cellIndex yields a whole-row reference: (4,-1) gives "Row#5", while (4,2)
		// gives "C5".
		if (cellIndex < 0) {
			return "Row#"+(rowidx+1);
		}
		return asColumnName(cellIndex)+(rowidx+1);
	}
	
	public static String getCellStringValue(Cell cell) {
		return getCellStringValue(cell, "", null);
	}

	public static String getCellStringValue(Row row, int colidx) {
		Cell cell = row.getCell(colidx);
		// A missing cell gives "", and a present value is trimmed, unlike in the one-argument
		// form.
		return cell == null ? "" : getCellStringValue(cell).trim();
	}
	
	public static String getCellStringValue(Cell cell, String valueForBlank, DecimalFormat dfmt) {
		String result;
		if (cell == null) {
			result = valueForBlank;
		}
		else {
			switch (cell.getCellType()) {
			case BOOLEAN: 
				result = Boolean.toString(cell.getBooleanCellValue());
				break;
			case ERROR:
				result = "Error: "+Integer.toString(cell.getErrorCellValue());
				break;
			case FORMULA:
				result = cell.getCellFormula();
				// A formula that is only a quoted literal is unwrapped to its inner text. Any
				// other formula is returned as its text, not evaluated.
				if (result.matches("^\".*\"$")) {
					result = result.substring(1,result.length()-1);
				}
				break;
			case STRING: 
				result = cell.getStringCellValue();
				break;
			case BLANK: 
				result = valueForBlank;
				break;
			case NUMERIC:
				double dbl = cell.getNumericCellValue();
				if (Double.isNaN(dbl)) {
					result = Double.toString(dbl);
				}
				else if (Double.isInfinite(dbl)) {
					result = Double.toString(dbl);
				} 
				else {
					Double d = new Double(dbl);
					double dabs = Math.abs(d.doubleValue());
					
					// 3.0 prints as "3". 3e10 is above Integer.MAX_VALUE, so it goes through long
					// and prints as "30000000000". Fractional values, and integral ones beyond
					// long range, use dfmt, or Double.toString when dfmt is null.
					boolean isIntegral = false;
					Double f = Math.floor(d);
					if (f.compareTo(d) == 0) {
						isIntegral = true;
					}
					
					if (isIntegral) {
						if (dabs <= Long.MAX_VALUE) {
							if (dabs <= Integer.MAX_VALUE) {
								result = Integer.toString(d.intValue());
							}
							else {
								result = Long.toString(d.longValue());
							}
						}
						else {
							result = dfmt == null ? Double.toString(dbl) : dfmt.format(dbl);
						}
					}
					else {
						result = dfmt == null ? Double.toString(dbl) : dfmt.format(dbl);
					}
				}
				break;
			case _NONE:
			default:
				result = "<Unsupported type:"+cell.getCellType()+">";
			}
		}
		return result;
	}


}
