/*
 * Matches plots from an imported work package to plots already stored for a database trial, and
 * creates database plots for imported ones that have no match. The constructor indexes the import
 * plots by their own id and by a key built from user plot id and/or column and row. It then walks
 * the trial's database plots and links each one whose key matches an import plot. Lookups by
 * import plot id return the linked database plot, creating and saving one with tags from the
 * TagStore when asked. The link map they fill is what visitDatabasePlots walks.
 */
package com.evlarix.kdsmart.kdxs.wpsupp;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trial;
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

public class CombinedPlotStore {

    /**
     * Keys only contain the parts the given trial uses, so a database plot and an import plot
     * match only when both trials use the same parts and the values agree. If a trial uses neither
     * part, every plot gets the empty key.
     */
    class PlotKeyFactory {
        private final boolean hasXandY;
        private final boolean hasUserPlotId;

        PlotKeyFactory(Trial trial) {
            PlotIdentSummary pis = trial.getPlotIdentSummary();
            // User plot ids count as present when the trial's plotIdentRange is not empty.
            hasUserPlotId = !pis.plotIdentRange.isEmpty();
            hasXandY = pis.hasXandY();
        }
        /**
         * For example, user plot id 12 at column 3, row 4 gives "12:3,4". With only user ids it
         * gives "12:", and with only coordinates it gives "3,4".
         */
        public String makePlotKey(Plot plot) {
            StringBuilder sb = new StringBuilder();
            if (hasUserPlotId) {
                sb.append(plot.getUserPlotId()).append(":");
            }
            if (hasXandY) {
                sb.append(plot.getPlotColumn()).append(",").append(plot.getPlotRow());
            }
            return sb.toString();
        }
    }


    /**
     * Passed as the removed-tags argument when a newly created plot's comments are saved, since a
     * new plot has nothing to remove.
     */
    private final static Set<Tag> NO_REMOVED_TAGS = Collections.emptySet();

    private final Map<Integer,Plot> importPlotByPlotId = new HashMap<Integer, Plot>();
    /**
     * Keyed by import plot id. The constructor fills it with matched database plots, and
     * getDbPlotFromImportPlotId adds plots it creates.
     */
    private final Map<Integer,Plot> dbPlotByImportPlotId = new HashMap<Integer, Plot>();
    private TagStore tagStore;
    private WorkPackage workPackage;
    private final int dbTrialId;
    private final KDSmartDatabase kdsdb;
    private final PlotKeyFactory dbPlotKeyFactory, importPlotKeyFactory;

    public CombinedPlotStore(KDSmartDatabase kdsdb, Trial dbTrial, WorkPackage wp, TagStore tagStore)
    throws IOException {
        this.kdsdb = kdsdb;
        this.tagStore = tagStore;
        dbTrialId = dbTrial.getTrialId();
        this.workPackage = wp;

        dbPlotKeyFactory = new PlotKeyFactory(dbTrial);

        importPlotKeyFactory = new PlotKeyFactory(wp.trialInfo.trial);

        // If two import plots share a key, the later one replaces the earlier here, so database
        // plots can only link to the later one.
        final Map<String,Plot> importPlotByKey = new HashMap<String, Plot>();
        for (Plot importPlot : workPackage.plots) {
            importPlotByPlotId.put(importPlot.getPlotId(), importPlot);
            String plotKey = importPlotKeyFactory.makePlotKey(importPlot);
            importPlotByKey.put(plotKey, importPlot);
        }

        TrialItemVisitor<Plot> plotVisitor = new TrialItemVisitor<Plot>() {

            @Override
            public void setExpectedItemCount(int count) {
                // ignore
            }

            // Database plots with no matching import key are not recorded, so visitDatabasePlots
            // never reaches them.
            @Override
            public boolean consumeItem(Plot dbPlot) throws IOException {
                String plotKey = dbPlotKeyFactory.makePlotKey(dbPlot);
                Plot importPlot = importPlotByKey.get(plotKey);
                if (importPlot != null) {
                    dbPlotByImportPlotId.put(importPlot.getPlotId(), dbPlot);
                }
                return true;
            }
        };

        // Plots are read without tags or plot attributes, because only the key fields are used.
        kdsdb.visitPlotsForTrial(dbTrial.getTrialId(), SampleGroupChoice.NO_TAGS_SAMPLE_GROUP,
                KDSmartDatabase.WithPlotAttributesOption.WITHOUT_PLOT_ATTRIBUTES,
                plotVisitor);
    }


    /**
     * Holds import plot ids already reported as missing, so each missing id yields an error
     * message only on its first lookup. Later lookups of that id return a right holding null.
     */
    private final Set<Integer> missingPlotIds = new HashSet<Integer>();

    /**
     * Always creates a missing database plot. A left result is appended to the work package's
     * errors and null is returned instead.
     */
    public Plot getDbPlotFromImportPlotId(int importPlotId, WorkPackageImportHelper importHelper)
    throws IOException {
        Plot result = null;

        Either<String, Plot> either = getDbPlotFromImportPlotId(importPlotId,importHelper,true);
        if (either.isLeft()) {
            workPackage.errors.add(either.left());
        }
        else {
            result = either.right();
        }
        return result;
    }

    /**
     * Outcomes: an unknown id gives a left message the first time and right(null) after that. A
     * linked id gives right(that plot). An unlinked id gives right(new plot) when createIfMissing
     * is set, else right(null).
     */
    public Either<String, Plot> getDbPlotFromImportPlotId(int importPlotId, WorkPackageImportHelper importHelper, boolean createIfMissing)
    throws IOException {
        Plot dbPlot = null;
        Plot importPlot = importPlotByPlotId.get(importPlotId);
        if (importPlot == null) {
            if (missingPlotIds.add(importPlotId)) {
                // First time
                return Either.left("Missing Import Plot#"+importPlotId);
            }
        }
        else {
            dbPlot = dbPlotByImportPlotId.get(importPlot.getPlotId());
            if (dbPlot == null && createIfMissing) {
                dbPlot = createDbPlotForImportPlot(importHelper, importPlot);
                // Caching the created plot makes later lookups of the same import id reuse it
                // instead of saving another copy.
                dbPlotByImportPlotId.put(importPlot.getPlotId(), dbPlot);
            }
        }
        return Either.right(dbPlot);
    }


    /**
     * Copies the import plot's fields into a new plot for the database trial, but not its plot id.
     * Tags are resolved first, which may add new tags to the database. Every tag is filed under
     * the helper's single sample group id. After the plot is saved, the same tags are recorded
     * through setPlotComments, with the plot acting as its own organism.
     */
    public Plot createDbPlotForImportPlot(WorkPackageImportHelper importHelper, Plot importPlot)
    throws IOException {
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

        plot.setUserPlotId(importPlot.getUserPlotId());

        int sampleGroupId = importHelper.getSampleGroupId();
        Map<Integer,List<Tag>> tagsBySampleGroupId = new HashMap<Integer,List<Tag>>();
        tagsBySampleGroupId.put(sampleGroupId, tags);

        plot.setTagsUsing(tagsBySampleGroupId);

        kdsdb.savePlot(plot, false);

        kdsdb.setPlotComments(plot,PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT, plot,
                sampleGroupId, tags, NO_REMOVED_TAGS);

        Plot dbPlot = plot;

        return dbPlot;
    }


    /**
     * Only linked plots (matched or created) are visited. The order follows the hash map, so it is
     * not fixed.
     */
    public void visitDatabasePlots(Closure<Plot> plotVisitor) {
        for (Plot dbPlot : dbPlotByImportPlotId.values()) {
            plotVisitor.execute(dbPlot);
        }
    }

}
