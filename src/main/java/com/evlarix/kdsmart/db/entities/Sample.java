package com.evlarix.kdsmart.db.entities;

import java.util.Date;

/**
 * The score (value and when it was measured) of one trait instance for one plot or specimen.
 */
public interface Sample extends TrialComponent {

	int getSampleId();

	int getPlotId();
	void setPlotId(int plotId);

	/**
	 * 0 for the plot itself.
	 */
	int getSpecimenNumber();
	void setSpecimenNumber(int n);

	int getTraitId();
	void setTraitId(int traitId);

	int getTraitInstanceNumber();
	void setTraitInstanceNumber(int n);

	Date getMeasureDateTime();
	void setMeasureDateTime(Date d);

	String getTraitValue();
	void setTraitValue(String value);

	/**
	 * True when both the value and the measure date are set.
	 */
	boolean hasBeenScored();

	SampleLocation getSampleLocation();
	void setSampleLocation(SampleLocation loc);

	void setDateChangedInKDS(Date d);
}
