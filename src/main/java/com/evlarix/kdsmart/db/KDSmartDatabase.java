package com.evlarix.kdsmart.db;

import android.content.Context;

import com.evlarix.android.CancelChecker;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.csvio.PlotIdentCollector;
import com.evlarix.kdsmart.db.entities.MediaFileRecord;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TagBundle;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitBundle;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.ormlite.sqlentities.TagPlotUse;
import com.evlarix.kdsmart.db.util.ExportOutputHelper;
import com.evlarix.kdsmart.db.util.ItemConsumerHelper;
import com.evlarix.kdsmart.db.util.ProgressReporter;
import com.evlarix.kdsmart.db.util.ProgressUpdater;
import com.evlarix.kdsmart.db.util.SampleOrder;
import com.evlarix.kdsmart.db.util.TraitImportTransactions;
import com.evlarix.kdsmart.db.util.TrialAddon;
import com.evlarix.kdsmart.db.util.TrialImportPlotItemConsumer;
import com.evlarix.kdsmart.db.util.UnscoredSampleEmitter;
import com.evlarix.kdsmart.db.util.WhyMissing;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.kdsmart.scoring.PlotVisitListInfo;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;

/**
 * A KDSmart database: trials with their plots, specimens, trait instances and samples, and the
 * traits, tags (comments), media files and bundles they use. Open one with {@link #initialise()}.
 */
public interface KDSmartDatabase {

	/**
	 * Whether visitPlotsForTrial attaches each plot's attribute values.
	 */
	enum WithPlotAttributesOption {
		WITH_PLOT_ATTRIBUTES,
		WITHOUT_PLOT_ATTRIBUTES,
	}

	/**
	 * Which trait instances a query returns, and whether getTraitInstances attaches their traits.
	 */
	enum WithTraitOption {
		ALL_WITH_TRAITS(true, true),
		ALL_WITHOUT_TRAITS(true, false),
		ONLY_NON_CALC_TRAITS(false, true),
		;
		private final boolean calc;
		private final boolean traits;

		WithTraitOption(boolean calc, boolean traits) {
			this.calc = calc;
			this.traits = traits;
		}

		/** Instances of CALC traits are included. */
		public boolean includesCALC() {
			return calc;
		}

		public boolean shouldReturnTraits() {
			return traits;
		}
	}

	// --- the database itself

	/**
	 * Opens the database file, creating or upgrading it as needed; call once before anything else.
	 */
	InitResult initialise() throws DatabaseConstructionException;

	String getDatabaseName();

	File getDatabaseFile();

	File getMediaStorageDir();

	int getDatabaseVersion();

	void saveDatabaseState();

	/** Releases the database; it is not used after this. */
	void shutdown();

	void setVerboseMode(boolean b);

	boolean isVerboseMode();

	/**
	 * Runs the handler as one transaction, rolled back when call() throws or checkSuccess refuses
	 * its result.
	 * @return left: what call() threw; right: the result of call(), whether accepted or not
	 */
	<T> Either<Exception, T> doBatch(BatchHandler<T> batchHandler);

	String getMessageText(MessageId messageId);

	String getDeviceIdentifier();

	String getKdsmartDeviceName();

	String getKdsmartOperatorName();

	int getKdsmartVersionCode();

	boolean isRunningOnKdsmart();

	Class<? extends Sample> getSampleImplementationClass();

	ItemConsumerHelper getItemConsumerHelper();

	void populateWithDemoData(boolean generateTraitValues, ProgressUpdater progressUpdater)
	throws DatabaseConstructionException;

	void notifyTrialChanged(Trial trial);

	void notifyTrialAdded(Trial trial);

	// --- trials

	boolean isValidTrialId(Integer trialId);

	List<Trial> getTrials() throws IOException;

	int[] getTrialIds() throws IOException;

	/** @return null when there is no such trial */
	Trial getTrial(Integer trialId) throws IOException;

	/** The first trial whose name matches, ignoring case; null if none. */
	Trial findTrialByName(String trialName) throws IOException;

	/** Adds a trial whose id is 0, else updates it. */
	void saveTrial(Trial trial) throws IOException;

	void saveTrial(Trial trial, boolean notify) throws IOException;

	void saveTrial(Trial trial, List<TrialAttribute> attributes, boolean notify) throws IOException;

	void updateTrialInDatabase(Trial trial) throws IOException;

	/** Removes the trials with everything that belongs to them; returns the ids removed. */
	List<Integer> removeTrials(int[] trialIds) throws IOException;

	TrialInfo getTrialInfo(int trialId) throws IOException;

	TrialInfo getTrialInfo(int trialId, boolean wantLatestSampleDate) throws IOException;

	List<TrialAttribute> getAllTrialAttributes(int trialId) throws IOException;

	Set<Integer> getTrialTraitIds(int trialId) throws IOException;

	Set<Trait> getTrialTraits(Integer trialId) throws IOException;

	Map<Integer, Set<Trial>> getTrialsUsedByTraitId(Set<Integer> traitIds) throws IOException;

	Map<Integer, Set<Trial>> getTrialsUsedByTagId(int[] tags) throws IOException;

