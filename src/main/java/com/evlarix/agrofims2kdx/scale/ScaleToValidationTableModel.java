/*
 * A read-only table model over one ScaleToValidation. Each setScaleToValidation call replaces it
 * and notifies listeners. Each row is the scale at that index, and the three columns hold its
 * name, data type and validation rule.
 */
package com.evlarix.agrofims2kdx.scale;

import com.evlarix.kdsmart.db.entities.TraitDataType;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table of the Scales of a ScaleToValidation: unit, data type and validation rule.
 */
@SuppressWarnings("serial")
public class ScaleToValidationTableModel extends AbstractTableModel {

	private static final String[] COLUMN_NAMES = { "Unit", "Data Type", "Validation Rule" };

	private ScaleToValidation scaleToValidation;

	public void setScaleToValidation(ScaleToValidation s2v) {
		this.scaleToValidation = s2v;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		// With nothing set, the table has no rows.
		return scaleToValidation == null ? 0 : scaleToValidation.getScaleCount();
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
		// Column 1 reports TraitDataType so renderers and sorters treat it by that type.
		return columnIndex == 1 ? TraitDataType.class : String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Scale scale = scaleToValidation.getScaleAt(rowIndex);
		switch (columnIndex) {
		case 0:
			return scale.name;
		case 1:
			return scale.traitDataType;
		// Any column other than 0 and 1 returns the validation rule.
		default:
			return scale.validationRule;
		}
	}
}
