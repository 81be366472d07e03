/*
 * Pairs each organism file column with a column name and a CSV heading. The constructor takes the
 * column name first, so PLOT_ROW has columnName 'PlotRow' and csvFileHeading 'row'.
 */
package com.evlarix.kdsmart.db.util;

public enum OrganismFileColumn {
	
	PLOT_ROW("PlotRow", "row"),
	PLOT_COLUMN("PlotColumn", "column"),
	ORGANISM_NOTE("Note", "note"),
	;
	
	public final String csvFileHeading;
	public final String columnName;

	OrganismFileColumn(String columnName, String csvFileHeading) {
		this.csvFileHeading = csvFileHeading;
		this.columnName = columnName;
	}
}
