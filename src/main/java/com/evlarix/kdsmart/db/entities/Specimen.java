/*
 * ORMLite maps this specimen row field by field. plotId links it to its plot and specimenNumber
 * places it within that plot, and both are exported as CSV columns, with PlotId written as a link.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A specimen (sub-plot, such as one plant) of a Plot, numbered from 1 within the plot.
 */
@DatabaseTable(tableName="Specimen")
public class Specimen extends PlotOrSpecimen {

	/**
	 * The database assigns this on create. It also serves as the entity id, the hash code and the
	 * equality key.
	 */
	@DatabaseField(columnName="SpecimenId", generatedId=true) //$NON-NLS-1$
	private int specimenId;

	@DatabaseField(columnName="PlotId", canBeNull=false, index=true) //$NON-NLS-1$
	@CsvColumn(order=0, exportAs="Link:PlotId") //$NON-NLS-1$
	private int plotId;

	@DatabaseField(columnName="SpecimenNumber", canBeNull=false) //$NON-NLS-1$
	@CsvColumn(order=1, exportAs="SpecimenNumber") //$NON-NLS-1$
	private int specimenNumber;

	@Override
	public int hashCode() {
		return specimenId;
	}

	@Override
	public boolean equals(Object o) {
		// An unsaved specimen still holds id 0, so any two unsaved specimens compare equal until
		// each is created.
		return o == this || (o instanceof Specimen && specimenId == ((Specimen) o).specimenId);
	}

	@Override
	public String toString() {
		// Shows the plot and the number; for example, plot 7, specimen 2 gives "Specimen[7#2]".
		return "Specimen[" + plotId + "#" + specimenNumber + "]";
	}

	public int getSpecimenId() {
		return specimenId;
	}
	public void setSpecimenId(int id) {
		specimenId = id;
	}

	@Override
	public int getEntityId() {
		return specimenId;
	}

	@Override
	public int getPlotId() {
		return plotId;
	}
	@Override
	public void setPlotId(int id) {
		plotId = id;
	}

	@Override
	public int getSpecimenNumber() {
		return specimenNumber;
	}
	public void setSpecimenNumber(int n) {
		specimenNumber = n;
	}
}
