/*
 * Holds the plots, visit groups and trait instances of one trial for a scoring session, and tracks
 * where the user is in the walk through them. The constructor copies settings from the build
 * parameters, builds a TraitInstanceStore from the trait maps, and indexes plots and groups by
 * plot id so later lookups are map reads. One PlotVisitPosition (group index, plot index, and
 * trait, specimen and trait-instance numbers) is shared state. getCurrentGroup, getCurrentPlot,
 * getCurrentSample and getCellFocus read it, while changePlotVisitPositionToStartOf,
 * changePlotVisitPositionTo and setCurrentPlot replace it. The search methods walk a group's plot
 * array, skipping null slots, to find the next sample to score. Display choices for plot info, the
 * field view and the spreadsheet view are kept alongside and reached through getters and setters.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsimple.ScoringViewOption;
import com.evlarix.kdsimple.SpreadSheetViewColumnColorGradient;
import com.evlarix.kdsimple.SpreadSheetViewResourceCellSize;
import com.evlarix.kdsimple.SpreadSheetViewZoom;
import com.evlarix.kdsmart.db.KDSmartDbUtil;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.entity.TraitInstanceStore;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.field.SearchSelection;
import com.evlarix.kdsmart.scoring.setup.PlotVisitListBuildParams;
import com.evlarix.util.LogProvider;
import com.evlarix.util.Pair;
import com.evlarix.util.VisitOrder2D;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

public class PlotVisitList {

	private final LogProvider logProvider;

	
	private Trial trial;
	private final List<Plot> plots;
	private boolean lockScoredTraits;
	private boolean useWhiteBackground;
	private final VisitOrder2D visitOrder;
	private final PlotsPerGroup plotsPerGroup;
	private boolean leftHandedLayout;
	private final TraitInstanceStore traitInstanceStore;
	private SpreadSheetViewColumnColorGradient colorGradientForSpreadSheetView;
	private SpreadSheetViewResourceCellSize spreadSheetViewCellSize;
	private SpreadSheetViewZoom spreadSheetViewZoom;
	
	/**
	 * Column and row ranges give the grid extent used by getColumnCount, getRowCount and toString.
	 */
	private final IntRange plotColumnRange;
	private final IntRange plotRowRange;
	private IntRange blockIntRange;
	
	/**
	 * Starts at group 0, plot 0; the methods here replace it with a new object rather than
	 * changing it, and findSampleUsingPlotVisitPosition reads it at evaluation time.
	 */
	private PlotVisitPosition plotVisitPosition;
	/**
	 * Sample id of the last sample scored in simple scoring;
	 * setLastScoredSampleIdUsingSimpleScoring stores 0 for no sample.
	 */
	private int sampleIdLastScored;
	
	/**
	 * Never null after construction: a null groups argument becomes an immutable empty list.
	 */
	private final List<PlotVisitGroup> plotVisitGroups;
	
	/**
	 * Filled in the constructor from every non-null plot slot of every group; if a plot id
	 * appeared in two groups, the later group would be the one kept.
	 */
	private final Map<Integer,PlotVisitGroup> pvgByPlotId = new HashMap<Integer,PlotVisitGroup>();
	/**
	 * Built from the plots list rather than from the groups, so getPlotByPlotId also finds plots
	 * that sit in no group.
	 */
	private final Map<Integer,Plot> plotByPlotId = new HashMap<Integer,Plot>();
	
	private final PlotInfoOptions plotInfoOptions = new PlotInfoOptions();
	private final FieldViewOptions fieldViewOptions = new FieldViewOptions();

	private final List<PlotAttribute> allPlotAttributes = new ArrayList<PlotAttribute>();
	private List<Tag> tagsAvailable = new ArrayList<Tag>();
	private final int[] blocksScoredLast; //last scored block on plots
	
	private Set<Integer> tagsBundlesUsed = new HashSet<Integer>();
	private Set<TraitInstance> simpleScoringInactiveTraitInstances = new HashSet<TraitInstance>();
	private Set<PlotAttribute> simpleScoringPlotAttributesSelected = new HashSet<PlotAttribute>();
	private ScoringViewOption scoringViewOption;
	private int spreadSheetViewFirstColumnWidthPercent;

	public PlotVisitList(Trial trial,
						 LogProvider logProvider,
			    	 	 List<Plot> xplots,
			    	 	 Map<Integer, Trait> traitMap,
			    	 	 PlotVisitListBuildParams buildParams,
			    	 	 Map<Integer,TraitInstance> traitInstanceById,
			    	 	 IntRange _plotColumnRange,
			    	 	 IntRange _plotRowRange,
			    	 	 IntRange _blockIntRange,
			    	 	 List<PlotVisitGroup> groups,
			    	 	 GradientChoice defaultGradient
			    	 	 ) {
		this.trial = trial;
		this.plots = xplots;
		
		for (Plot p : this.plots) {
			plotByPlotId.put(p.getPlotId(), p);
		}
		
		// These fields take the objects held by buildParams by reference. tagsAvailable,
		// tagsBundlesUsed and the simple-scoring sets are the caller's own collections, so the
		// clear-and-add setters below change them as well.
		colorGradientForSpreadSheetView = buildParams.colorGradientForSpreadSheetView;
		spreadSheetViewCellSize = buildParams.spreadSheetViewCellSize;
		lockScoredTraits = buildParams.lockScoredTraits;
		useWhiteBackground = buildParams.useWhiteBackground;
		visitOrder = buildParams.visitOrder;
		plotsPerGroup = buildParams.plotsPerGroup;
		leftHandedLayout = buildParams.leftHandedMode;
		tagsAvailable = buildParams.tagsAvailable;
		tagsBundlesUsed = buildParams.tagBundleIds;
		sampleIdLastScored = buildParams.sampleIdLastScored;
		simpleScoringPlotAttributesSelected = buildParams.simpleScoringPlotAttributesSelected;
		simpleScoringInactiveTraitInstances = buildParams.simpleScoringInactiveTraitInstances;
		spreadSheetViewZoom = buildParams.spreadSheeViewZoom;
		scoringViewOption = buildParams.scoringViewOption;
		this.logProvider = logProvider;
		this.blockIntRange = _blockIntRange;
		spreadSheetViewFirstColumnWidthPercent = buildParams.spreadSheetViewFirstColumnWidthPercent;
		blocksScoredLast = buildParams.blocksScoredLast;
		
		// The store is handed this list to collect warnings; each entry is a pair that
		// showWarnings prints as a sort order and a description.
		List<Pair<Integer,String>> warnings = new ArrayList<Pair<Integer,String>>();
		
		this.traitInstanceStore = new TraitInstanceStore(traitMap, traitInstanceById.values(), true, warnings);
		
		if(!warnings.isEmpty()) {
			showWarnings(warnings);
		}
		
		
		// The field view starts with the default gradient, and each instance used for scoring is
		// marked as a trait instance option.
		fieldViewOptions.setGradientChoice(defaultGradient);
		for (TraitInstance ti : traitInstanceById.values()) {
			if (ti.isUsedForScoring()) {
				fieldViewOptions.addTraitInstanceOptionId(ti.getTraitInstanceId());
			}
		}
		
		this.plotColumnRange = _plotColumnRange;
		this.plotRowRange = _plotRowRange;
		// Starts at plot slot 0 of group 0 even if that slot is null;
		// changePlotVisitPositionToStartOf is the method that skips null slots.
		this.plotVisitPosition = new PlotVisitPosition(0,0);

		this.logProvider.d("PlotVisitListImpl", "constructor: groupIndex=" + plotVisitPosition.groupIndex);
		
		if (groups == null) {
			plotVisitGroups = Collections.emptyList();
		}
		else {
			plotVisitGroups = groups;
			// Build the lookup mapping plotId to PlotVisitGroup
			for (PlotVisitGroup pvg : plotVisitGroups) {
				Plot[] plotArray = pvg.getPlots();
				for (Plot p : plotArray) {
					if (p != null) {
						pvgByPlotId.put(p.getPlotId(), pvg);
						PlotVisitGroup tmp = pvgByPlotId.get(p.getPlotId()) ;
						if (tmp == null) {
							logProvider.e("PlotVisitList", "ctor: PVG null for " + p);
						}
						
					}
				}
			}
		}
	}
	
	
	public Trait getTrait(int traitId) {
		return traitInstanceStore.getTrait(traitId);
	}
	
	public Collection<Trait> getTraitsWithInactiveInstances() {
		return traitInstanceStore.getTraitsWithInactiveInstances();
	}
	
	public IntRange getBlockIntRange() {
		return this.blockIntRange;
	}

	public boolean getHasAnyActiveTraitInstances() {
		return traitInstanceStore.getHasAnyActiveTraitInstances();
	}
	public boolean getHasAnyInactiveTraitInstances() {
		return traitInstanceStore.getHasAnyInactiveTraitInstances();
	}
	
	/**
	 * This method determines whether active sub plot traits attached, if not return false.
	 * To verify, it iterates over the collection of actively scoring traits and checks if those traits are of 
	 * 'Trait Level = Specimen' then the method returns true.
	 *@return hasActiveSubPlotTraitsAttached
	 * 
	 */
	public boolean hasActiveSubPlotTraitsAttached() {
		// Returns true at the first active instance whose trait is specimen-level; returns false
		// when there are no active instances at all.
		for (TraitInstance traitInstance : traitInstanceStore.getActiveTraitInstances()) {
			Trait trait = getTrait(traitInstance.getTraitId());
			if (trait.getTraitLevel()==TraitLevel.SPECIMEN) {
				return true;
			}
		}
		return false;
	}
	
	public Set<TraitInstance> getActiveTraitInstances() {
		return traitInstanceStore.getActiveTraitInstances();
	}
	
	/**
	 * This method returns the list to show in PlotInfoToolWindow
	 * @return List
	 */
	public List<TraitInstance> getPlotInfoTraitInstances() {
		// Ids whose instance is no longer in the store are skipped, so the result can be shorter
		// than the stored id list; the returned list is read-only.
		List<TraitInstance> result = new ArrayList<TraitInstance>();
		for (Integer traitInstanceId : plotInfoOptions.traitInstanceIdsForPlotInfo) {
			TraitInstance ti = traitInstanceStore.getTraitInstance(traitInstanceId);
			if (ti != null) {
				result.add(ti);
			}
			
		}
		return Collections.unmodifiableList(result);
	}
	
	/**
	 * This method sorted the list and set the list to show in PlotInfo Tool Window
	 */
    public void setPlotInfoTraitInstances(List<TraitInstance> list) {
        // Sorts the caller's list in place before copying ids, so the stored id order follows
        // SORT_BY_SSO_THEN_TRAIT.
        Collections.sort(list, TraitInstance.SORT_BY_SSO_THEN_TRAIT);
        plotInfoOptions.traitInstanceIdsForPlotInfo.clear();
        for (TraitInstance ti : list) {
            plotInfoOptions.traitInstanceIdsForPlotInfo.add(ti.getTraitInstanceId());
        }
    }

    public List<Integer> getTraitInstanceIdsForPlotInfo() {
        // Returns the live id list, so a caller that changes it changes the plot info selection.
        return plotInfoOptions.traitInstanceIdsForPlotInfo;
    }

    public List<Pair<TraitInstance,Sample>> getSelectedInactiveSamples(final Plot plot) {

        List<Pair<TraitInstance,Sample>> result = new ArrayList<Pair<TraitInstance,Sample>>();

        // A null plot or an empty plot info selection gives an empty list without scanning any
        // samples.
        if (plot != null && ! plotInfoOptions.traitInstanceIdsForPlotInfo.isEmpty()) {

            // Samples are matched to instances by applying KDSmartDbUtil.makeKey to both; a sample
            // whose key matches no instance is skipped.
            Map<String,TraitInstance> tiByKey = new HashMap<String,TraitInstance>();
            for (TraitInstance ti : getTraitInstances()) {
                tiByKey.put(KDSmartDbUtil.makeKey(ti), ti);
            }

            for (Sample sample : plot) {
                String key = KDSmartDbUtil.makeKey(sample);
                TraitInstance ti = tiByKey.get(key);
                if (ti == null) {
                    continue;
                }
                // Only inactive TraitInstances selected for plot info are listed
                if (! ti.isUsedForScoring()) {
                    if (plotInfoOptions.traitInstanceIdsForPlotInfo.contains(ti.getTraitInstanceId())) {
                        result.add(new Pair<TraitInstance,Sample>(ti,sample));
                    }
                }
            }
            
            // Orders the pairs by the store's scoring sort order applied to the samples, not to
            // the instances.
            Collections.sort(result, 
                new Comparator<Pair<TraitInstance,Sample>>() {
                    @Override
                    public int compare(Pair<TraitInstance, Sample> lhs, Pair<TraitInstance, Sample> rhs) {
                        return traitInstanceStore.getScoringSortOrderComparator().compare(lhs.second, rhs.second);
                    }
                } 
            );
        }

        return result;
    }

    private void showWarnings(List<Pair<Integer, String>> warnings) {
		// Writes to standard error, not to the log provider.
		PrintStream ps = System.err;
		ps.println("= = = = = = = = = = = = =");
		ps.println("PlotVisitList: " + warnings.size() + " warnings");
		for (Pair<Integer,String> pair : warnings) {
			ps.println("\tsort order " + pair.first + " was set for "+ pair.second);
		}
		ps.println("= = = = = = = = = = = = =");
	}

	@Override
	public String toString() {
		// For example, 3 groups over columns 1..5 and rows 1..10 give "PlotVisitList[3 groups from
		// 1,1 - 5,10]".
		return "PlotVisitList[" + plotVisitGroups.size() + " groups from " + 
				plotColumnRange.getMinimum() + "," + plotRowRange.getMinimum() +
				" - " +
				plotColumnRange.getMaximum() + "," + plotRowRange.getMaximum() +
				"]";
	}
	
	public Trial getTrial() {
		return trial;
	}
	
	public List<Plot> getPlots() {
		return plots;
	}
	

	public boolean isLeftHandedLayout() {
		return leftHandedLayout;
	}
	
	public void setLeftHandedLayout(boolean b) {
		this.leftHandedLayout = b;
	}
	
	/**
	 * Does this Sample have a TraitInstance used for scoring?
	 * @return Whether is a TraitInstance used for scoring this Sample.
	 */
	public boolean isSampleBeingScored(Sample sample) {
		// findUnscoredPlotIndexAndSampleUsingGroup relies on this to skip samples whose instance
		// is not being scored.
		return traitInstanceStore.evaluate(sample);
	}
	
	/**
	 * Return the TraitInstances in use in this PlotVisitList
	 */
	public Set<TraitInstance> getTraitInstances() {
		return traitInstanceStore.getTraitInstances();
	}
	
	public TraitInstance getTraitInstanceFromTraitInstanceId(Integer id) {
		Set<TraitInstance> traitInstances = getTraitInstances();
		for (TraitInstance traitIns : traitInstances) {
			// Matches on getEntityId in a linear scan and returns the first match, or null when
			// none matches.
			if(traitIns.getEntityId()==id.intValue()) {
				return traitIns;
			}
		}
		return null;
	}
	
	public VisitOrder2D getVisitOrder() {
		return visitOrder;
	}

	public PlotsPerGroup getPlotsPerGroup() {
		return plotsPerGroup;
	}
	
	/**
	 * Search the internal groups for a plot with the specified PlotId
	 * @param plotId
	 * @return The matching group, or null if not found.
	 */
	public PlotVisitGroup findPlotVisitGroupContaining(int plotId) {
		// FIXME make efficient?
		for (PlotVisitGroup pvg : plotVisitGroups) {
			// Linear scan over non-null slots in group order that returns the first group found;
			// getPlotVisitGroupByPlotId gives the same answer from the map.
			for (Plot p : pvg.getPlots()) {
				if (p != null && plotId == p.getPlotId()) {
					return pvg;
				}
			}
		}
		return null;
	}
	
	public List<PlotOrSpecimen> getPlotsByScoringTraversalForSimpleScoring(Predicate<Plot> condition){
		List<PlotOrSpecimen> plotOrSpecimens = new ArrayList<PlotOrSpecimen>();

		// Visits groups in list order and, within each group, plot slots in array order; a null
		// condition accepts every plot.
		for (PlotVisitGroup plotsPerGroup: this.plotVisitGroups){
			Plot[] plots = plotsPerGroup.getPlots();

			for(Plot p : plots) {
				if (p == null) continue;
				
				if (condition==null || condition.evaluate(p))
				{
					// Each accepted plot is followed at once by its specimens; for example, plot P
					// with specimens S1 and S2 adds P, S1, S2.
					plotOrSpecimens.add(p);
					List<Specimen> specimens=p.getSpecimens();
					plotOrSpecimens.addAll(specimens);
				}					
			}
		}
		return plotOrSpecimens;
	}
	
	/**
	 * Search the internal groups for the Plot
	 * @param plot
	 * @return The matching group, or null of not found.
	 */
	public PlotVisitGroup findPlotVisitGroupContaining(Plot plot) {
		// plot must not be null, since its id is read directly.
		return findPlotVisitGroupContaining(plot.getPlotId());
	}
	
	public Plot getPlotFromPlotVisitList(Predicate<Plot> plotFinder) {
		// Scans the full plots list, not the groups, and returns the first plot the predicate
		// accepts, or null.
		for (Plot plot : plots) {
			if (plotFinder.evaluate(plot)) {
				return plot;
			}
		}
		return null;
	}
	
	public Plot getPlotByPlotId(int plotId) {
		return plotByPlotId.get(plotId);
	}
	
	public IntRange getColumnRange() {
		return plotColumnRange;
	}
	
	public int getColumnCount() {
		return plotColumnRange.getRangeSize();
	}
	
	public IntRange getRowRange() {
		return plotRowRange;
	}
	
	public int getRowCount() {
		return plotRowRange.getRangeSize();
	}
	
	public int getGroupCount() {
		return plotVisitGroups.size();
	}
	
	public PlotVisitGroup getPlotVisitGroupByIndex(int index) {
		// List.get throws IndexOutOfBoundsException for an index outside 0..getGroupCount()-1.
		return plotVisitGroups.get(index);
	}
	
	public PlotVisitGroup getPlotVisitGroupByPlotId(int plotId) {
		return pvgByPlotId.get(plotId);
	}
	
	/** 
	 * @param plot
	 * @return the PlotVisitGroup containing the plot, or null.
	 */
	public PlotVisitGroup getPlotVisitGroup(Plot plot) {
		 // A null plot gives null instead of throwing.
		 return plot == null ? null : pvgByPlotId.get( Integer.valueOf(plot.getPlotId()));
	}
	
	public PlotVisitPosition getPlotVisitPosition() {
		return plotVisitPosition;
	}
	
	public PlotVisitPosition changePlotVisitPositionToStartOf(int groupIndex, LogProvider logProvider) 
			throws ArrayIndexOutOfBoundsException {
		
		logProvider.d("PlotVisitListImpl", "changePlotVisitPositionToStartOf(" + groupIndex + ")");
		
		// An out-of-range index is logged together with an exception object, not thrown, and the
		// position falls back to group 0.
		if (groupIndex < 0 || groupIndex >= plotVisitGroups.size()) {
			logProvider.e("PlotVisitList","changePlotVisitPositionToStartOf(" + groupIndex + ")",
				new ArrayIndexOutOfBoundsException("Only " + plotVisitGroups.size() + " groups"));
			groupIndex = 0;
		}
		
		// Takes the first non-null slot. For example, plots [null, null, P, Q] give plotIndex 2;
		// if every slot is null, plotIndex stays 0.
		int plotIndex = 0;
		PlotVisitGroup group = plotVisitGroups.get(groupIndex);
		if(group!=null) {
			Plot[] plots = group.getPlots();
			for (int i=0; i < plots.length; ++i) {
				if (plots[i] != null) {
					plotIndex = i;
					break;
				}
			}
		}
		
		plotVisitPosition = new PlotVisitPosition(groupIndex,plotIndex);
		
		return plotVisitPosition;
	}
	
	public void changePlotVisitPositionTo(final PlotVisitPosition pvp) {
		// Only the group index of pvp is kept; the plot index is set to 0.
		plotVisitPosition = new PlotVisitPosition(pvp.groupIndex,0);
	}
	
	public boolean getLockScoredTraits() {
		return lockScoredTraits;
	}
	
	public boolean getUseWhiteBackground() {
		return this.useWhiteBackground;
	}
	
	public boolean toggleLockScoredTraits() {
		// Flips the flag and returns the new value.
		lockScoredTraits = ! lockScoredTraits;
		return lockScoredTraits;
	}

	public void setAllPlotAttributes(List<PlotAttribute> list) {
		// Copies into the owned list, so later changes to the argument do not reach it.
		allPlotAttributes.clear();
		allPlotAttributes.addAll(list);
	}
	
	public void setLastScoredSampleIdUsingSimpleScoring(Sample sample) {
		// A null sample is stored as 0.
		sampleIdLastScored = sample==null ? 0 : sample.getSampleId();
	}
	
	public List<PlotAttribute> getAllPlotAttributes() {
		return Collections.unmodifiableList(allPlotAttributes);
	}
	
	public PlotAttribute getPlotBlockAttribute() {
		List<PlotAttribute> plotAttributes = getAllPlotAttributes();
		PlotAttribute blockAttribute = null;
		for (PlotAttribute plotAttribute : plotAttributes) {
			// There is no break, so when several attributes match the block heading, the last one
			// in list order is returned; null when none matches.
			if(plotAttribute.getAliasOrName().equals(ImportAsHeading.ImportAs.PLOT_BLOCK.fieldName)) {
				blockAttribute = plotAttribute;
			}
		}
		return blockAttribute ;
	}
	
	public PlotAttribute getPlotXBlockAttribute() {
		List<PlotAttribute> plotAttributes = getAllPlotAttributes();
		PlotAttribute blockAttribute = null;
		for (PlotAttribute plotAttribute : plotAttributes) {
			if(plotAttribute.getAliasOrName().equals(ImportAsHeading.ImportAs.PLOT_BLOCK.fieldName)) {
				blockAttribute = plotAttribute;
			}
		}
		return blockAttribute ;
	}
	
	public PlotAttribute getPlotYBlockAttribute() {
		List<PlotAttribute> plotAttributes = getAllPlotAttributes();
		PlotAttribute blockAttribute = null;
		for (PlotAttribute plotAttribute : plotAttributes) {
			if(plotAttribute.getAliasOrName().equals(ImportAsHeading.ImportAs.PLOT_BLOCK.fieldName)) {
				blockAttribute = plotAttribute;
			}
		}
		return blockAttribute ;
	}
	
	public Set<PlotAttribute> getSimpleScoringPlotAttributesSelected() {
		return this.simpleScoringPlotAttributesSelected;
	}
	
	public void setSimpleScoringPlotAttributesSelected(Set<PlotAttribute> selectedPlotAttributes) {
		this.simpleScoringPlotAttributesSelected.clear();
		this.simpleScoringPlotAttributesSelected.addAll(selectedPlotAttributes);
	}
	
	public void setSimpleScoringInactiveTraitInstances(Set<TraitInstance> selectedPlotAttributes) {
		this.simpleScoringInactiveTraitInstances.clear();
		this.simpleScoringInactiveTraitInstances.addAll(selectedPlotAttributes);
	}
	
	public void setPlotInfoPlotAttributes(List<PlotAttribute> set) {		
		// The list is cleared first, so a null argument empties the selection; otherwise the
		// attributes are copied and sorted by PlotAttribute's natural order.
		plotInfoOptions.plotAttributes.clear();
		if (set != null) {
			plotInfoOptions.plotAttributes.addAll(set);
			Collections.sort(plotInfoOptions.plotAttributes);
		}
	}
	
	public List<PlotAttribute> getPlotInfoPlotAttributes() {
		return Collections.unmodifiableList(plotInfoOptions.plotAttributes);
	}
	
	public TraitInstance getTraitInstanceFromSample(Sample sample) {
		return traitInstanceStore.getTraitInstanceFromSample(sample);
	}
	
	public CellFocus getCellFocus(Plot plot) {
		final PlotVisitGroup pvg = getCurrentGroup();
		Plot[] plots = pvg.getPlots();
		// This check runs before the group scan so that the focused plot reports ACTIVE_PLOT
		// rather than ACTIVE_GROUP; plot must not be null, because equals is called on it.
		if (plot.equals(plots[plotVisitPosition.plotIndexInGroup])) {
			return CellFocus.ACTIVE_PLOT;
		}
				
		for (Plot p : plots) {
			if (plot.equals(p)) {
				return CellFocus.ACTIVE_GROUP;
			}
		}
		
		return CellFocus.INACTIVE;
	}

	public PlotVisitGroup getCurrentGroup() {
		// Throws when the stored group index is outside the group list, for example when there are
		// no groups.
		return getPlotVisitGroupByIndex(plotVisitPosition.groupIndex);
	}
	

	public Plot setCurrentPlot(int plotId) {
		// plotId must be in pvgByPlotId. A negative index from findPlotIndex means the group does
		// not hold the plot, which is reported as an IllegalStateException.
		PlotVisitGroup pvg = getPlotVisitGroupByPlotId(plotId);
		
		int indexInGroup = pvg.findPlotIndex(plotId);
		if (indexInGroup < 0) {
			throw new IllegalStateException("Plot#" + plotId + " not in Group#" + pvg.getGroupIndex());
		}
		
		PlotVisitPosition pvp = new PlotVisitPosition(pvg.getGroupIndex(),indexInGroup);
		
		changePlotVisitPositionTo(pvp);
		
		Plot[] plots = pvg.getPlots();
		return plots[indexInGroup];
	}

	
	public Plot getCurrentPlot() {
		PlotVisitGroup pvg = getCurrentGroup();
		int plotIndex = plotVisitPosition.plotIndexInGroup;
		
		Plot[] plots = pvg.getPlots();
		
		Plot plot = null;
		// An index past the end of the plot array is logged as a warning and gives null; a null
		// slot also gives null.
		if (plotIndex < plots.length) {
			plot = plots[plotIndex];
		} else {
			logProvider.w("PlotVisitList", "getCurrentPlot: plotIndex=" + plotIndex);
		}
		
		return plot;
	}
	
	public Sample getCurrentSample() {
		Plot currentPlot = getCurrentPlot();
		
		// The predicate reads plotVisitPosition when it is evaluated, so it always matches against
		// the current position.
		return currentPlot.findSample(findSampleUsingPlotVisitPosition);
	}
	
	private Predicate<Sample> findSampleUsingPlotVisitPosition = new Predicate<Sample>() {
		@Override
		public boolean evaluate(Sample sample) {
			
			// A sample matches only when its trait id, specimen number and trait-instance number
			// all equal the position's values.
			if (sample.getTraitId() == plotVisitPosition.traitId) {
				if (sample.getSpecimenNumber() == plotVisitPosition.plantNumber) {
					if (sample.getTraitInstanceNumber() == plotVisitPosition.traitInstanceNumber) {
						return true;
					}
				}
			}
			return false;
		}
	};
	
	public PlotIdentOption getPlotIdentOption() {
		PlotIdentOption result = trial.getPlotIdentOption();
		// Falls back to PlotIdentOption.DEFAULT_IF_NULL when the trial has no option set.
		return result != null ? result : PlotIdentOption.DEFAULT_IF_NULL;
	}
	
	
	/**
	 * Find the next scored Sample in the same Group, starting with the Plot
	 * after the one at the specified plotVisitPosition.
	 * @return the plotIndex and the first sample found, or null.
	 */
	public Pair<Integer,Sample> 
	findUnscoredPlotIndexAndSampleInGroupAfter(PlotVisitPosition plotVisitPosition, 
											   Predicate<Sample> predicate) 
	{
	    int groupIndex = plotVisitPosition.groupIndex;
	    int plotIndex = plotVisitPosition.plotIndexInGroup;
	    
	    PlotVisitGroup group = plotVisitGroups.get(groupIndex);
	    
	    // Starts one past the given plot index. With a group of 4 slots and plotIndexInGroup 3,
	    // the scan starts at 4, runs zero times and returns null.
	    return findUnscoredPlotIndexAndSampleUsingGroup(plotIndex + 1, group, predicate);
	}
	/**
	 * Find the next Sample in the Group including and after fromPlotIndex.
	 * @param groupIndex
	 * @param fromPlotIndex
	 * @param predicate
	 */
	public Pair<Integer,Sample> 
	findUnscoredPlotIndexAndSampleInGroup(int groupIndex,
										  int fromPlotIndex, 
										  Predicate<Sample> predicate) 
	{
	    // Unlike findUnscoredPlotIndexAndSampleInGroupAfter, this includes fromPlotIndex itself in
	    // the scan.
	    PlotVisitGroup group = plotVisitGroups.get(groupIndex);
	    
	    return findUnscoredPlotIndexAndSampleUsingGroup(fromPlotIndex, group, predicate);
	}

	public static boolean getSampleIsActive(Plot plot, Sample sample) {
		boolean result = true;
		int specimenNumber = sample.getSpecimenNumber();
		// Only specimen-level samples can be inactive; plot-level samples, and samples whose
		// specimen the plot cannot find, count as active.
		if (PlotOrSpecimen.isSpecimenNumberForSpecimen(specimenNumber)) {
			PlotOrSpecimen specimen = plot.getSpecimen(specimenNumber);
			if (specimen != null && !specimen.isActivated()) {
				result = false;
			}
		}
		return result;
	}

	private Pair<Integer, Sample> findUnscoredPlotIndexAndSampleUsingGroup(
			int fromPlotIndex, PlotVisitGroup group, Predicate<Sample> predicate) {

		Pair<Integer, Sample> result = null;

		Plot[] plots = group.getPlots();

		// Example: with plots [A, null, B, C] and fromPlotIndex 1, the null slot is skipped, then
		// B's samples are checked and then C's; a match in B returns (2, sample).
		for (int plotIndex = fromPlotIndex; plotIndex < plots.length; ++plotIndex) {

			Plot plot = plots[plotIndex];

			// Null slots and deactivated plots are skipped whole.
			if (plot != null && plot.isActivated()) {

				for (Sample sample : plot) {

					if (!getSampleIsActive(plot, sample))
						continue;

					if (!isSampleBeingScored(sample))
						continue;

					// A null predicate accepts the first active sample that is being scored.
					if (predicate == null || predicate.evaluate(sample)) {
						result = new Pair<>(plotIndex, sample);
						break;
					}
				}
				// Stops at the first plot that yields a match, so the lowest plot index wins.
				if (result != null) {
					return result;
				}
			}
		}
		return result;

	}
	
	/**
	 * Holds -1 until setCreatedSpecimenId is called.
	 */
	int createdSpecimenId = -1;
	public void setCreatedSpecimenId(int specimenId) {
		this.createdSpecimenId = specimenId;
	}
	public int getCreatedSpecimenId() {
		return createdSpecimenId;
	}
	
	public GroupPlotDirection getCurrentGroupPlotDirection() {
		PlotVisitGroup group = getPlotVisitGroupByIndex(plotVisitPosition.groupIndex);
		// Reads the direction from the walk segment of the group at the current position.
		return group.walkSegment.groupPlotDirection;
	}
	
	public TraitInstanceStore getTraitInstanceStore() {
		return traitInstanceStore;
	}
	
	public boolean isSameDirection(int oldGroupIndex, int newGroupIndex) {
		boolean result = true;
		
		// If either index is out of range, the answer stays true.
		if (0 <= oldGroupIndex && oldGroupIndex < plotVisitGroups.size() &&
			0 <= newGroupIndex && newGroupIndex < plotVisitGroups.size()) {
			PlotVisitGroup oldGroup = plotVisitGroups.get(oldGroupIndex);
			PlotVisitGroup newGroup = plotVisitGroups.get(newGroupIndex);
			
			int oldSegmentIndex = oldGroup.walkSegment.segmentIndex;
			int newSegmentIndex = newGroup.walkSegment.segmentIndex;
			
			// Two groups count as the same direction when they share a walk segment index.
			result = (oldSegmentIndex == newSegmentIndex);
		}
		
		return result;
	}
	
	public Plot getPlotWithPlotBarcode(String barcode) {
		for (Plot p : plots) {
			// Returns the first plot in list order whose barcode equals barcode; plots without a
			// barcode are skipped.
			if(p.getBarcode()!=null && p.getBarcode().equals(barcode)) {
				return p;
			}
		}
		
		return null;
	}

	public Pair<Plot, Specimen> getSpecimenWithSpecimenBarcode(String message) {
		Pair<Plot, Specimen> plotSpecimenPair=null;
		for (Plot p : plots) {
			// Specimen numbers run from 1 to count here. Only entries that are Specimen instances
			// with a non-null barcode equal to message match, and the first match in plot order,
			// then specimen number, is returned.
			int count = p.getSpecimenCount(false);
			for(int i=1;i<=count;i++) {
				PlotOrSpecimen specimen = p.getSpecimen(i);
				if(specimen instanceof Specimen) {
					Specimen s = (Specimen) specimen;
					if(s.getBarcode()!=null && s.getBarcode().equals(message)) {
						plotSpecimenPair = new Pair<>(p,s);
						return plotSpecimenPair;
					}
				}
			}
		}
		
		return null;
	}
	
	/// FIELD VIEW OPTIONS
	public FieldViewOptions getFieldViewOptions() {
		return fieldViewOptions;
	}
	
	/// FIELD VIEW OPTIONS
	public void setSelectedPlotIds(Set<Integer> ids) {
		fieldViewOptions.setSelectedPlotIds(ids);
	}
	
	/// FIELD VIEW OPTIONS
	public HashSet<Integer> getSelectedPlotIds() {
		// Returns a fresh copy, so callers can change it without changing the field view
		// selection.
		HashSet<Integer> selectePlotIds = new HashSet<Integer>();
		selectePlotIds.addAll(fieldViewOptions.getSelectedPlotIds());
		
		return selectePlotIds;
	}
	
	/// FIELD VIEW OPTIONS
	public void setSearchSelection(SearchSelection ss) {
		fieldViewOptions.setSearchSelection(ss);
	}
	
	/// FIELD VIEW OPTIONS
	public SearchSelection getSearchSelection() {
		return fieldViewOptions.getSearchSelection();
	}

	public boolean getSamplePlotIsInDifferentWalkSegment(Plot plot, Sample sample) {
		boolean result = false;
		
		if (plot != null && sample != null) {
			// Looks up both groups through pvgByPlotId; the result is false when either argument
			// is null or either plot is in no group.
			PlotVisitGroup pvgPlot = pvgByPlotId.get(plot.getPlotId());
			PlotVisitGroup pvgSample = pvgByPlotId.get(sample.getPlotId());
			
			if (pvgPlot != null && pvgSample != null) {
				if (pvgPlot.walkSegment.segmentIndex != pvgSample.walkSegment.segmentIndex) {
					result = true;
				}
			}
		}

		return result;
	}

	public List<PlotVisitGroup> getPlotVisitGroups() {
		return Collections.unmodifiableList(plotVisitGroups);
	}

	public List<TraitInstance> getInactiveTraitInstances() {
		return traitInstanceStore.getInactiveTraitInstances();
	}

	public boolean isTraitInstanceOption(Sample sample) {
		TraitInstance ti = traitInstanceStore.getTraitInstanceFromSample(sample);
		// A sample with no matching instance is never an option.
		return (ti==null) ? false : fieldViewOptions.isTraitInstanceOption(ti.getTraitInstanceId());
	}

	public List<Tag> getTagsAvailable() {
		return tagsAvailable;
	}
	
	public void addAnotherTagToAvailableTags(Tag tag) {
		// Removes duplicates through a HashSet, then refills the same list object in place. The
		// new order is the set's iteration order, not insertion order, and anyone holding the list
		// sees the change.
		Set<Tag> tags = new HashSet<>(tagsAvailable);
		tags.add(tag);
		tagsAvailable.clear();
		List<Tag> tagsAs = new ArrayList<Tag>();
		tagsAs.addAll(tags);
		tagsAvailable.addAll(tagsAs);
	}

	public Set<Integer> getTagBundlesUsed() {
		return this.tagsBundlesUsed;
	}
	
	public int getLastSampleIdScoredInSimpleScoring() {
		return this.sampleIdLastScored;
	}

	public Set<TraitInstance> getTraitInstancesOfTrait(int traitId) {
		// Filters all instances by trait id into a new set, which is empty when none match.
		Set<TraitInstance> allTraitInstances = this.getTraitInstances();
		Set<TraitInstance> traitInstancesOfTrait = new HashSet<TraitInstance>();
		for(TraitInstance traitInstance : allTraitInstances) {
			if(traitInstance.getTraitId()==traitId) {
				traitInstancesOfTrait.add(traitInstance);
			}
		}
		return traitInstancesOfTrait;
	}	
	
	public PlotAttribute getPlotAttributeFromPlotAttributeId(int id) {
		// Returns the first attribute with this id, or null when none has it.
		for(PlotAttribute a : this.allPlotAttributes) {
			if(a.getPlotAttributeId()==id) {
				return a;
			}
		}
		return null;
	}
	
	public Set<TraitInstance> getSimpleScoringInactiveTraitSelected(){
		return simpleScoringInactiveTraitInstances;
	}
	
	public SpreadSheetViewColumnColorGradient getColorGradientForSpreadSheetView() {
		return colorGradientForSpreadSheetView;
	}
	
	public void setColorGradientForSpreadSheetView(SpreadSheetViewColumnColorGradient colorGradientForSpreadSheetView) {
		this.colorGradientForSpreadSheetView = colorGradientForSpreadSheetView;
	}
	
	public SpreadSheetViewResourceCellSize getSpreadSheetViewCellSize() {
		return spreadSheetViewCellSize;
	}
	
	public void setSpreadSheetViewCellSize(SpreadSheetViewResourceCellSize spreadSheetViewCellSize) {
		this.spreadSheetViewCellSize = spreadSheetViewCellSize;
	}

	public SpreadSheetViewZoom getSpreadSheetViewZoom() {
		return spreadSheetViewZoom;
	}

	public void setSpreadSheetViewZoom(SpreadSheetViewZoom spreadSheetViewZoom) {
		this.spreadSheetViewZoom = spreadSheetViewZoom;
	}

	public ScoringViewOption getScoringViewOption() {
		return scoringViewOption;
	}

	public int getSpreadSheetViewFirstColumnWidth() {
		return spreadSheetViewFirstColumnWidthPercent;
	}

	public void setSpreadSheetViewFirstCoulmnWidth(int spreadSheetViewFirstColumnWidth) {
		this.spreadSheetViewFirstColumnWidthPercent=spreadSheetViewFirstColumnWidth;
	}
	
	public int[] getBlockScoredLast() {
		// Returns the array taken from the build parameters itself, so writes through it change
		// this object's state.
		return this.blocksScoredLast;
	}

}
