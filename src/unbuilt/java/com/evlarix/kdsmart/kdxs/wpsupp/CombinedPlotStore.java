/*
 * Pairs each plot of an incoming work package with the matching plot already in the database
 * trial, so the import can find or create the database plot for an import plot id. The constructor
 * indexes import plots by id and by a position key, then walks the database trial's plots, builds
 * a key for each and records any match under the import plot's id. Later lookups read that map. An
 * import plot with no match can be turned into a new saved database plot, which is then cached.
 * Lookup errors go into the work package's error list.
 */
package com.evlarix.kdsmart.kdxs.wpsupp;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.PackageHelper;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.kdsmart.kdxs.WorkPackage;
import com.evlarix.kdsmart.kdxs.WorkPackageImportHelper;
import com.evlarix.util.Either;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Closure;

/**
 * Hangs onto the mapping of the current KDXS Plots to the New import before anything
 * changes so that the actual import can create the Mapping of import Plot to the 
 * newly visited database Plots. 
 * 
 */
public class CombinedPlotStore {
	
	/**
	 * Builds the string used to match plots between two trials; which parts go into a key is fixed
	 * per trial from its plot ident summary.
	 */
	class PlotKeyFactory {

		private final boolean hasXandY;
		private final boolean hasUserPlotId;
		private final boolean hasBlockId;

		PlotKeyFactory(Trial trial) {
			PlotIdentSummary pis = trial.getPlotIdentSummary();
			hasUserPlotId = !pis.plotIdentRange.isEmpty();
			hasXandY = pis.hasXandY();
			hasBlockId = pis.getIsUsedForBlocks();
		}
		
		/**
		 * For user plot id 12, column 3, row 5 the key is "12:3,5". With an empty plot ident range
		 * it is "3,5". With neither part it is empty, so all such plots share one key.
		 */
		public String makePlotKey(Plot plot) {
			StringBuilder sb = new StringBuilder();
			if (hasUserPlotId) {
				sb.append(plot.getUserPlotId()).append(":");
			}
			if (hasXandY) {
				sb.append(plot.getPlotColumn()).append(",")
				.append(plot.getPlotRow());
			}
			return sb.toString();
		}
		
		/**
		 * For block 2, column 3, row 5 the key is "2,3,5"; it is empty when the trial's summary
		 * does not mark blocks as used.
		 */
		public String makePlotKey(Plot importPlot, int z) {
			StringBuilder sb = new StringBuilder();
			if (hasBlockId) {
				sb.append(z).append(",")
				.append(importPlot.getPlotColumn()).append(",")
				.append(importPlot.getPlotRow());
			}
			return sb.toString();
		}
	}
	
	private static final Set<Tag> NO_REMOVED_TAGS = Collections.emptySet();
	
	/**
	 * Import plots by their own plot id, filled once in the constructor.
	 */
	private final Map<Integer, Plot> importPlotByPlotId = new HashMap<Integer, Plot>();
	/**
	 * Database plot for each import plot id, filled by key matches in the constructor and by plots
	 * created on demand.
	 */
	private final Map<Integer, Plot> dbPlotByImportPlotId = new HashMap<Integer, Plot>();
	
	private final PlotKeyFactory dbPlotKeyFactory;
	private final PlotKeyFactory importPlotKeyFactory;

	private TagStore tagStore;
	private WorkPackage workPackage;
	private final int dbTrialId;
	private final KDSmartDatabase kdsdb;
	
	public CombinedPlotStore(
			final KDSmartDatabase kdsdb,
			TrialInfo dbTrialInfo,
			WorkPackage wp,
			TagStore tagStore) throws IOException {
		this.kdsdb = kdsdb;
		this.tagStore = tagStore;
		this.dbTrialId = dbTrialInfo.trial.getTrialId();
		this.workPackage = wp;
		// Each trial gets its own key factory, since the two trials may record different plot
		// identifiers.
		this.dbPlotKeyFactory = new PlotKeyFactory(dbTrialInfo.trial);
		this.importPlotKeyFactory = new PlotKeyFactory(wp.trialInfo.trial);
		
		final Map<String,Plot> importPlotByKey = new HashMap<String, Plot>();
		String plotKey = "";
		for (Plot importPlot : workPackage.plots) {
			importPlotByPlotId.put(importPlot.getPlotId(), importPlot);
			
			// Import keys use the block form whenever the import trial marks blocks as used.
			if (workPackage.trialInfo.trial.getPlotIdentSummary().getIsUsedForBlocks()) {
				int z = importPlot.getPlotBlock();
				plotKey = importPlotKeyFactory.makePlotKey(importPlot, z);
			}
			else {
				plotKey = importPlotKeyFactory.makePlotKey(importPlot);
			}
			// Import plots with the same key overwrite one another, so only the last one put can
			// be matched.
			importPlotByKey.put(plotKey, importPlot);
		}
		
		TrialItemVisitor<Plot> plotVisitor = new TrialItemVisitor<Plot>() {

			@Override
			public void setExpectedItemCount(int count) {
			}

			@Override
			public boolean consumeItem(Plot dbPlot) throws IOException {
				String plotKey = "";
				// Database keys pick the block form from the plot's own block value, not from the
				// trial flag; a block of -1 or less uses the plain form.
				if (dbPlot.getPlotBlock() > -1) {
					plotKey = dbPlotKeyFactory.makePlotKey(dbPlot, dbPlot.getPlotBlock());
				}
				else {
					plotKey = dbPlotKeyFactory.makePlotKey(dbPlot);
				}
				Plot importPlot = importPlotByKey.get(plotKey);
				// A database plot whose key has no import plot is not recorded.
				if (importPlot != null) {
					dbPlotByImportPlotId.put(importPlot.getPlotId(), dbPlot);
				}
				return true;
			}
		};
		
		// Walks the database trial's plots with their attributes loaded, passing each to the
		// visitor above.
		kdsdb.visitPlotsForTrial(dbTrialInfo.trial.getTrialId(), SampleGroupChoice.NO_TAGS_SAMPLE_GROUP, 
				KDSmartDatabase.WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES, plotVisitor);
		
	}
	
