/*
 * Collects the settings for building a plot visit list for one trial: visit order, plot grouping,
 * layout and locking flags, which plot attributes and trait instances feed plot info, and
 * field-view display choices. An instance starts from a trial id alone, or is copied from a
 * PlotVisitListInfo, with defaults put in for missing opacity, zoom and gradient.
 * addPlotAttributes can then add attribute names to both the plot-info and field-view name sets.
 */
package com.evlarix.kdsmart.scoring.setup;

import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.field.FieldZoom;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.field.OpacityChoice;
import com.evlarix.kdsmart.field.SearchSelection;
import com.evlarix.kdsmart.scoring.PlotVisitListInfo;
import com.evlarix.kdsmart.scoring.PlotsPerGroup;
import com.evlarix.util.VisitOrder2D;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PlotVisitListBuildParams {

    public final int trialId;
    public VisitOrder2D visitOrder;
    public PlotsPerGroup plotsPerGroup;
    public boolean leftHandedMode;
    public boolean lockScoredTraits;
    public boolean useWhiteBackground;

    /**
     * A HashSet, so a repeated attribute name is kept once and insertion order is not kept.
     */
    public final Set<String> plotAttributeNames = new HashSet<>();
    public final List<Integer> traitInstanceIdsForPlotInfo = new ArrayList<>();

    public FieldZoom fieldZoom;
    public OpacityChoice opacityChoice;
    public GradientChoice gradientChoice;
    public SearchSelection searchSelection;
    /**
     * A LinkedHashSet, so field-view attribute names keep the order they were added in while
     * duplicates are dropped.
     */
    public final Set<String> fieldViewPlotAttributeNames = new LinkedHashSet<>();
    public final Set<Integer> fieldViewTraitInstanceOptionIds = new HashSet<>();

    public Date showScoresOnOrAfter;

    /**
     * Only trialId is set; object fields stay null, the flags false and every collection empty.
     */
    public PlotVisitListBuildParams(int trialId) {
        this.trialId = trialId;
    }

    public PlotVisitListBuildParams(PlotVisitListInfo plotVisitListInfo) {
        this.trialId = plotVisitListInfo.trialId;
        this.visitOrder = plotVisitListInfo.visitOrder;
        this.plotsPerGroup = plotVisitListInfo.plotsPerGroup;
        this.leftHandedMode = plotVisitListInfo.leftHandedLayout;
        this.lockScoredTraits = plotVisitListInfo.lockScoredTraits;
        this.useWhiteBackground = plotVisitListInfo.useWhiteBackground;

        // Null lists in the source are skipped, so the matching collections here stay empty
        // instead of addAll failing on null.
        if (plotVisitListInfo.plotInfoPlotAttributeNames != null) {
            plotAttributeNames.addAll(plotVisitListInfo.plotInfoPlotAttributeNames);
        }
        if (plotVisitListInfo.plotInfoTraitInstanceIds != null) {
            traitInstanceIdsForPlotInfo.addAll(plotVisitListInfo.plotInfoTraitInstanceIds);
        }

        if (plotVisitListInfo.fieldViewPlotAttributeNames != null) {
            fieldViewPlotAttributeNames.addAll(plotVisitListInfo.fieldViewPlotAttributeNames);
        }

        // Opacity, zoom and gradient never stay null after this constructor, because a missing
        // source value is replaced by its class default; searchSelection and showScoresOnOrAfter
        // are copied as is and may be null.
        this.opacityChoice = plotVisitListInfo.opacityChoice == null ? OpacityChoice.DEFAULT_OPACITY_CHOICE : plotVisitListInfo.opacityChoice;
        this.fieldZoom = plotVisitListInfo.fieldZoom != null ? plotVisitListInfo.fieldZoom : FieldZoom.DEFAULT;
        this.gradientChoice = GradientChoice.DEFAULT_GRADIENT_CHOICE;
        if (plotVisitListInfo.gradientChoice != null) {
            this.gradientChoice = plotVisitListInfo.gradientChoice;
        }
        this.searchSelection = plotVisitListInfo.searchSelection;

        if (plotVisitListInfo.fieldViewTraitInstanceOptionIds != null) {
            fieldViewTraitInstanceOptionIds.addAll(plotVisitListInfo.fieldViewTraitInstanceOptionIds);
        }

        this.showScoresOnOrAfter = plotVisitListInfo.showScoresOnOrAfter;
    }

    /**
     * Each name is added to both the plot-info set and the field-view set, and a name already
     * present stays once in each; the list itself must be non-null for the loop.
     */
    public void addPlotAttributes(List<PlotAttribute> plotAttributes) {
        for (PlotAttribute pa : plotAttributes) {
            plotAttributeNames.add(pa.getPlotAttributeName());
            fieldViewPlotAttributeNames.add(pa.getPlotAttributeName());
        }
    }
}