	// --- traits

	boolean isValidTraitId(Integer traitId);

	int getTraitCount() throws IOException;

	List<Trait> getTraits() throws IOException;

	Map<Integer, Trait> getTraitMap() throws IOException;

	/** @throws IOException also when there is no such trait */
	Trait getTrait(Integer traitId) throws IOException;

	void saveTrait(Trait trait, boolean setDateChanged) throws IOException;

	void saveTrait(Trait trait, boolean setDateChanged, boolean notify) throws IOException;

	void addMultipleTraits(List<Trait> traits) throws IOException;

	/** Removes the traits and all their samples. */
	void removeTraits(int[] traitIds) throws IOException;

	/** Removes the traits' instances and samples from the trial only. */
	void removeTraitsFromTrial(Trial trial, List<Trait> traits) throws IOException;

	// --- trait instances

	List<TraitInstance> getTraitInstances(int trialId, WithTraitOption withTraitOption) throws IOException;

	void visitTraitInstancesForTrial(int trialId, WithTraitOption withTraitOption,
			Predicate<TraitInstance> traitInstanceVisitor) throws IOException;

	void saveTraitInstances(Set<TraitInstance> traitInstances) throws IOException;

	/** Sets each instance's scoredSampleCount from the trial's samples of sampleClass. */
	void collectTraitInstanceSampleCounts(Collection<TraitInstance> coll, Class<? extends Sample> sampleClass)
	throws IOException;

	// --- tags (comments)

	List<Tag> getComments() throws IOException;

	List<Tag> getAllTags() throws IOException;

	Tag getComment(Integer commentId) throws IOException;

	void addOrSaveTag(Tag tag) throws IOException;

	void addOrSaveTag(Tag tag, boolean notify) throws IOException;

	void addMultipleTags(List<Tag> tags) throws IOException;

	List<Integer> removeTags(int[] tagIds) throws IOException;

	/**
	 * Attaches newTags and detaches removed from a plot (plantNumber 0) or one of its specimens,
	 * in one sample group; then saves plotOrSpecimen.
	 */
	void setPlotComments(Plot plot, Integer plantNumber, PlotOrSpecimen plotOrSpecimen,
			int sampleGroupId, List<Tag> newTags, Set<Tag> removed) throws IOException;

	/** Sample group id to the tag ids on a plot or specimen. */
	Map<Integer, Set<Integer>> getTagIdsBySampleGroupIdFor(int trialId, int plotId, int specimenNumber,
			SampleGroupChoice sampleGroupChoice) throws IOException;

	void visitTagsForTrial(int trialId, Predicate<TagPlotUse> tagPlotUseVisitor) throws IOException;

	// --- plots and specimens

	int getPlotCount(Trial trial) throws IOException;

	Set<String> getPlotTypesForTrial(int trialId) throws IOException;

	void savePlot(Plot plot, boolean setDateChanged) throws IOException;

	/** Visits the trial's plots with their tags and specimens. */
	Either<? extends Throwable, Boolean> visitPlotsForTrial(int trialId,
			SampleGroupChoice sampleGroupIdForTags,
			WithPlotAttributesOption withPlotAttributes,
			TrialItemVisitor<Plot> plotVisitor);

	/** The trial's plots with their samples, media files and attribute values. */
	PlotsAndTraitInstances collectPlotsFor(Trial trial, SampleGroupChoice sampleGroupChoice,
			WithPlotAttributesOption withPlotAttributes,
			ProgressUpdater progressUpdater) throws IOException;

	PlotsAndTraitInstances collectPlotsFor(Trial trial, SampleGroupChoice sampleGroupChoice,
			WithPlotAttributesOption withPlotAttributes,
			WithTraitOption withTraitOption,
			ProgressUpdater progressUpdater) throws IOException;

	boolean getAnySpecimensForTrials(int[] trialIds) throws IOException;

	int getSpecimenCount(Trial trial) throws IOException;

	void visitSpecimensForTrial(int trialId, Predicate<Specimen> visitor) throws IOException;

	void saveSpecimen(Specimen specimen, boolean setDateChanged) throws IOException;

	/** Adds a specimen to the plot with an unscored sample for each trait instance. */
	Pair<Specimen, List<Sample>> addNewSpecimenToPlot(Trial trial, Plot plot, Set<TraitInstance> traitInstances)
	throws IOException;

	void setSpecimenIsAlive(Plot plot, int specimenNumber, boolean plantIsAlive) throws IOException;

	// --- plot attributes

	List<PlotAttribute> getAllPlotAttributesForTrial(int trialId) throws IOException;

	PlotAttributeValue getPlotAttributeValue(int plotAttributeValueId) throws IOException;

	List<PlotAttributeValue> getPlotAttributeValues(int trialId, int plotId) throws IOException;

	Either<? extends Throwable, Boolean> visitPlotAttributesForTrial(int trialId,
			TrialItemVisitor<PlotAttribute> visitor);

	Either<? extends Throwable, Boolean> visitPlotAttributeValuesForTrial(int trialId,
			TrialItemVisitor<PlotAttributeValue> visitor);