	/**
	 * Import plot ids already reported as missing, so each is reported once.
	 */
	private final Set<Integer> missingPlotIds = new HashSet<Integer>();
	
	/**
	 * Always creates a database plot when none is matched; a lookup error is added to the work
	 * package's errors and null is returned.
	 */
	public Plot getDbPlotFromImportPlotId(
			int importPlotId,
			WorkPackageImportHelper importHelper) throws IOException {
		Plot result = null;
		Either<String,Plot> either = getDbPlotFromImportPlotId(importPlotId, importHelper, true);
		if (either.isLeft()) {
			workPackage.errors.add(either.left());
		}
		else {
			result = either.right();
		}
		return result;
	}
	
	/**
	 * An unknown import plot id gives a Left error the first time and Right(null) after that. A
	 * known id gives its matched or cached plot, or a newly saved one when createIfMissing is set.
	 * With createIfMissing false and no match it gives Right(null).
	 */
	public Either<String,Plot> getDbPlotFromImportPlotId(
			int importPlotId,
			WorkPackageImportHelper importHelper,
			boolean createIfMissing) throws IOException {
		
		Plot dbPlot = null;
		
		Plot importPlot = importPlotByPlotId.get(importPlotId);
		if (importPlot == null) {
			// Only the first lookup of a missing plot id is reported
			if (missingPlotIds.add(importPlotId)) {
				return Either.left("Missing Import Plot#" + importPlotId);
			}
		}
		else {
			dbPlot = dbPlotByImportPlotId.get(importPlot.getPlotId());
			if (dbPlot == null && createIfMissing) {
				dbPlot = createDbPlotForImportPlot(importHelper, importPlot);
				// Caching here means a second call for the same id returns this plot instead of
				// saving another.
				dbPlotByImportPlotId.put(importPlot.getPlotId(), dbPlot);
			}
		}
		
		return Either.right(dbPlot);
	}

	/**
	 * Copies the import plot's fields and attribute values into a new plot for the database trial,
	 * saves it, then writes its tags under the helper's sample group. The new plot is not added to
	 * the lookup map here.
	 */
	public Plot createDbPlotForImportPlot(
			WorkPackageImportHelper importHelper,
			Plot importPlot) throws IOException {
		
		List<Tag> tags = tagStore.collectOrCreateNewDbTags(importPlot);
		
		Plot plot = new Plot();
		
		plot.setTrialId(dbTrialId);
		
		plot.setBarcode(importPlot.getBarcode());
		plot.setDateChangedInKDS(importPlot.getDateChangedInKDS());
		plot.setWhenDeactivated(importPlot.getWhenDeactivated());
		plot.setIdDownloaded(importPlot.getIdDownloaded());
		plot.setNote(importPlot.getNote());
		plot.setPlantingDate(importPlot.getPlantingDate());
		plot.setPlotColumn(importPlot.getPlotColumn());
		plot.setPlotRow(importPlot.getPlotRow());
		plot.setPlotType(importPlot.getPlotType());
		plot.setPlotBlock(importPlot.getPlotBlock());
		plot.setUserPlotId(importPlot.getUserPlotId());
		
		PackageHelper.setPlotAttributeValues(plot, importPlot.getPlotAttributeValues());

		int sampleGroupId = importHelper.getSampleGroupId();
		Map<Integer,List<Tag>> tagsBySampleGroupId = new HashMap<Integer, List<Tag>>();
		tagsBySampleGroupId.put(sampleGroupId, tags);
		plot.setTagsUsing(tagsBySampleGroupId);
		
		kdsdb.savePlot(plot, false);
		
		// The removed-tag set is empty, since the plot has just been created.
		kdsdb.setPlotTags(plot, PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT, plot, sampleGroupId, tags, NO_REMOVED_TAGS);
		
		return plot;
	}
	
	/**
	 * Hands each matched or created database plot to the closure, in the hash map's unspecified
	 * order.
	 */
	public void visitDatabasePlots(Closure<Plot> plotVisitor) {
		for (Plot dbPlot : dbPlotByImportPlotId.values()) {
			plotVisitor.execute(dbPlot);
		}
	}
}
