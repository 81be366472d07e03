/*
 * Maps one score row of the Sample table for ORMLite and CSV export: @DatabaseField gives the
 * columns, and the @CsvColumn order values place the exported ones. Two samples are equal when
 * they share trial, plot, specimen, trait and instance, whatever their id, value or date. A
 * hash-based collection therefore holds at most one sample per scoring slot. The date-changed,
 * date-downloaded and source-id columns come from KDSmartDbEntity, with the source id exported as
 * SourceSampleId.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.evlarix.kdsmart.db.csvio.IdDownloadedCsvColumn;
import com.evlarix.kdsmart.db.util.SampleLocationDataPersister;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The "Sample" table. The fields it shares with Sample_pre15 keep their names and types, as the
 * version 15 upgrade copies them across by name.
 */
@DatabaseTable(tableName = "Sample")
@IdDownloadedCsvColumn(exportAs = "SourceSampleId")
public class SampleImpl extends KDSmartDbEntity implements Sample {

	/**
	 * Generated, so it increases with the storage order.
	 */
	@DatabaseField(columnName = "SampleId", generatedId = true, canBeNull = false)
	@CsvColumn(order = 0, exportAs = "SampleId")
	private int sampleId;

	@DatabaseField(columnName = "TrialId", canBeNull = false, index = true)
	private int trialId;

	/**
	 * An order of 100 places PlotId after the other exported columns shown here, under a link
	 * heading.
	 */
	@DatabaseField(columnName = "PlotId", canBeNull = false)
	@CsvColumn(order=100, exportAs="Link:PlotId")
	private int plotId;

	@DatabaseField(columnName = "SpecimenNumber", canBeNull = false)
	@CsvColumn(order=3, exportAs="SpecimenNumber")
	private int specimenNumber;

	@DatabaseField(columnName = "TraitId", canBeNull = false)
	@CsvColumn(order=4, exportAs="TraitId")
	private int traitId;

	@DatabaseField(columnName = "TraitInstanceNumber", canBeNull = false)
	@CsvColumn(order=5, exportAs="TraitInstanceNumber")
	private int traitInstanceNumber;

	/**
	 * Stored as milliseconds, so SQL MAX gives the latest.
	 */
	@DatabaseField(columnName = "MeasureDateTime", canBeNull = true, dataType = DataType.DATE_LONG)
	@CsvColumn(order=6, exportAs="MeasureDateTime")
	private Date measureDateTime;

	@DatabaseField(columnName = "TraitValue", canBeNull = true)
	@CsvColumn(order=7, exportAs="TraitValue")
	private String traitValue;

	/**
	 * Not exported; it defaults to 0 because the column may not be null.
	 */
	@DatabaseField(columnName = "SampleGroupId", canBeNull = false, defaultValue = "0")
	private int sampleGroupId;

	/**
	 * Converted to and from its column value by SampleLocationDataPersister; null when no location
	 * was recorded.
	 */
	@DatabaseField(columnName = "SampleLocation", canBeNull = true, persisterClass = SampleLocationDataPersister.class)
	private SampleLocation sampleLocation;

	@Override
	public String toString() {
		return "Sample[ID="+sampleId+", plot/plant="+plotId+"/"+specimenNumber + " : trait="+traitId+" inst="+traitInstanceNumber+" val="+traitValue+"]";
	}

	/**
	 * Identity is the plot, specimen, trait, instance and trial, as for equals.
	 */
	@Override
	public int hashCode() {
		// Uses exactly the fields that equals compares, so equal samples hash alike. Distinct
		// samples can collide: with the other fields equal, plot 17 specimen 0 and plot 0 specimen
		// 1 both give 17.
		return plotId + 17 * specimenNumber + 29 * traitId + 31 * traitInstanceNumber + 37 * trialId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Only SampleImpl instances can be equal, so another Sample implementation with the same
		// keys never equals this one.
		if (!(o instanceof SampleImpl)) {
			return false;
		}
		SampleImpl other = (SampleImpl) o;
		return plotId == other.plotId
				&& specimenNumber == other.specimenNumber
				&& traitId == other.traitId
				&& traitInstanceNumber == other.traitInstanceNumber
				&& trialId == other.trialId;
	}

	@Override
	public int getEntityId() {
		return sampleId;
	}

	@Override
	public int getSampleId() {
		return sampleId;
	}
	public void setSampleId(int id) {
		sampleId = id;
	}

	@Override
	public int getTrialId() {
		return trialId;
	}
	@Override
	public void setTrialId(int id) {
		trialId = id;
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
	@Override
	public void setSpecimenNumber(int n) {
		specimenNumber = n;
	}

	@Override
	public int getTraitId() {
		return traitId;
	}
	@Override
	public void setTraitId(int id) {
		traitId = id;
	}

	@Override
	public int getTraitInstanceNumber() {
		return traitInstanceNumber;
	}
	@Override
	public void setTraitInstanceNumber(int n) {
		traitInstanceNumber = n;
	}

	@Override
	public Date getMeasureDateTime() {
		return measureDateTime;
	}
	@Override
	public void setMeasureDateTime(Date d) {
		measureDateTime = d;
	}

	@Override
	public String getTraitValue() {
		return traitValue;
	}
	@Override
	public void setTraitValue(String value) {
		traitValue = value;
	}

	@Override
	public boolean hasBeenScored() {
		// A value without a measure date, or a date without a value, does not count as scored;
		// demo samples created without generated values stay unscored.
		return null != measureDateTime && null != traitValue;
	}

	@Override
	public SampleLocation getSampleLocation() {
		return sampleLocation;
	}
	@Override
	public void setSampleLocation(SampleLocation loc) {
		sampleLocation = loc;
	}
}
