package com.evlarix.agrofims2kdx;

import com.evlarix.util.Pair;
import com.evlarix.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

/**
 * One row per (WorksheetType, sheet name or prefix) entry of a SheetNameMapping. Only the name is
 * editable.
 */
@SuppressWarnings("serial")
public class SheetNameMappingTableModel extends AbstractTableModel {

	private static final String[] COLUMN_NAMES = { "Worksheet Type", "Name or Prefix" };

	private final List<Pair<WorksheetType,String>> entries = new ArrayList<>();

	public SheetNameMappingTableModel() {
	}

	public SheetNameMappingTableModel(List<Pair<WorksheetType,String>> list) {
		entries.addAll(list);
	}

	public void setData(SheetNameMapping mapping) {
		entries.clear();
		mapping.forEachEntry((wst, name) -> entries.add(Pair.of(wst, name)));
		fireTableDataChanged();
	}

	public SheetNameMapping asSheetNameMapping() {
		SortedMap<WorksheetType,List<String>> map = new TreeMap<>();
		entries.forEach(pair -> Util.addListEntry(map, pair.first, pair.second));
		return SheetNameMapping.createFrom(map);
	}

	public Pair<WorksheetType,String> getItemAt(int rowIndex) {
		return entries.get(rowIndex);
	}

	/**
	 * Names are compared as SheetNameMapping compares them: ignoring case, spaces, ',' and '_'.
	 * @return the row holding this type and name, or -1
	 */
	public int getRowIndexFor(WorksheetType wst, String name) {
		String lowname = Util.removeNonWordChars(name).toLowerCase();
		for (int rowIndex = 0; rowIndex < entries.size(); ++rowIndex) {
			Pair<WorksheetType,String> pair = entries.get(rowIndex);
			if (pair.first == wst && lowname.equals(Util.removeNonWordChars(pair.second).toLowerCase())) {
				return rowIndex;
			}
		}
		return -1;
	}

	/**
	 * The type the current entries give a sheet of this name (through a name or a prefix), if any.
	 */
	public Optional<WorksheetType> findMatch(String sheetName) {
		WorksheetType wst = asSheetNameMapping().lookup(sheetName);
		return WorksheetType.IGNORED == wst ? Optional.empty() : Optional.of(wst);
	}

	public void addEntry(Pair<WorksheetType,String> pair) {
		entries.add(pair);
		fireTableRowsInserted(entries.size() - 1, entries.size() - 1);
	}

	/**
	 * @param rowIndices model row indices, in any order
	 */
	public void removeEntries(List<Integer> rowIndices) {
		List<Integer> list = new ArrayList<>(rowIndices);
		// Highest first so the remaining indices stay valid.
		Collections.sort(list, Collections.reverseOrder());
		for (int rowIndex : list) {
			entries.remove(rowIndex);
		}
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return entries.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columnIndex == 0 ? WorksheetType.class : String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Pair<WorksheetType,String> pair = entries.get(rowIndex);
		return columnIndex == 0 ? pair.first : pair.second;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		if (columnIndex == 1 && value != null) {
			entries.set(rowIndex, Pair.of(entries.get(rowIndex).first, value.toString()));
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}
}
