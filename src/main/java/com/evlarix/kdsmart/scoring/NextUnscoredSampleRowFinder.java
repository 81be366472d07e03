package com.evlarix.kdsmart.scoring;

import android.util.Log;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleStore;
import com.evlarix.util.Pair;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.PredicateUtils;

/**
 * Finds the next sample needing a score after a given one: first later in the same plot, then in
 * later groups. As it goes, it moves the list's visit position to whatever it finds.
 */
public class NextUnscoredSampleRowFinder {

    /**
     * plotIndexInGroup is null when the match is on the starting sample's own plot. nGroupsMoved
     * is 0 when the match is within the starting group.
     */
    public static class UnscoredSampleSearchResult {
        public final Sample sample;
        public final Integer plotIndexInGroup;
        public final int nGroupsMoved;


        UnscoredSampleSearchResult(Sample s, Integer i, int nMoved) {
            sample = s;
            plotIndexInGroup = i;
            nGroupsMoved = nMoved;
        }
    }

    @SuppressWarnings({ "unused", "FieldCanBeLocal" })
    private String TAG = "ScoreNextSampleRow";

    private final PlotVisitList plotVisitList;
    private GroupPlotDirection newDirection;
    private GroupPlotDirection oldDirection;

    public NextUnscoredSampleRowFinder(PlotVisitList pvl) {
        plotVisitList = pvl;
    }

    public GroupPlotDirection getNewDirection() {
        return newDirection;
    }

    public GroupPlotDirection getOldDirection() {
        return oldDirection;
    }

    /**
     * Already-scored samples are rejected without consulting the trait instance store. Only
     * unscored samples that the store accepts pass.
     */
    private final Predicate<Sample> sampleNotScoredAndUsedForScoring = new Predicate<Sample>() {
        @Override
        public boolean evaluate(Sample sample) {
            return sample.hasBeenScored()
                    ? false
                            : plotVisitList.getTraitInstanceStore().evaluate(sample);
        }
    };

    private GroupPlotDirection getGroupPlotDirection(int groupIndex) {
        PlotVisitGroup newGroup = plotVisitList.getPlotVisitGroupByIndex(groupIndex);
        return newGroup.walkSegment.groupPlotDirection;
    }

    /**
     * Move to the next score-required sample after the given one
     * and return the details of where it was found.
     * <p>
     * If there are no more score-required samples return null.
     *
     * @param sample the sample to search for something after this one.
     * @param other if non-null an additional predicate ANDed with the sampleNotScoredAndUsedForScoring predicate
     * @return UnscoredSampleSearchResult for the next score-required sample after the sample.
     */
    public UnscoredSampleSearchResult findNextScoreRequiredSample(Sample sample, Predicate<Sample> other) {

        Sample found = null;

        Predicate<Sample> usePredicate;
        if (other == null) {
            usePredicate = sampleNotScoredAndUsedForScoring;
        }
        else {
            usePredicate = PredicateUtils.andPredicate(sampleNotScoredAndUsedForScoring, other);
        }

        // Try to find the next unscored sample within the current plot.

        PlotVisitGroup pvg = plotVisitList.getPlotVisitGroupByPlotId(sample.getPlotId());

        Plot[] pl = pvg.getPlots();
        // Becomes true only once the starting sample itself is passed, matched by identity, so
        // unscored samples before it in the plot are never returned.
        boolean sample_after_this = false;

        int plotIndexInGroup = -1;

        // The counter advances for every plot, active or not, so plotIndexInGroup stays equal to
        // the array position.
        for (Plot p : pl) {
            ++plotIndexInGroup; // 0-based for first
            if (p != null && p.isActivated() && p.getPlotId() == sample.getPlotId()) {
                int specimenCount = p.getSpecimenCount(true);
                for (int i = 0; i < specimenCount; ++i) {
                    SampleStore sampleStore = p.getSampleStore(i);
                    // A null sample store ends the scan of this plot's remaining specimens.
                    if (sampleStore == null) {
                        break;
                    }
                    for (Sample s : sampleStore.getAllSamples()) {
                        if (!PlotVisitList.getSampleIsActive(p, s)) {
                            continue;
                        }
                        if (sample_after_this && usePredicate.evaluate(s)) {
                            PlotVisitPosition pvp = plotVisitList.getPlotVisitPosition();
                            if (sample.getPlotId() == p.getPlotId()) {
                                // On the same plot so record a null index
                                pvp.setCurrentSample(s);
                                return new UnscoredSampleSearchResult(s, null, 0);
                            }
                            pvp.plotIndexInGroup = plotIndexInGroup;
                            pvp.setCurrentSample(s);
                            return new UnscoredSampleSearchResult(s, plotIndexInGroup, 0);
                        }
                        if (s == sample) {
                            sample_after_this = true;
                        }
                    }
                }
            }
        }

        // INVARIANT: Not found within the current plot

        // Try to find the next unscored sample in successive groups.

        PlotVisitPosition pvp = plotVisitList.getPlotVisitPosition();
        int groupIndex = pvp.groupIndex;
        // oldDirection is only updated when the search leaves the current plot. If nothing is
        // found, newDirection keeps its previous value.
        oldDirection = getGroupPlotDirection(groupIndex);

        // Searches the rest of the current group after pvp first, then each later group from plot
        // index 0, stopping at getGroupCount().
        Pair<Integer, Sample> pair = plotVisitList.findUnscoredPlotIndexAndSampleInGroupAfter(pvp, usePredicate);

        while (pair == null) {
            ++groupIndex;
            if (groupIndex < plotVisitList.getGroupCount()) {
                pair = plotVisitList.findUnscoredPlotIndexAndSampleInGroup(groupIndex, 0, usePredicate);
            } else {
                break;
            }
        }

        // Nothing found up to the last group: the visit position is left untouched.
        if (pair == null) {
            return null;
        }

        found = pair.second;
        Log.d(TAG, "moveToNext: found " + found);

        // The position is reset to the start of groupIndex even when the match is still in the
        // starting group.
        PlotVisitPosition newPvp = plotVisitList.changePlotVisitPositionToStartOf(groupIndex);
        newDirection = getGroupPlotDirection(newPvp.groupIndex);

        newPvp.plotIndexInGroup = pair.first; // to choose the starting Plot within the group
        newPvp.setCurrentSample(found);

        int nGroupsMoved =  groupIndex - pvp.groupIndex;
        return new UnscoredSampleSearchResult(found, newPvp.plotIndexInGroup, nGroupsMoved);
    }
}
