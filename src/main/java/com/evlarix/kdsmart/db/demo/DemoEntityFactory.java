/*
 * Stores the demo data one entity at a time. The ids filled in by one add are read by later steps:
 * the demo builder uses the trial id for plots, and the plot id for specimens, plot attribute
 * values and samples. So tags and traits go in first, and each plot is added before its specimens
 * and samples. The getters let the builder find stored rows again; for example, getAllTraits
 * returns the traits with their ids so that samples can reference them.
 */
package com.evlarix.kdsmart.db.demo;

import com.evlarix.android.CancelChecker;
import com.evlarix.kdsmart.db.ImportTrialResult;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading;
import com.evlarix.kdsmart.db.csvio.ImportDataProvider;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.PlotIdentCollector;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.util.ProgressReporter;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * How the demo data gets into a database: each add stores a new entity and sets its id.
 */
public interface DemoEntityFactory {

	void addTag(Tag tag) throws IOException;

	List<Tag> getAllTags() throws IOException;

	void addTrait(Trait trait) throws IOException;

	List<Trait> getAllTraits() throws IOException;

	void addTrial(Trial trial) throws IOException;

	/**
	 * Writes back changes to a trial already added, such as the plot-ident summary and option the
	 * demo builder can compute only after all plots are stored.
	 */
	void updateTrial(Trial trial) throws IOException;

	void addTrialAttribute(TrialAttribute trialAttribute) throws IOException;

	void addPlotAttribute(PlotAttribute plotAttribute) throws IOException;

	PlotAttribute getPlotAttributesForTrialByName(int trialId, String attributeName) throws IOException;

	void addPlotAttributeValue(PlotAttributeValue plotAttributeValue) throws IOException;

	/** Also attaches the tags whose labels the plot carries. */
	void addPlot(Plot plot) throws IOException;

	/** Also attaches the tags whose labels the specimen carries. */
	void addSpecimen(Plot plot, Specimen specimen) throws IOException;

	void addTraitInstance(TraitInstance traitInstance) throws IOException;

	/**
	 * The sample arrives with trial, plot, specimen number (0 for the plot), trait id and instance
	 * number set; the demo builder sets a value and measure time only when it generates scores.
	 */
	void addSample(Sample sample) throws IOException;

	/**
	 * Imports a trial CSV as a new trial named after trial.
	 */
	Either<ImportError, ImportTrialResult> loadCsvTrial(Trial trial,
			Date importMeasuredDateTime,
			ImportDataProvider importDataProvider,
			PlotIdentCollector plotIdentCollector,
			TraitNameStyle traitNameStyle,
			Pair<String, ImportAsHeading.ImportAs>[] headingMap,
			CancelChecker cancelChecker,
			ProgressReporter progressReporter) throws IOException;
}
