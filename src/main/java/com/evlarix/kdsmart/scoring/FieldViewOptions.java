/*
 * Mutable holder for field view display settings. Each collection lives in its own final container
 * that setters clear and refill, while getters hand out read-only views. Callers can therefore
 * change the contents only through the setters, and the views they hold show later changes. Zoom
 * falls back to its default when set to null. Opacity and gradient start at their defaults but
 * accept null.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.field.FieldZoom;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.field.OpacityChoice;
import com.evlarix.kdsmart.field.SearchSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All the options that can be set in the FieldView
 *
 */
public class FieldViewOptions {

    private OpacityChoice opacityChoice = OpacityChoice.DEFAULT_OPACITY_CHOICE;
    private GradientChoice gradientChoice = GradientChoice.DEFAULT_GRADIENT_CHOICE;
    private FieldZoom fieldZoom = FieldZoom.DEFAULT;

    /**
     * Replaced wholesale by setPlotAttributes. A null list leaves it empty.
     */
    private final List<PlotAttribute> plotAttributes = new ArrayList<PlotAttribute>();

    /**
     * Holds only trait instance ids. Both setTraitInstanceOptions and setTraitInstanceOptionIds
     * replace the whole set, while addTraitInstanceOptionId adds one id.
     */
    private final Set<Integer> traitInstanceOptionIds = new HashSet<Integer>();

    /**
     * Starts null and has no default, so callers must handle null.
     */
    private Date showScoresOnOrAfter;

    private final Set<Integer> selectedPlotIds = new HashSet<Integer>();
    private SearchSelection searchSelection;

    private boolean showInformationDateTime;

    public FieldViewOptions() {}

    public FieldZoom getFieldZoom() {
        return fieldZoom;
    }

    public void setFieldZoom(FieldZoom zoom) {
        // Null maps to FieldZoom.DEFAULT, so getFieldZoom never returns null.
        this.fieldZoom = zoom == null ? FieldZoom.DEFAULT : zoom;
    }

    public Date getShowScoresOnOrAfter() {
        return showScoresOnOrAfter;
    }

    public void setShowScoresOnOrAfter(Date dt) {
        showScoresOnOrAfter = dt;
    }

    public void setPlotAttributes(List<PlotAttribute> list) {
        plotAttributes.clear();
        if (list != null) {
            plotAttributes.addAll(list);
        }
    }

    public List<PlotAttribute> getPlotAttributes() {
        return Collections.unmodifiableList(plotAttributes);
    }

    /**
     * Each instance contributes its id, and repeated ids collapse to one. Null clears the set.
     */
    public void setTraitInstanceOptions(Collection<TraitInstance> traitInstances) {
        traitInstanceOptionIds.clear();
        if (traitInstances != null) {
            for (TraitInstance ti : traitInstances) {
                traitInstanceOptionIds.add(ti.getTraitInstanceId());
            }
        }
    }

    public Set<Integer> getTraitInstanceOptionIds() {
        return Collections.unmodifiableSet(traitInstanceOptionIds);
    }

    public boolean isTraitInstanceOption(int traitInstanceId) {
        return traitInstanceOptionIds.contains(traitInstanceId);
    }

    public boolean hasAnyTraitInstanceOptions() {
        return !traitInstanceOptionIds.isEmpty();
    }

    public void setTraitInstanceOptionIds(Set<Integer> ids) {
        traitInstanceOptionIds.clear();
        if (ids != null) {
            traitInstanceOptionIds.addAll(ids);
        }
    }

    public void addTraitInstanceOptionId(int id) {
        traitInstanceOptionIds.add(id);
    }

    /**
     * Unlike the other collection setters there is no null check. A null argument reaches addAll
     * only after the set has been cleared.
     */
    public void setSelectedPlotIds(Set<Integer> ids) {
        selectedPlotIds.clear();
        selectedPlotIds.addAll(ids);
    }

    public Set<Integer> getSelectedPlotIds() {
        return Collections.unmodifiableSet(selectedPlotIds);
    }

    public boolean getShowInformationDateTime() {
        return showInformationDateTime;
    }

    public void setShowInformationDateTime(boolean showInformationDateTime) {
        this.showInformationDateTime = showInformationDateTime;
    }

    public OpacityChoice getOpacityChoice() {
        return opacityChoice;
    }

    public void setOpacityChoice(OpacityChoice choice) {
        // No fallback here, so null is stored as given.
        this.opacityChoice = choice;
    }

    public GradientChoice getGradientChoice() {
        return gradientChoice;
    }

    public void setGradientChoice(GradientChoice gc) {
        this.gradientChoice = gc;
    }

    public void setSearchSelection(SearchSelection ss) {
        this.searchSelection = ss;
    }

    public SearchSelection getSearchSelection() {
        return searchSelection;
    }
}
