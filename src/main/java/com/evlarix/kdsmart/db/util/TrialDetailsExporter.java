/*
 * Writes one trial, read through a TrialExportHelper, either as two UTF-8 CSV files (plot scores
 * and specimen scores) or as a single .kdx work package. exportTrialDetails first loads the trial
 * info, the plots and the trait instances, including calculated ones, then picks the branch by
 * exportFor. The CSV branch tells the UnscoredSampleEmitter every plot, trait instance and written
 * sample, so it can emit the unscored samples after the database ones. The work-package branch
 * gathers everything into a WorkPackage, writes it as JSON to a temporary file and copies that
 * into the output. check turns failures reported through Either into IOException.
 */
package com.evlarix.kdsmart.db.util;

import android.util.Log;

import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.csvio.CsvEmittingSampleVisitor;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.kdsmart.kdxs.WorkPackage;
import com.evlarix.kdsmart.kdxs.WorkPackageWriter;
import com.evlarix.kdsmart.util.ImportExportOption;
import com.evlarix.util.Either;
import com.evlarix.util.LogProviderImpl;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Exports one trial: its scores as CSV files (CsvEmittingSampleVisitor), or the whole trial as a
 * work package (WorkPackageWriter) that WorkPackageReader reads back in its JSON form.
 */
public class TrialDetailsExporter {

	private static final String TAG = "TrialDetailsExporter";

	/**
	 * Dates in the JSON entries carry a zone offset, which WorkPackageReader expects from export
	 * version 3 on.
	 */
	private static final int EXPORT_VERSION = 3;

	/**
	 * The form of the entries in a work package.
	 */
	public enum CsvOrJson {
		CSV(".csv"),
		JSON(".json");

		private final String suffix;

		CsvOrJson(String suffix) {
			this.suffix = suffix;
		}

		public String getSuffix() {
			return suffix;
		}
	}

	private final SampleGroupChoice sampleGroupChoice;
	private final int trialId;
	/**
	 * Held untyped; exportTrialDetails casts it to the output helper's In type without a check, so
	 * a value of the wrong type fails only where the helper uses it.
	 */
	private final Object destinationFolder;
	private final String filename;
	private final ImportExportOption exportFor;
	private final boolean emitDownloadedId;
	private final boolean useISO8601dateFormatForCSV;
	private final TrialExportHelper exportHelper;

	/**
	 * @param plantingDate not needed: the CSV columns take the trial's own
	 * @param destinationFolder the folder, handed to the ExportOutputHelper as its In
	 * @param filename the output name without suffix
	 * @param exportFor KDXPLORE: the whole trial as a work package, NAME.kdx; else the scores of the
	 * plots in NAME.csv and of the specimens in NAME-specimens.csv
	 */
	public TrialDetailsExporter(SampleGroupChoice sampleGroupChoice,
			int trialId,
			Date plantingDate,
			Object destinationFolder,
			String filename,
			ImportExportOption exportFor,
			boolean emitDownloadedId,
			boolean useISO8601dateFormatForCSV,
			TrialExportHelper exportHelper)
	{
		this.sampleGroupChoice = sampleGroupChoice;
		this.trialId = trialId;
		this.destinationFolder = destinationFolder;
		this.filename = filename;
		this.exportFor = exportFor;
		this.emitDownloadedId = emitDownloadedId;
		this.useISO8601dateFormatForCSV = useISO8601dateFormatForCSV;
		this.exportHelper = exportHelper;
	}

	/**
	 * @return the output (the .kdx, or the plots CSV) and the number of samples exported
	 */
	public <In, Out> Pair<Out, Long> exportTrialDetails(ExportOutputHelper<In, Out> outputHelper,
			UnscoredSampleEmitter unscoredSampleEmitter)
	throws IOException
	{
		// A missing trial fails before any output is created.
		TrialInfo trialInfo = exportHelper.getTrialInfo(trialId);
		if (trialInfo == null) {
			throw new IOException("No Trial with id=" + trialId);
		}

		// Kept in visiting order, which becomes the order of the collectPlot calls and of
		// wp.plots.
		final Map<Integer, Plot> plotById = new LinkedHashMap<>();
		// consumeItem returns true for every plot; a failure of the visit comes back as Left and
		// check rethrows it.
		check(exportHelper.visitPlotsForTrial(trialId, new TrialItemVisitor<Plot>() {
			@Override
			public void setExpectedItemCount(int count) {
			}

			@Override
			public boolean consumeItem(Plot plot) {
				plotById.put(plot.getPlotId(), plot);
				return true;
			}
		}));

		final List<TraitInstance> traitInstances = new ArrayList<>();
		// true asks for the calculated trait instances as well.
		exportHelper.visitTraitInstancesForTrial(trialId, true, ti -> traitInstances.add(ti));

		@SuppressWarnings("unchecked")
		In folder = (In) destinationFolder;

		// Only KDXPLORE gives a work package; every other option gives the CSV pair.
		if (ImportExportOption.KDXPLORE == exportFor) {
			return exportWorkPackage(outputHelper, folder, trialInfo, plotById, traitInstances);
		}
		return exportCsv(outputHelper, folder, unscoredSampleEmitter, trialInfo, plotById, traitInstances);
	}

