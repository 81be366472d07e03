package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.TraitInstance;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

	/**
	 * E.g. "T1_dev42_20240131_154500" for trial "T1" on device "dev42"; characters other than
	 * letters, digits, '.', '-' and '_' become '_'.
	 */
	public static String getTimestampedOutputFileName(String trialName, String deviceIdentifier) {
		String name = trialName + "_" + deviceIdentifier + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * "trialId:plotId:specimenNumber:traitId:instanceNumber"; a sample and the plot or specimen
	 * and trait instance it belongs to give the same key.
	 */
	public static String createUniqueSampleKey(Sample sample) {
		return makeKey(sample.getTrialId(), sample.getPlotId(), sample.getSpecimenNumber(),
				sample.getTraitId(), sample.getTraitInstanceNumber());
	}

	public static String createUniqueSampleKey(int trialId, PlotOrSpecimen pos, TraitInstance ti) {
		return makeKey(trialId, pos.getPlotId(), pos.getSpecimenNumber(), ti.getTraitId(), ti.getInstanceNumber());
	}

	private static String makeKey(int trialId, int plotId, int specimenNumber, int traitId, int instanceNumber) {
		return trialId + ":" + plotId + ":" + specimenNumber + ":" + traitId + ":" + instanceNumber;
	}
}
