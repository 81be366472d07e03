/*
 * Takes a snapshot of one trial's plot visit list settings, reducing entity lists to ids or names.
 * Every field is read in the constructor. Most fields are final, but the white background flag and
 * the four spreadsheet view settings can be reassigned later. Sets drop duplicate ids, while the
 * field view attribute names are kept as an ordered list.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsimple.ScoringViewOption;
import com.evlarix.kdsimple.SpreadSheetViewColumnColorGradient;
import com.evlarix.kdsimple.SpreadSheetViewResourceCellSize;
import com.evlarix.kdsimple.SpreadSheetViewZoom;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.Tag;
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
	public final PlotVisitPosition plotVisitPosition;
	
	public final Set<String> plotInfoPlotAttributeNames = new HashSet<String>();

	public final Set<Integer> plotInfoTraitInstanceIds = new HashSet<Integer>();
	
	public final VisitOrder2D visitOrder;
	public final PlotsPerGroup plotsPerGroup;
	public final boolean leftHandedLayout;
	public final boolean lockScoredTraits;
	public boolean useWhiteBackground;
	public final FieldZoom fieldZoom;
	
	public final OpacityChoice opacityChoice;

	public final GradientChoice gradientChoice;
	public final SearchSelection searchSelection;
	
	/**
	 * Plot id of the list's current plot, or 0 when there is none.
	 */
	public final int lastScoredPlotId;
	public final Date showScoresOnOrAfter;
	/**
	 * A list, unlike the other collections, so the order and repeats from the field view options
	 * are kept.
	 */
	public final List<String> fieldViewPlotAttributeNames = new ArrayList<String>();
	public final Set<Integer> fieldViewTraitInstanceOptionIds = new HashSet<Integer>();
	
	public final Set<Integer> tagIdsAvailableToUse = new HashSet<Integer>();
	public final Set<Integer> tagBundleIds = new HashSet<Integer>();
	
	public final int sampleIdLastScored;
	public final Set<Integer> plotAttributeIdsSelected = new HashSet<Integer>();
	public final Set<Integer> inactiveTraitInstanceIds = new HashSet<Integer>();
	public final int spreadSheetViewFirstColumnWidthPercent;
	public final int[] blocksScoredLast;
	public SpreadSheetViewColumnColorGradient colorGradientForSpreadSheetView;
	public SpreadSheetViewResourceCellSize spreadSheetViewCellSize;
	public SpreadSheetViewZoom spreadSheetViewZoom;
	public ScoringViewOption scoringViewOption;
	
	public PlotVisitListInfo(PlotVisitList plotVisitList) {

		trialId = plotVisitList.getTrial().getTrialId();
		lockScoredTraits = plotVisitList.getLockScoredTraits();
		useWhiteBackground = plotVisitList.getUseWhiteBackground();
		visitOrder = plotVisitList.getVisitOrder();
		plotsPerGroup = plotVisitList.getPlotsPerGroup();
		leftHandedLayout = plotVisitList.isLeftHandedLayout();
		colorGradientForSpreadSheetView = plotVisitList.getColorGradientForSpreadSheetView();
		spreadSheetViewCellSize = plotVisitList.getSpreadSheetViewCellSize();
		spreadSheetViewZoom = plotVisitList.getSpreadSheetViewZoom();
		scoringViewOption = plotVisitList.getScoringViewOption();
		
		spreadSheetViewFirstColumnWidthPercent = plotVisitList.getSpreadSheetViewFirstColumnWidth();
		
		sampleIdLastScored = plotVisitList.getLastSampleIdScoredInSimpleScoring();

		// From the selected attributes, inactive traits and available tags, only their ids are
		// kept.
		for (PlotAttribute pa : plotVisitList.getSimpleScoringPlotAttributesSelected()) {
			plotAttributeIdsSelected.add(pa.getPlotAttributeId());
		}

		for (TraitInstance ti : plotVisitList.getSimpleScoringInactiveTraitSelected()) {
			inactiveTraitInstanceIds.add(ti.getTraitInstanceId());
		}

		for (Tag tag : plotVisitList.getTagsAvailable()) {
			tagIdsAvailableToUse.add(tag.getTagId());
		}

		for (Integer tb : plotVisitList.getTagBundlesUsed()) {
			tagBundleIds.add(tb);
		}
		
		this.plotVisitPosition = plotVisitList.getPlotVisitPosition();
		
		Plot plot = plotVisitList.getCurrentPlot();
		// The current plot is recorded as the last scored one, and 0 stands for no plot.
		lastScoredPlotId = (null == plot ? 0 : plot.getPlotId());

		List<PlotAttribute> options = plotVisitList.getPlotInfoPlotAttributes();
		// A null list of plot info attributes leaves the name set empty.
		if (null != options) {
			for (PlotAttribute pa :options) {
				// Plot info attributes are stored by name, while the simple scoring selection
				// above is stored by id.
				plotInfoPlotAttributeNames.add(pa.getPlotAttributeName());
			}
		}
		plotInfoTraitInstanceIds.addAll(plotVisitList.getTraitInstanceIdsForPlotInfo());
		
		
		// Field view settings come from the list's field view options object, not from the list
		// itself.
		FieldViewOptions fvo = plotVisitList.getFieldViewOptions();
		showScoresOnOrAfter = fvo.getShowScoresOnOrAfter();
		fieldZoom = fvo.getFieldZoom();
		opacityChoice = fvo.getOpacityChoice();
		gradientChoice = fvo.getGradientChoice();
		searchSelection = fvo.getSearchSelection();
		fieldViewTraitInstanceOptionIds.addAll(fvo.getTraitInstanceOptionIds());
		
		blocksScoredLast = plotVisitList.getBlockScoredLast();
		
		// Names are added in the order the options return them.
		for (PlotAttribute pa : fvo.getPlotAttributes()) {
			fieldViewPlotAttributeNames.add(pa.getPlotAttributeName());
		}
	}
}