	private <In, Out> Pair<Out, Long> exportCsv(ExportOutputHelper<In, Out> outputHelper, In folder,
			final UnscoredSampleEmitter unscoredSampleEmitter,
			TrialInfo trialInfo, Map<Integer, Plot> plotById, List<TraitInstance> traitInstances)
	throws IOException
	{
		// The emitter's order is plots and trait instances first, then the written samples, then
		// emitSamples.
		for (Plot plot : plotById.values()) {
			unscoredSampleEmitter.collectPlot(plot);
		}
		for (TraitInstance ti : traitInstances) {
			unscoredSampleEmitter.collectTraitInstance(ti);
		}

		// Only this plots output is returned; the specimens output is written but not returned.
		Out plotsOutput = outputHelper.createOutput(folder, filename + ".csv");
		CsvWriter plotCsvWriter = openCsvWriter(outputHelper, plotsOutput);
		CsvWriter specimenCsvWriter = openCsvWriter(outputHelper, outputHelper.createOutput(folder, filename + "-specimens.csv"));

		final CsvEmittingSampleVisitor csvVisitor = new CsvEmittingSampleVisitor(plotCsvWriter, specimenCsvWriter,
				trialInfo.trial, false, plotById, trialInfo.plotAttributes, traitInstances);
		// A one-element array so the anonymous visitor can increment it; both database samples and
		// emitted unscored samples pass through this visitor, so both are counted.
		final long[] count = new long[1];
		TrialItemVisitor<Sample> emittedSampleVisitor = new TrialItemVisitor<Sample>() {
			@Override
			public void setExpectedItemCount(int n) {
			}

			@Override
			public boolean consumeItem(Sample sample) throws IOException {
				++count[0];
				return csvVisitor.consumeItem(sample);
			}
		};
		try {
			// Each database sample is recorded with the emitter before it is written, so
			// emitSamples can tell which plot and trait instance pairs had none.
			exportHelper.visitSamplesForTrial(sampleGroupChoice, trialId,
					SampleOrder.ALL_BY_PLOT_ID_THEN_TRAIT_ID_THEN_INSTANCE_NUMBER_ORDER_THEN_SPECIMEN_NUMBER,
					new TrialItemVisitor<Sample>() {
						@Override
						public void setExpectedItemCount(int n) {
						}

						@Override
						public boolean consumeItem(Sample sample) throws IOException {
							unscoredSampleEmitter.collectOutputSample(sample);
							return emittedSampleVisitor.consumeItem(sample);
						}
					});
			// Unscored samples go through the same counting visitor, after all the database
			// samples.
			unscoredSampleEmitter.emitSamples(trialId, emittedSampleVisitor);
		}
		finally {
			// In finally so the CSV visitor is closed even when a visit throws.
			csvVisitor.close();
		}
		// Duplicates are only logged; the export still returns normally.
		for (String key : unscoredSampleEmitter.getMultiplyOccurringKeys()) {
			Log.w(TAG, "More than one sample for " + key);
		}
		return new Pair<>(plotsOutput, count[0]);
	}

	private <In, Out> CsvWriter openCsvWriter(ExportOutputHelper<In, Out> outputHelper, Out output)
	throws IOException
	{
		// Always UTF-8, whatever the platform default charset.
		return new CsvWriterImpl(new OutputStreamWriter(outputHelper.openOutputStream(output), StandardCharsets.UTF_8));
	}

