/*
 * ORMLite row that records one use of a tag, filled in through its setters. The trial, plot,
 * organism, tag and sample group ids are all non-null columns, and the trial id is indexed.
 */
package com.evlarix.kdsmart.db.ormlite.sqlentities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One Tag attached to a plot (organism number 0) or one of its specimens, within a sample group.
 */
@DatabaseTable(tableName="TagPlotUse")
public class TagPlotUse {

	@DatabaseField(columnName="TagPlotUseId", generatedId=true)
	private int tagPlotUseId;

	@DatabaseField(columnName="TrialId", canBeNull=false, index=true)
	private int trialId;

	@DatabaseField(columnName="PlotId", canBeNull=false)
	private int plotId;

	@DatabaseField(columnName="OrganismNumber", canBeNull=false)
	private int organismNumber;

	/**
	 * Holds the tag's id, stored under the QuickTagId column name.
	 */
	@DatabaseField(columnName="QuickTagId", canBeNull=false)
	private int tagId;

	/**
	 * When this column is added to an existing table, rows already there get 0, and a new object's
	 * field also starts at 0.
	 */
	@DatabaseField(columnName="SampleGroupId", canBeNull=false, defaultValue="0")
	private int sampleGroupId;

	public void setTrialId(int id) {
		trialId = id;
	}

	public void setPlotId(int id) {
		plotId = id;
	}

	public void setOrganismNumber(int n) {
		organismNumber = n;
	}

	public int getTagId() {
		return tagId;
	}
	public void setTagId(int id) {
		tagId = id;
	}

	public int getSampleGroupId() {
		return sampleGroupId;
	}
	public void setSampleGroupId(int id) {
		sampleGroupId = id;
	}
}
