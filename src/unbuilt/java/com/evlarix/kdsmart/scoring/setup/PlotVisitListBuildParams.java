/*
 * Holds the mutable settings used to build a plot visit list for one trial. One constructor sets
 * only the trial id. The other copies a PlotVisitListInfo, resolving stored attribute,
 * trait-instance and tag ids to entities through PlotVisitListHelper and the database, and fills
 * in defaults for absent opacity, zoom and gradient choices. Afterwards, the tag list can be
 * replaced and plot attribute names can be added to both name sets.
 */
package com.evlarix.kdsmart.scoring.setup;

import com.evlarix.kdsimple.ScoringViewOption;
import com.evlarix.kdsimple.SpreadSheetViewColumnColorGradient;
import com.evlarix.kdsimple.SpreadSheetViewResourceCellSize;
import com.evlarix.kdsimple.SpreadSheetViewZoom;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.field.FieldZoom;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.field.OpacityChoice;
import com.evlarix.kdsmart.field.SearchSelection;
import com.evlarix.kdsmart.scoring.PlotVisitListInfo;
import com.evlarix.kdsmart.scoring.PlotsPerGroup;
import com.evlarix.util.LogProvider;
import com.evlarix.util.VisitOrder2D;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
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
	 * The final collections are filled in place by the constructor and addPlotAttributes and
	 * cannot be reassigned.
	 */
	public final Set<String> plotAttributeNames = new HashSet<>();
	public final List<Integer> traitInstanceIdsForPlotInfo = new ArrayList<>();
	/**
	 * Not final, because the info constructor replaces this list with the one returned by
	 * collectTags. setNewTagsAvailable then clears and refills whichever list is held.
	 */
	public List<Tag> tagsAvailable = new ArrayList<>();
	public FieldZoom fieldZoom;
	public OpacityChoice opacityChoice;
	public GradientChoice gradientChoice;
	public SearchSelection searchSelection;
	public final Set<String> fieldViewPlotAttributeNames = new HashSet<>();
	public final Set<Integer> fieldViewTraitInstanceOptionIds = new HashSet<>();
	/**
	 * The info constructor assigns the set object held by pvli itself, not a copy.
	 */
	public Set<Integer> tagBundleIds = new HashSet<>();
	public Set<PlotAttribute> simpleScoringPlotAttributesSelected = new HashSet<>();
	public Date showScoresOnOrAfter;
	public Set<TraitInstance> simpleScoringInactiveTraitInstances = new HashSet<>();
	public int sampleIdLastScored;
	public SpreadSheetViewColumnColorGradient colorGradientForSpreadSheetView;
	public SpreadSheetViewResourceCellSize spreadSheetViewCellSize;
	public SpreadSheetViewZoom spreadSheeViewZoom;
	public ScoringViewOption scoringViewOption;
	public int spreadSheetViewFirstColumnWidthPercent;

	/**
	 * The info constructor takes this array reference from pvli as is. It is null after the
	 * trial-id constructor.
	 */
	public int[] blocksScoredLast;

	
	/**
	 * Collections start empty, other references null and numbers 0.
	 */
	public PlotVisitListBuildParams(int trialId) {
		this.trialId = trialId;
	}
	public PlotVisitListBuildParams(KDSmartDatabase odb, LogProvider lp, PlotVisitListInfo pvli) {
		this.trialId = pvli.trialId;
		this.visitOrder = pvli.visitOrder;
		this.plotsPerGroup = pvli.plotsPerGroup;
		this.leftHandedMode =pvli.leftHandedLayout;
		this.lockScoredTraits = pvli.lockScoredTraits;
		this.useWhiteBackground = pvli.useWhiteBackground;
		
		this.sampleIdLastScored = pvli.sampleIdLastScored;

		this.simpleScoringPlotAttributesSelected = PlotVisitListHelper.getPlotAttributes(this.trialId, odb, pvli.plotAttributeIdsSelected);
		this.simpleScoringInactiveTraitInstances = PlotVisitListHelper.getTraitInstances(lp, trialId, odb, pvli.inactiveTraitInstanceIds);
		
		this.colorGradientForSpreadSheetView = pvli.colorGradientForSpreadSheetView;
		this.spreadSheetViewCellSize = pvli.spreadSheetViewCellSize;
		this.spreadSheeViewZoom = pvli.spreadSheetViewZoom;
		this.scoringViewOption = pvli.scoringViewOption;
		this.spreadSheetViewFirstColumnWidthPercent = pvli.spreadSheetViewFirstColumnWidthPercent;
		this.blocksScoredLast = pvli.blocksScoredLast;
		
		// Any of these collections in pvli may be null. A null one leaves the matching set empty
		// instead of failing in addAll.
		if (pvli.plotInfoPlotAttributeNames != null) {
			this.plotAttributeNames.addAll(pvli.plotInfoPlotAttributeNames);
		}
		
		if (pvli.plotInfoTraitInstanceIds != null) {
			this.traitInstanceIdsForPlotInfo.addAll(pvli.plotInfoTraitInstanceIds);
		}
		
		if(pvli.fieldViewPlotAttributeNames != null) {
			this.fieldViewPlotAttributeNames.addAll(pvli.fieldViewPlotAttributeNames);
		}

		// A null opacityChoice becomes DEFAULT_OPACITY_CHOICE, and zoom and gradient fall back the
		// same way. searchSelection and showScoresOnOrAfter stay null when absent.
		this.opacityChoice = pvli.opacityChoice==null ? OpacityChoice.DEFAULT_OPACITY_CHOICE : pvli.opacityChoice;
		this.fieldZoom = pvli.fieldZoom!=null ? pvli.fieldZoom : FieldZoom.DEFAULT;
		this.gradientChoice = GradientChoice.DEFAULT_GRADIENT_CHOICE;
		if (pvli.gradientChoice != null) {
			this.gradientChoice = pvli.gradientChoice;
		}

		this.searchSelection = pvli.searchSelection;
		
		this.tagBundleIds = pvli.tagBundleIds;
		this.tagsAvailable = PlotVisitListHelper.collectTags(odb, pvli.tagIdsAvailableToUse, lp);
		if(pvli.fieldViewTraitInstanceOptionIds != null) {
			this.fieldViewTraitInstanceOptionIds.addAll(pvli.fieldViewTraitInstanceOptionIds);
		}
		
		this.showScoresOnOrAfter = pvli.showScoresOnOrAfter;
	}
	
	/**
	 * Empties the held list, then copies the tags in the set's iteration order. The caller's set
	 * itself is not kept.
	 */
	public void setNewTagsAvailable(Set<Tag> tags) {
		this.tagsAvailable.clear();
		this.tagsAvailable.addAll(tags);
	}

	/**
	 * Each name goes into both plotAttributeNames and fieldViewPlotAttributeNames. Because both
	 * are sets, repeated names are stored once.
	 */
	public void addPlotAttributes(List<PlotAttribute> attrs) {
		for (PlotAttribute pa : attrs) {
			this.plotAttributeNames.add(pa.getPlotAttributeName());
			this.fieldViewPlotAttributeNames.add(pa.getPlotAttributeName());
		}
	}
}
