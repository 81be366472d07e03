/*
 * Mutable holder describing one trial, its attributes, trait ids, latest sample date and device
 * details. Fields start null and callers fill them in.
 */
package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;

import java.util.Date;
import java.util.List;

public class TrialInfo {
	public Trial trial;
	public List<TrialAttribute> trialAttributes;
	public List<PlotAttribute> plotAttributes;
	public List<Integer> trialTraitIds;
	public Date latestSampleDate;
	public String operatorName;
	public String deviceName;
	public String deviceIdentifier;
	public String databasePath;
	
	public TrialInfo() {
	}
}