	private <In, Out> Pair<Out, Long> exportWorkPackage(ExportOutputHelper<In, Out> outputHelper, In folder,
			TrialInfo trialInfo, Map<Integer, Plot> plotById, List<TraitInstance> traitInstances)
	throws IOException
	{
		final WorkPackage wp = new WorkPackage();
		wp.exportVersion = EXPORT_VERSION;
		wp.databaseVersion = exportHelper.getDatabaseVersion();
		wp.kdsmartVersion = exportHelper.getKdsmartVersionCode();
		wp.trialInfo = trialInfo;

		// Only the traits the trial uses.
		Map<Integer, Trait> traitById = new HashMap<>();
		// Keyed by trait id, so several instances of one trait give one entry: instances 1 and 2
		// of trait 7 leave a single Trait for 7.
		for (TraitInstance ti : traitInstances) {
			traitById.put(ti.getTraitId(), ti.trait);
		}
		wp.traits = new ArrayList<>(traitById.values());
		wp.traitInstances = traitInstances;

		wp.tags = new ArrayList<>();
		// visitComments takes no trial id, so wp.tags is not limited to this trial.
		exportHelper.visitComments(tag -> wp.tags.add(tag));

		wp.plots = new ArrayList<>(plotById.values());

		wp.plotAttributeValues = new ArrayList<>();
		check(exportHelper.visitPlotAttributeValuesForTrial(trialId, new TrialItemVisitor<PlotAttributeValue>() {
			@Override
			public void setExpectedItemCount(int count) {
			}

			@Override
			public boolean consumeItem(PlotAttributeValue pav) {
				return wp.plotAttributeValues.add(pav);
			}
		}));

		wp.specimens = new ArrayList<>();
		exportHelper.visitSpecimensForTrial(trialId, specimen -> wp.specimens.add(specimen));

		wp.samples = new ArrayList<>();
		// Unordered is enough here; the cast requires the helper to hand over SampleImpl objects.
		exportHelper.visitSamplesForTrial(sampleGroupChoice, trialId, SampleOrder.ALL_UNORDERED,
				new TrialItemVisitor<Sample>() {
					@Override
					public void setExpectedItemCount(int count) {
					}

					@Override
					public boolean consumeItem(Sample sample) {
						return wp.samples.add((SampleImpl) sample);
					}
				});

		// Keyed as WorkPackageWriter looks them up: "column,row" when the trial has both, else the
		// user plot id.
		boolean hasXandY = trialInfo.trial.getPlotIdentSummary().hasXandY();
		// Plots with no media files are left out. For column 3, row 5 the key is "3,5"; without X
		// and Y the user plot id must be non-null.
		for (Plot plot : wp.plots) {
			Map<Integer, List<File>> files = exportHelper.getMediaFilesBySpecimenNumber(sampleGroupChoice, trialId, plot,
					missing -> Log.w(TAG, missing.first + ": " + missing.second));
			if (! files.isEmpty()) {
				String plotIdent = hasXandY
						? String.format((Locale) null, "%d,%d", plot.getPlotColumn(), plot.getPlotRow())
						: plot.getUserPlotId().toString();
				wp.specimenNumberAttachmentsByPlotIdent.put(plotIdent, files);
			}
		}

		// The writer looks plot attributes up by id through this map.
		Map<Integer, PlotAttribute> paById = new HashMap<>();
		for (PlotAttribute pa : trialInfo.plotAttributes) {
			paById.put(pa.getPlotAttributeId(), pa);
		}

		// WorkPackageWriter writes to a File, so the package is built in a temporary file and then
		// copied into the output stream.
		File tmpFile = File.createTempFile("export", ".kdx");
		try {
			new WorkPackageWriter(wp, traitById, paById).write(CsvOrJson.JSON,
					new LogProviderImpl(), emitDownloadedId, useISO8601dateFormatForCSV,
					trialInfo.trial.getTrialName(), tmpFile);

			Out output = outputHelper.createOutput(folder, filename + ".kdx");
			try (OutputStream os = outputHelper.openOutputStream(output)) {
				Files.copy(tmpFile.toPath(), os);
			}
			// The count is the number of samples in the package.
			return new Pair<>(output, (long) wp.samples.size());
		}
		finally {
			// Runs whether writing or copying succeeded or threw.
			tmpFile.delete();
		}
	}

	/**
	 * A Left holding an IOException is rethrown as is; any other Throwable is wrapped. A Right
	 * passes whatever its Boolean.
	 */
	private static void check(Either<? extends Throwable, Boolean> either) throws IOException {
		if (either.isLeft()) {
			Throwable t = either.left();
			throw t instanceof IOException ? (IOException) t : new IOException(t);
		}
	}
}
