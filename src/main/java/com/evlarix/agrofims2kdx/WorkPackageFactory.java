package com.evlarix.agrofims2kdx;

import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.ormlite.KDSmartDatabaseUpgrader;
import com.evlarix.kdsmart.kdxs.WorkPackage;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

/**
 * Builds the WorkPackage for one TrialInfoAndTraits.
 */
public class WorkPackageFactory {

	/**
	 * When true, samples and specimens would be made from each trait's number of measurements
	 * instead of the worksheet rows. The converter takes them from the rows (see
	 * WorkSheetProcessor).
	 */
	public static final boolean SAMPLES_AND_SPECIMENS_FROM_N_MEASURES_PER_SEASON = false;

	/**
	 * Dates in the JSON files carry a zone offset, which WorkPackageReader expects from export
	 * version 3 on.
	 */
	private static final int EXPORT_VERSION = 3;

	private static final String PACKAGE_CREATOR = "agrofims2kdx";

	/**
	 * The plots and samples lists are those of tiat, not copies, so plots and samples that are
	 * added to tiat later (the GUI's new weather measurements) are written too.
	 */
	public static WorkPackage create(TrialInfoAndTraits tiat, String inputName) {
		WorkPackage wp = new WorkPackage();

		wp.exportVersion = EXPORT_VERSION;
		wp.databaseVersion = KDSmartDatabaseUpgrader.DATABASE_VERSION;
		// Not made by KDSmart; packageCreator names the maker.
		wp.kdsmartVersion = 0;
		wp.packageCreator = PACKAGE_CREATOR;

		wp.trialInfo = tiat.trialInfo;
		// Where the trial came from: here the workbook rather than a database.
		wp.trialInfo.databasePath = inputName;

		wp.traits = sortedById(tiat.traitById.values(), Trait::getTraitId);
		wp.traitInstances = sortedById(tiat.traitInstanceByTraitIdAndInstanceNumber.values(), TraitInstance::getTraitInstanceId);
		wp.tags = sortedById(tiat.tagByLowname.values(), Tag::getTagId);
		wp.specimens = sortedById(tiat.specimenByPlotIdSnum.values(), Specimen::getSpecimenId);

		wp.plots = tiat.plots;
		wp.plotAttributeValues = tiat.plotAttributeValues;
		wp.samples = tiat.samples;

		return wp;
	}

	private static <T> List<T> sortedById(Collection<T> items, ToIntFunction<T> getId) {
		return items.stream().sorted(Comparator.comparingInt(getId)).collect(Collectors.toList());
	}

	private WorkPackageFactory() {
	}
}
