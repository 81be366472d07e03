package com.evlarix.kdsmart.db;

import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.Trial;

import java.util.ArrayList;
import java.util.List;

/**
 * What a trial import created: the trial (null until a data line is read), the counts of plots
 * and samples, and the traits that were new.
 */
public class ImportTrialResult {

	public Trial trial;

	public int plotCount;

	public int plotSampleCount;

	public int specimenSampleCount;

	public final List<Trait> traitsAdded = new ArrayList<>();
}
