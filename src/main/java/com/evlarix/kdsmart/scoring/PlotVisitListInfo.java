/*
 * Holds a trial's visit list settings as plain fields, keyed by trial id: visit order, group size,
 * layout handedness, trait instances, current position and field view options. Plot attributes are
 * reduced to their names. Id collections are added into this object's own sets and list when it is
 * built.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.field.FieldZoom;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.field.OpacityChoice;
import com.evlarix.kdsmart.field.SearchSelection;
import com.evlarix.util.VisitOrder2D;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlotVisitListInfo {
	
	public final int trialId;

	/**
	 * Sets collapse duplicate names and ids and keep no order, whereas fieldViewPlotAttributeNames
	 * is a list that keeps order and duplicates.
	 */
	public final Set<String> plotInfoPlotAttributeNames = new HashSet<String>();
	public final Set<Integer> plotInfoTraitInstanceIds = new HashSet<Integer>();
	public final VisitOrder2D visitOrder;
	public final PlotsPerGroup plotsPerGroup;
	public final boolean leftHandedLayout;
	public final Set<TraitInstance> traitInstances;
	public final PlotVisitPosition plotVisitPosition;
	
	public final boolean lockScoredTraits;
	/**
	 * This is the only setting that is not final, so it can be changed after construction.
	 */
	public boolean useWhiteBackground;
	

	public final FieldZoom fieldZoom;
	public final OpacityChoice opacityChoice;
	public final GradientChoice gradientChoice;
	public final SearchSelection searchSelection;

	public final Date showScoresOnOrAfter;
	
	public final List<String> fieldViewPlotAttributeNames = new ArrayList<String>();
	public final Set<Integer> fieldViewTraitInstanceOptionIds = new HashSet<Integer>();

	public PlotVisitListInfo(PlotVisitList plotVisitList) {
		this.trialId = plotVisitList.getTrial().getTrialId();
		this.lockScoredTraits = plotVisitList.getLockScoredTraits();
		this.useWhiteBackground = plotVisitList.getUseWhiteBackground();
		this.visitOrder = plotVisitList.getVisitOrder();
		this.plotsPerGroup = plotVisitList.getPlotsPerGroup();
		this.leftHandedLayout = plotVisitList.isLeftHandedLayout();
		this.traitInstances = plotVisitList.getTraitInstances();
		this.plotVisitPosition = plotVisitList.getPlotVisitPosition();
		
		List<PlotAttribute> options = plotVisitList.getPlotInfoPlotAttributes();
		// A null plot-info attribute list leaves the name set empty; the field view attribute list
		// below is iterated without such a check.
		if (options != null) {
			for (PlotAttribute pa : options) {
				plotInfoPlotAttributeNames.add(pa.getPlotAttributeName());
			}
		}
		this.plotInfoTraitInstanceIds.addAll(plotVisitList.getTraitInstanceIdsForPlotInfo());
		
		FieldViewOptions fvo = plotVisitList.getFieldViewOptions();
		// The remaining view settings are all read from the single FieldViewOptions object.
		this.showScoresOnOrAfter = fvo.getShowScoresOnOrAfter();
		
		this.fieldZoom = fvo.getFieldZoom();
		this.opacityChoice = fvo.getOpacityChoice();
		this.gradientChoice = fvo.getGradientChoice();
		
		this.searchSelection = fvo.getSearchSelection();

		this.fieldViewTraitInstanceOptionIds.addAll(fvo.getTraitInstanceOptionIds());
		
		for (PlotAttribute pa : fvo.getPlotAttributes()) {
			fieldViewPlotAttributeNames.add(pa.getPlotAttributeName());
		}
	}

}
