/*
 * Maps a row of the PlotAttribute table: an attribute name scoped to one trial, with a generated
 * id that also serves as its entity id. Attributes sort and print by name.
 */
package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named attribute (such as Treatment or GenotypeName) that the plots of a trial carry values
 * for; the values are PlotAttributeValues.
 */
@DatabaseTable(tableName="PlotAttribute")
public class PlotAttribute implements TrialComponent, Comparable<PlotAttribute> {

	@DatabaseField(columnName="PlotAttributeId", generatedId=true)
	private int plotAttributeId;

	@DatabaseField(columnName="PlotAttributeName", canBeNull=false)
	private String plotAttributeName;

	@DatabaseField(columnName="PlotAttributeAlias", canBeNull=true)
	private String plotAttributeAlias;

	@DatabaseField(columnName="TrialId", canBeNull=false, index=true)
	private int trialId;

	@Override
	public String toString() {
		return plotAttributeName;
	}

	/**
	 * Case-sensitive order by name.
	 */
	@Override
	public int compareTo(PlotAttribute other) {
		// Uppercase letters sort before lowercase, so "Zone" precedes "block"; a null name throws
		// NullPointerException.
		return plotAttributeName.compareTo(other.plotAttributeName);
	}

	public int getPlotAttributeId() {
		return plotAttributeId;
	}
	/**
	 * Setting the id by hand lets a caller use a temporary key before storage, as the demo builder
	 * does.
	 */
	public void setPlotAttributeId(int id) {
		plotAttributeId = id;
	}

	public String getPlotAttributeName() {
		return plotAttributeName;
	}
	public void setPlotAttributeName(String s) {
		plotAttributeName = s;
	}

	@Override
	public int getEntityId() {
		return plotAttributeId;
	}

	@Override
	public int getTrialId() {
		return trialId;
	}
	@Override
	public void setTrialId(int id) {
		trialId = id;
	}
}
