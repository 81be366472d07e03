/*
 * Persists one trait measurement taken on a specimen of a plot within a trial, as an ORMLite row
 * in table Sample_pre15, with CsvColumn annotations giving export order and headers. Identity for
 * equals and hashCode comes from trialId, plotId, specimenNumber, traitId and traitInstanceNumber,
 * so the generated sampleId, the value and the date play no part in it. A sample counts as scored
 * only once both a date and a value are set.
 */
package com.evlarix.kdsmart.db.ormlite;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.evlarix.kdsmart.db.csvio.IdDownloadedCsvColumn;
import com.evlarix.kdsmart.db.entities.KDSmartDbEntity;
import com.evlarix.kdsmart.db.entities.TrialComponent;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Sample_pre15")
@IdDownloadedCsvColumn(exportAs = "SourceSampleId")
public class Sample_pre15 extends KDSmartDbEntity implements TrialComponent {

	public static final String COLNAME_TRIAL_ID = "TrialId";

	public static final String COLNAME_ID_FOR_TRAIT = "TraitId";

	public static final String COLNAME_TRAIT_INSTANCE_NUMBER = "TraitInstanceNumber";

	public static final String COLNAME_SPECIMEN_NUMBER = "SpecimenNumber";

	public static final String COLNAME_PLOT_ID = "PlotId";

	public static final String COLNAME_MEASURE_DATE_TIME = "MeasureDateTime";

	/**
	 * A trait is scored/measured at a plot/specimen level.
	 * Individual scores are referenced herein by plot number / specimen number.
	 */
	// Autogenerate SampleIds that will provide the order of scoring.
	@DatabaseField(columnName = "SampleId", generatedId = true, canBeNull = false)
	@CsvColumn(order = 0, exportAs = "SampleId")
	private int sampleId;

	@DatabaseField(columnName = COLNAME_TRIAL_ID, canBeNull = false)
	private int trialId;

	@DatabaseField(columnName = COLNAME_PLOT_ID, canBeNull = false)
	@CsvColumn(order=100, exportAs="Link:PlotId")
	private int plotId;

	@DatabaseField(columnName = COLNAME_SPECIMEN_NUMBER, canBeNull = false)
	@CsvColumn(order=3, exportAs=COLNAME_SPECIMEN_NUMBER)
	private int specimenNumber;

	@DatabaseField(columnName = COLNAME_ID_FOR_TRAIT, canBeNull = false)
	@CsvColumn(order=4, exportAs=COLNAME_ID_FOR_TRAIT)
	private int traitId;

	@DatabaseField(columnName = COLNAME_TRAIT_INSTANCE_NUMBER, canBeNull = false)
	@CsvColumn(order=5, exportAs=COLNAME_TRAIT_INSTANCE_NUMBER)
	private int traitInstanceNumber;

	/**
	 * Stored as text in the "dd MM yyyy" pattern, so only day, month and year survive a save and
	 * reload; any time of day is lost.
	 */
	@DatabaseField(columnName = COLNAME_MEASURE_DATE_TIME, canBeNull = true, dataType = DataType.DATE_STRING, format = "dd MM yyyy")
	@CsvColumn(order=6, exportAs= COLNAME_MEASURE_DATE_TIME)
	private Date measureDateTime;

	@DatabaseField(columnName = "TraitValue", canBeNull = true)
	@CsvColumn(order=7, exportAs="TraitValue")
	private String traitValue;

	@SuppressWarnings("nls")
	@Override
	public String toString() {
		return "Sample[ID="+sampleId+", plot/plant="+plotId+"/"+specimenNumber + " : trait="+traitId+" inst="+traitInstanceNumber+" val="+traitValue+"]";
	}

	@Override
	public int hashCode() {
		// Sums the five identity fields with weights 1, 17, 29, 31 and 37; for plot 2, specimen 1,
		// trait 3, instance 1, trial 1 this gives 2 + 17 + 87 + 31 + 37 = 174. It stays consistent
		// with equals because both use exactly these fields.
		return
			Integer.valueOf(plotId).hashCode() +
			17 * Integer.valueOf(specimenNumber).hashCode() +
			29 * Integer.valueOf(traitId).hashCode() +
			31 * Integer.valueOf(traitInstanceNumber).hashCode() +
			37 * Integer.valueOf(trialId).hashCode()
			;
	}

	@Override
	public boolean equals(Object o) {
		// Compares only the five identity fields, so two rows for the same plot, specimen, trait
		// and instance in one trial are equal even if their sampleId, traitValue or
		// measureDateTime differ.
		if (this == o) {
			return true;
		}
		if (!(o instanceof Sample_pre15)) {
			return false;
		}
		Sample_pre15 other = (Sample_pre15) o;

		if (plotId != other.plotId) return false;
		if (specimenNumber != other.specimenNumber) return false;
		if (traitId != other.traitId) return false;
		if (traitInstanceNumber != other.traitInstanceNumber) return false;
		if (trialId != other.trialId) return false;

		return true;
	}


	@Override
	public int getEntityId() {
		// The database-generated sampleId serves as the entity id.
		return sampleId;
	}

	@Override
	public void setTrialId(int v) {
		trialId = v;
	}
	@Override
	public int getTrialId() {
		return trialId;
	}

	public void setPlotId(int id) {
		plotId= id;
	}

	public int getPlotId() {
		return plotId;
	}

	public int getSpecimenNumber() {
		return specimenNumber;
	}
	public void setSpecimenNumber(int n) {
		specimenNumber = n;
	}

	public int getTraitId() {
		return traitId;
	}
	public void setTraitId(int traitId) {
		this.traitId = traitId;
	}

	public boolean hasBeenScored() {
		// Both must be non-null; a value with no date, or a date with no value, counts as not
		// scored.
		return null!=measureDateTime && null != traitValue;
	}

	public Date getMeasureDateTime() {
		return measureDateTime;
	}
	public void setMeasureDateTime(Date measureDate) {
		this.measureDateTime = measureDate;
	}

	public int getTraitInstanceNumber() {
		return traitInstanceNumber;
	}
	public void setTraitInstanceNumber(int v) {
		traitInstanceNumber = v;
	}

	public String getTraitValue() {
		return traitValue;
	}
	public void setTraitValue(String value) {
		this.traitValue = value;
	}

	public void setSampleId(int seq) {
		this.sampleId = seq;
	}

	/**
	 * WARNING: you may see values 0..n from SQLite.
	 * Because this is an autonumber field,
	 * the seq number is guaranteed to increase with the storage order.
	 */
	public int getSampleId() {
		return sampleId;
	}
}
