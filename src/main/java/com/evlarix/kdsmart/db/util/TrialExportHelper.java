/*
 * Database reads that TrialDetailsExporter calls to export a trial: trial info, plots, plot
 * attribute values, trait instances, specimens, samples, media files and tags. Plots and plot
 * attribute values report failure as an Either Left; the other reads throw IOException.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Predicate;

/**
 * What TrialDetailsExporter reads from the database.
 */
public interface TrialExportHelper {

	int getKdsmartVersionCode();

	int getDatabaseVersion();

	TrialInfo getTrialInfo(int trialId) throws IOException;

	Iterable<Trait> getTraits() throws IOException;

	/**
	 * The exporter asks for plot, trait, instance and specimen order for CSV, and no order for a
	 * work package.
	 */
	void visitSamplesForTrial(SampleGroupChoice sampleGroupChoice, int trialId, SampleOrder sampleOrder,
			TrialItemVisitor<Sample> sampleTrialItemVisitor) throws IOException;

	/**
	 * Keys are specimen numbers; each file that cannot be used goes to missingFileConsumer with
	 * its reason. The exporter treats an empty map as no media.
	 */
	Map<Integer, List<File>> getMediaFilesBySpecimenNumber(SampleGroupChoice sampleGroupChoice, int trialId, Plot plot,
			Closure<Pair<WhyMissing, String>> missingFileConsumer) throws IOException;

	/**
	 * The plots come with their plot attribute values and specimens.
	 */
	Either<? extends Throwable, Boolean> visitPlotsForTrial(int trialId, TrialItemVisitor<Plot> visitor);

	Either<? extends Throwable, Boolean> visitPlotAttributeValuesForTrial(int trialId,
			TrialItemVisitor<PlotAttributeValue> visitor);

	/**
	 * With true, calculated trait instances are visited as well.
	 */
	void visitTraitInstancesForTrial(int trialId, boolean withCalculatedTraitInstances,
			Predicate<TraitInstance> traitInstanceVisitor) throws IOException;

	void visitSpecimensForTrial(int trialId, Predicate<Specimen> visitor) throws IOException;

	/**
	 * The closure is called once for each tag.
	 */
	void visitComments(Closure<Tag> commentVisitor) throws IOException;
}
