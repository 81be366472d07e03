/*
 * Maps one row of the MediaFileRecord table, linking a stored file path to a trial, plot and
 * specimen. The record id is generated on insert; the other columns are public fields, set
 * directly or through the setters.
 */
package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A media file (photo) taken for a plot or one of its specimens.
 */
@DatabaseTable(tableName="MediaFileRecord")
public class MediaFileRecord {

	@DatabaseField(columnName="MediaFileRecordId", generatedId=true)
	private int mediaFileRecordId;

	@DatabaseField(columnName="TrialId", canBeNull=false, index=true)
	public int trialId;

	@DatabaseField(columnName="PlotId", canBeNull=false)
	public int plotId;

	/**
	 * 0 for the plot itself.
	 */
	@DatabaseField(columnName="SpecimenNumber", canBeNull=false)
	public Integer specimenNumber;

	/**
	 * Defaults to 0 when not set, since the column may not be null.
	 */
	@DatabaseField(columnName="SampleGroupId", canBeNull=false, defaultValue="0")
	public int sampleGroupId;

	@DatabaseField(columnName="FilePath", canBeNull=false)
	public String filePath;

	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String s) {
		filePath = s;
	}

	public void setSpecimenNumber(Integer n) {
		specimenNumber = n;
	}

	public void setSampleGroupId(int id) {
		sampleGroupId = id;
	}
}