	// --- samples

	void saveSample(Sample sample) throws IOException;

	void saveSample(Sample sample, boolean updateDateChangedInKDS) throws IOException;

	void saveMultipleSamples(Collection<? extends Sample> samples, boolean updateDateChangedInKDS)
	throws IOException;

	void visitSamplesForTrial(SampleGroupChoice sampleGroupChoice, int trialId, SampleOrder sampleOrder,
			TrialItemVisitor<Sample> sampleVisitor) throws IOException;

	void visitScoredSamplesForTrait(int traitId, Predicate<Sample> visitor) throws IOException;

	Map<Trait, Integer> getSampleCountsByTrait(int trialId) throws IOException;

	Map<Trait, Integer> getSampleCountsByTrait(int trialId, Class<? extends Sample> sampleClass) throws IOException;

	// --- media files

	void addMediaFile(SampleGroupChoice sampleGroupChoice, Trial trial, Plot plot, Integer specimenNumber,
			File imageFile) throws IOException;

	void addMediaFileRecord(MediaFileRecord mfr) throws IOException;

	/** Removes the record and its file. */
	void removeMediaFileRecord(MediaFileRecord mfr) throws IOException;

	/** Existing media files of a plot by specimen number; the others go to missingFileConsumer. */
	Map<Integer, List<File>> getMediaFilesBySpecimenNumber(SampleGroupChoice sampleGroupChoice,
			int trialId, Plot plot,
			Closure<Pair<WhyMissing, String>> missingFileConsumer) throws IOException;

	void visitTrialMediaFileRecords(SampleGroupChoice sampleGroupChoice, int trialId,
			Predicate<MediaFileRecord> visitor) throws IOException;

	void visitTrialMediaFileRecords(SampleGroupChoice sampleGroupChoice, Trial trial, Plot plot,
			int specimenNumber, Predicate<MediaFileRecord> visitor) throws IOException;

	// --- bundles

	void addNewTraitBundle(List<Trait> traits, String bundleName);

	void addNewTagBundle(List<Tag> tags, String bundleName);

	void addTraitsToBundle(List<Trait> traits, TraitBundle bundle);

	void addTagsToBundle(List<Tag> tags, TagBundle tagsBundle);

	void removeTraitsFromBundle(List<Trait> traits, TraitBundle bundle) throws IOException;

	void removeTagsFromBundle(List<Tag> tags, TagBundle bundle) throws IOException;

	void deleteTraitBundle(TraitBundle bundle) throws IOException;

	void deleteTagBundle(TagBundle bundle) throws IOException;

	List<Trait> getTraitsFromBundle(TraitBundle traitBundle) throws IOException;

	List<Tag> getTagsForBundle(TagBundle tagBundle) throws IOException;

	/** @return the number visited, negative when the visitor stopped early */
	int visitAllTraitBundles(Predicate<TraitBundle> visitor) throws IOException;

	/** @return right: the number visited, negative when the visitor stopped early */
	Either<? extends Throwable, Integer> getTagBundles(
			Transformer<TagBundle, Either<? extends Throwable, Boolean>> tagBundleVisitor);

	// --- plot visit lists (files beside the database)

	PlotVisitListInfo getPlotVisitListInfo(int trialId) throws IOException;

	void savePlotVisitListInfo(PlotVisitListInfo info) throws IOException;

	void removePlotVisitListInfo(int trialId);

	// --- import and export

	Either<ImportError, TraitImportTransactions> importTraitsFile(Context context, File file,
			ProgressReporter progressReporter);

	/** @return right: the number of tags added */
	Either<ImportError, Integer> importTagsFile(Context context, File file, ProgressReporter progressReporter);

	/** @return right: the number of specimens added */
	Either<ImportError, Integer> importSpecimensFile(Context context, File file, Trial trial,
			ProgressReporter progressReporter);

	/** Imports the remaining lines of a trial CSV whose heading phi has read. */
	Either<ImportError, TrialImportPlotItemConsumer> importTrialOnBackGroundThread(String trialName,
			Date importMeasuredDateTime,
			Factory<Sample> sampleFactory,
			PlotIdentCollector plotIdentCollector,
			TraitNameStyle traitNameStyle,
			ParsedHeadingInfo<Plot> phi,
			CancelChecker cancelChecker,
			ProgressReporter progressReporter,
			TrialAddon trialAddon);

	<In, Out> Pair<String, Long> exportTrialDetails(int databaseVersionForExport,
			SampleGroupChoice sampleGroupChoice,
			TrialExportParams trialExportParams,
			ExportOutputHelper<In, Out> exportOutputHelper,
			UnscoredSampleEmitter unscoredSampleEmitter) throws IOException;

	/** @param onOutfileCreated receives the output once it is written */
	<In, Out> Pair<String, Long> exportTrialDetails(int databaseVersionForExport,
			SampleGroupChoice sampleGroupChoice,
			TrialExportParams trialExportParams,
			ExportOutputHelper<In, Out> exportOutputHelper,
			UnscoredSampleEmitter unscoredSampleEmitter,
			Closure<Out> onOutfileCreated) throws IOException;
}
