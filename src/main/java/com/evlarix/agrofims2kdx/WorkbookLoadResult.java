package com.evlarix.agrofims2kdx;

import com.evlarix.agrofims2kdx.a2k.AgroWorkbookReader;
import com.evlarix.kdsmart.kdxs.WorkPackage;
import com.evlarix.util.ExcelUtil;
import com.evlarix.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * What reading one workbook produced: its errors and warnings, the sheet names found for each
 * WorksheetType and, for a clean load, the work packages with the data they were built from.
 */
public class WorkbookLoadResult {

	public final String inputName;

	public final List<String> errors = new ArrayList<>();
	public final List<String> warnings = new ArrayList<>();

	/**
	 * Sheet names by type, in workbook order.
	 */
	public final SortedMap<WorksheetType,List<String>> worksheets = new TreeMap<>();

	public WorkPackage fieldBookWorkPackage;
	public WorkPackage weatherWorkPackage;

	public TrialInfoAndTraits fieldbooksTiat;
	public TrialInfoAndTraits weatherTiat;

	public WorkbookLoadResult(String inputName, Map<WorksheetType,List<AgroWorkbookReader.SheetInfo>> sheetInfoByType) {
		this.inputName = inputName;
		sheetInfoByType.forEach((wst, list) -> list.forEach(si -> Util.addListEntry(worksheets, wst, si.sheetName)));
	}

	// Each message is prefixed with where it was found, e.g. "[Trait List].Row#3 : ..." or
	// "[Crop_Measurements].D1 : ...".

	public void addError(Sheet sheet, Row row, String msg) {
		addError(sheet, row.getRowNum(), msg);
	}

	public void addError(Sheet sheet, int rowidx, String msg) {
		errors.add(ExcelUtil.asCellReference(sheet, rowidx) + " : " + msg);
	}

	public void addError(Sheet sheet, Row row, int colidx, String msg) {
		errors.add(ExcelUtil.asCellReference(sheet, row, colidx) + " : " + msg);
	}

	public void addWarning(Sheet sheet, Row row, String msg) {
		addWarning(sheet, row.getRowNum(), msg);
	}

	public void addWarning(Sheet sheet, int rowidx, String msg) {
		warnings.add(ExcelUtil.asCellReference(sheet, rowidx) + " : " + msg);
	}

	public void addWarning(Sheet sheet, Row row, int colidx, String msg) {
		warnings.add(ExcelUtil.asCellReference(sheet, row, colidx) + " : " + msg);
	}
}
