/*
 * Holds one trial's plots, split into ordered visit groups, and tracks the current visit position
 * while scoring. The constructor indexes plots by ID and by group, builds a trait instance store
 * from the trait map and instances, and seeds the field view options with the instances used for
 * scoring. Navigation methods replace plotVisitPosition. The current group, plot, cell focus and
 * sample lookups all read that position, so it must name an existing group before they are called.
 * Searches for unscored samples walk one group's plot array from a start index, skipping
 * deactivated plots and specimens.
 */
package com.evlarix.kdsmart.scoring;

import android.util.Log;

import com.evlarix.kdsmart.db.KDSmartDbUtil;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleStore;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.entity.TraitInstanceStore;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.field.SearchSelection;
import com.evlarix.kdsmart.scoring.setup.PlotVisitListBuildParams;
import com.evlarix.util.Pair;
import com.evlarix.util.VisitOrder2D;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

public class PlotVisitList {

	/**
	 * Kept in the order given and used for the linear searches by predicate and barcode;
	 * plotByPlotId indexes the same plots.
	 */
	private final List<Plot> plots;
	private final TraitInstanceStore traitInstanceStore;
	
	private final VisitOrder2D visitOrder;
	private final PlotsPerGroup plotsPerGroup;
	private boolean leftHandedLayout;

	private final IntRange plotColumnRange;
	private final IntRange plotRowRange;
	/**
	 * Replaced with a new object on each move rather than changed in place, so a position returned
	 * earlier keeps its old values.
	 */
	private PlotVisitPosition plotVisitPosition;
	/**
	 * Index in this list is the group index stored in a PlotVisitPosition; it is an empty
	 * immutable list when the constructor gets null groups.
	 */
	private final List<PlotVisitGroup> plotVisitGroups;
	// Map from 'plot ID' to its 'group'
	private final Map<Integer, PlotVisitGroup> pvgByPlotId = new HashMap<Integer, PlotVisitGroup>();
	/**
	 * With duplicate plot IDs the later plot replaces the earlier one here, while getPlots still
	 * returns both.
	 */
	private final Map<Integer, Plot> plotByPlotId = new HashMap<Integer, Plot>();
	private boolean lockScoredTraits;
	private boolean useWhiteBackground;
	private final PlotInfoOptions plotInfoOptions = new PlotInfoOptions();
	private final FieldViewOptions fieldViewOptions = new FieldViewOptions();
	private final List<PlotAttribute> allPlotAttributes = new ArrayList<PlotAttribute>();
	private Trial trial;

	public PlotVisitList(
		Trial trial,
		List<Plot> plots,
		Map<Integer,Trait> traitMap,
		PlotVisitListBuildParams buildParams,
		Map<Integer,TraitInstance> traitInstanceById,
		IntRange plotColumnRange,
		IntRange plotRowRange,
		List<PlotVisitGroup> groups,
		GradientChoice defaultGradient)
    {
		this.trial = trial;
		this.plots = plots;
		// Runs before any group handling so getPlotByPlotId works for every plot, whether or not
		// it belongs to a group.
		for (Plot p : this.plots) {
			plotByPlotId.put(p.getPlotId(), p);
		}
		this.lockScoredTraits = buildParams.lockScoredTraits;
		this.useWhiteBackground = buildParams.useWhiteBackground;
		this.visitOrder = buildParams.visitOrder;
		this.plotsPerGroup = buildParams.plotsPerGroup;
		this.leftHandedLayout = buildParams.leftHandedMode;
		
		// The store reports problems as (sort order, text) pairs; they are printed to standard
		// error and construction carries on.
		List<Pair<Integer,String>> warnings = new ArrayList<Pair<Integer,String>>();
		this.traitInstanceStore = new TraitInstanceStore(traitMap, traitInstanceById.values(), true, warnings);
		if (! warnings.isEmpty()) {
			showWarnings(warnings);
		}
		
		fieldViewOptions.setGradientChoice(defaultGradient);
		
		// Only instances flagged for scoring become field view trait options, so
		// isTraitInstanceOption starts out true just for samples of those instances.
		for (TraitInstance ti : traitInstanceById.values()) {
			if (ti.isUsedForScoring()) {
				fieldViewOptions.addTraitInstanceOptionId(ti.getTraitInstanceId());
			}
		}
		
		this.plotColumnRange = plotColumnRange;
		this.plotRowRange = plotRowRange;
		// Starts at group 0, plot 0 even when there are no groups; in that case any call that
		// reads the current group throws from List.get.
		plotVisitPosition = new PlotVisitPosition(0, 0);
		Log.d("PlotVisitListImpl", "constructor: groupIndex="+plotVisitPosition.groupIndex);
		
		if (null == groups) {
			plotVisitGroups = Collections.emptyList();
		}
		else {
			plotVisitGroups = groups;
			// Null slots in a group's plot array are skipped; a plot listed in two groups ends up
			// mapped to the later group.
			for (PlotVisitGroup pvg : plotVisitGroups) {
				Plot[] plotArray = pvg.getPlots();
				for (Plot p : plotArray) {
					if (p != null) {
						pvgByPlotId.put(p.getPlotId(), pvg);
						PlotVisitGroup tmp = pvgByPlotId.get(p.getPlotId());
						if (tmp == null) {
							Log.e("PlotVisitList", "ctor: PVG null for "+p);
						}
					}
				}
			}
		}
    }
	
	public Trait getTrait(int traitId) {
		return traitInstanceStore.getTrait(traitId);
	}
	
	/**
	 * @return the traits with inactive instances, as reported by the trait instance store
	 */
	public Collection<Trait> getTraitsWithInactiveInstances() {
		return traitInstanceStore.getTraitsWithInactiveInstances();
	}
	
	public boolean getHasAnyActiveTraitInstances() {
		return traitInstanceStore.getHasAnyActiveTraitInstances();
	}
	public boolean getHasAnyInactiveTraitInstances() {
		return traitInstanceStore.getHasAnyInactiveTraitInstances();
	}
	
	public List<TraitInstance> getPlotInfoTraitInstances() {
		// Resolves the stored IDs through the store in their stored order, dropping any ID the
		// store does not know, and returns a read-only copy.
		List<TraitInstance> tis = new ArrayList<TraitInstance>();
		
		for (Integer traitInstanceId : plotInfoOptions.traitInstanceIdsForPlotInfo) {
			TraitInstance ti = traitInstanceStore.getTraitInstance(traitInstanceId);
			if (ti != null) {
				tis.add(ti);
			}
		}
		return Collections.unmodifiableList(tis);
	}
	public void setPlotInfoTraitInstances(List<TraitInstance> tis) {
		// Sorts the caller's list in place, so the argument must be modifiable and is left
		// reordered.
		Collections.sort(tis, TraitInstance.SORT_BY_SSO_THEN_TRAIT);
		plotInfoOptions.traitInstanceIdsForPlotInfo.clear();
		for (TraitInstance ti : tis) {
			plotInfoOptions.traitInstanceIdsForPlotInfo.add(ti.getTraitInstanceId());
		}
	}
	public List<Integer> getTraitInstanceIdsForPlotInfo() {
		// Returns the live list, so changes made by the caller change the plot info selection
		// directly.
		return plotInfoOptions.traitInstanceIdsForPlotInfo;
	}
	
	public List<Pair<TraitInstance,Sample>> getSelectedInactiveSamples(Plot plot) {
		List<Pair<TraitInstance,Sample>> result = new ArrayList<Pair<TraitInstance,Sample>>();
		
		// Yields an empty list for a null plot or when no trait instance is chosen for plot info.
		if (plot != null && !plotInfoOptions.traitInstanceIdsForPlotInfo.isEmpty()) {

			// Instances and samples are matched through KDSmartDbUtil.makeKey; if two instances
			// give the same key, the later one wins.
			Map<String,TraitInstance> tiByKey = new HashMap<String,TraitInstance>();
			for (TraitInstance ti : getTraitInstances()) {
				tiByKey.put(KDSmartDbUtil.makeKey(ti), ti);
			}
			for (Sample sample : plot) {
				TraitInstance ti = tiByKey.get(KDSmartDbUtil.makeKey(sample));
				// Keeps only samples whose instance is not used for scoring yet is chosen for plot
				// info.
				if (ti != null && ! ti.isUsedForScoring()
						&& plotInfoOptions.traitInstanceIdsForPlotInfo.contains(ti.getTraitInstanceId())) 
				{
					result.add(new Pair<TraitInstance,Sample>(ti, sample));
				}
			}
			
			// Orders the pairs by the store's scoring sort order, applied to the samples rather
			// than the instances.
			Collections.sort(result, new Comparator<Pair<TraitInstance,Sample>>() {
				@Override
				public int compare(Pair<TraitInstance, Sample> lhs, Pair<TraitInstance, Sample> rhs) {
					return traitInstanceStore.getScoringSortOrderComparator()
								.compare(lhs.second, rhs.second);
				}
			});
		}
		return result;
	}

	private void showWarnings(List<Pair<Integer, String>> warnings) {
		PrintStream ps = System.err;
		ps.println("= = = = = = = = = = = = =");
		ps.println("PlotVisitList: "+warnings.size()+" warnings");
		for (Pair<Integer,String> pair : warnings) {
			ps.println("\tsort order "+pair.first+" was set for "+pair.second);
		}
		ps.println("= = = = = = = = = = = = =");
	}
	
	@Override
	public String toString() {
		return "PlotVisitList["+plotVisitGroups.size()+" groups from "
				+plotColumnRange.getMinimum()+","+plotRowRange.getMinimum()
				+" - "
				+plotColumnRange.getMaximum()+","+plotRowRange.getMaximum()
				+"]";
	}
	public Trial getTrial() {
		return trial;
	}

	public List<Plot> getPlots() { return plots; }
	public boolean isLeftHandedLayout() {
		return leftHandedLayout;
	}
	public void setLeftHandedLayout(boolean b) {
		leftHandedLayout = b;
	}
	public boolean isSampleBeingScored(Sample sample) {
		return traitInstanceStore.evaluate(sample);
	}
	
	public Set<TraitInstance> getTraitInstances() {
		return traitInstanceStore.getTraitInstances();
	}
	
	public VisitOrder2D getVisitOrder() { return visitOrder; }
	public PlotsPerGroup getPlotsPerGroup() { return plotsPerGroup; }

	public PlotVisitGroup findPlotVisitGroupContaining(int plotId) {
		// Scans groups in order and returns the first that holds the ID, whereas
		// getPlotVisitGroupByPlotId returns the last such group when a plot is in more than one.
		for (PlotVisitGroup pvg : plotVisitGroups) {
			for (Plot p : pvg.getPlots()) {
				if (p != null && plotId == p.getPlotId()) {
					return pvg;
				}
			}
		}

		return null;
	}
	public PlotVisitGroup findPlotVisitGroupContaining(Plot plot) {
		// Throws NullPointerException for a null plot, unlike getPlotVisitGroup.
		return findPlotVisitGroupContaining(plot.getPlotId());
	}

	public Plot getPlotFromPlotVisitList(Predicate<Plot> plotFinder) {
		// Returns the first match in plot list order, or null when none matches.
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

	public IntRange getColumnRange() { return plotColumnRange; }
	public int getColumnCount() { return plotColumnRange.getRangeSize(); }
	
	public IntRange getRowRange() { return plotRowRange; }
	public int getRowCount() { return plotRowRange.getRangeSize(); }
	
	public int getGroupCount() { return plotVisitGroups.size(); }
	public PlotVisitGroup getPlotVisitGroupByIndex(int index) { return plotVisitGroups.get(index); }
	
	public PlotVisitGroup getPlotVisitGroupByPlotId(int plotId) {
		return pvgByPlotId.get(plotId);
	}
	
	public PlotVisitGroup getPlotVisitGroup(Plot plot) {
		// Returns null for a null plot or for a plot in no group.
		return (null == plot) ? null : pvgByPlotId.get(Integer.valueOf(plot.getPlotId()));
	}
	
	public PlotVisitPosition getPlotVisitPosition() { return plotVisitPosition; }
	
	/**
	 * Move the visit position to the first plot of the given group.
	 * An out-of-range group index is logged and group 0 is used instead.
	 * @return the new visit position
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public PlotVisitPosition changePlotVisitPositionToStartOf(int groupIndex) throws ArrayIndexOutOfBoundsException {
		Log.d("PlotVisitListImpl", "changePlotVisitPositionToStartOf("+groupIndex+")");
		// Bad indexes are logged, not thrown, and fall back to group 0; for example index 7 with 5
		// groups gives group 0, and with no groups 0 is still chosen.
		if (groupIndex < 0 || groupIndex >= plotVisitGroups.size()) {
			Log.e("PlotVisitList", "changePlotVisitPositionToStartOf("+groupIndex+")", 
					new ArrayIndexOutOfBoundsException("Only " + plotVisitGroups.size()+" groups"));
			groupIndex = 0;
		}

		int plotIndex = 0;
		
		plotVisitPosition = new PlotVisitPosition(groupIndex, plotIndex);
		return plotVisitPosition;
	}
	
	public void changePlotVisitPositionTo(PlotVisitPosition pvp) {
		// Keeps only the group index of pvp; the plot index is always reset to 0.
		plotVisitPosition = new PlotVisitPosition(pvp.groupIndex, 0);
	}
	
	public boolean getLockScoredTraits() { return lockScoredTraits; }
	public boolean getUseWhiteBackground() { return useWhiteBackground; }
	
	public boolean toggleLockScoredTraits() {
		lockScoredTraits = ! lockScoredTraits;
		return lockScoredTraits;
	}
	public void setAllPlotAttributes(List<PlotAttribute> list) {
		allPlotAttributes.clear();
		// Copies the elements, so later changes to the caller's list do not affect this one.
		allPlotAttributes.addAll(list);
	}
	public List<PlotAttribute> getAllPlotAttributes() {
		return Collections.unmodifiableList(allPlotAttributes);
	}
	public void setPlotInfoPlotAttributes(List<PlotAttribute> set) {
		plotInfoOptions.plotAttributes.clear();
		// A null argument just clears the selection; otherwise the attributes are sorted by their
		// natural ordering.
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
		PlotVisitGroup pvg = getCurrentGroup();
		Plot[] plots = pvg.getPlots();
		// Compares by identity, not equals. A plot at the current index is ACTIVE_PLOT, any other
		// plot in the current group is ACTIVE_GROUP, and the rest are INACTIVE. An index past the
		// array end throws here, whereas getCurrentPlot guards against it.
		if (plot == plots[plotVisitPosition.plotIndexInGroup]) {
			return CellFocus.ACTIVE_PLOT;
		}
		for (Plot p : plots) {
			if (plot == p) {
				return CellFocus.ACTIVE_GROUP;
			}
		}
		return CellFocus.INACTIVE;
	}
	public PlotVisitGroup getCurrentGroup() {
		return getPlotVisitGroupByIndex(plotVisitPosition.groupIndex);
	}

	public Plot setCurrentPlot(int plotId) {
		
		// A plot ID in no group gives a null group and a NullPointerException on the next line; a
		// plot missing from its group's array gives IllegalStateException.
		PlotVisitGroup pvg = getPlotVisitGroupByPlotId(plotId);
		int indexInGroup = pvg.findPlotIndex(plotId);
		if (indexInGroup < 0) {
			throw new IllegalStateException("Plot#"+plotId+" not in Group#"+pvg.getGroupIndex());
		}
		PlotVisitPosition pvp = new PlotVisitPosition(pvg.getGroupIndex(), indexInGroup);
		
		changePlotVisitPositionTo(pvp);
		
		return pvg.getPlots()[indexInGroup];
	}
	
	public Plot getCurrentPlot() {
		PlotVisitGroup pvg = getCurrentGroup();
		int plotIndex = plotVisitPosition.plotIndexInGroup;
		Plot[] plots = pvg.getPlots();
		Plot plot = null;
		// An index past the end of the group's array is logged, and null is returned.
		if (plotIndex < plots.length) {
			plot = plots[plotIndex];
		}
		else {
			Log.w("PlotVisitList", "getCurrentPlot: plotIndex="+plotIndex);
		}
		return plot;
	}
	
	public Sample getCurrentSample() {
		Plot currentPlot = getCurrentPlot();
		
		// Walks specimen indexes 0 to count-1 and every sample in each sample store, returning the
		// first sample that matches the position's trait, specimen and instance number; a null
		// current plot throws here.
		final int specimens = currentPlot.getSpecimenCount(true);
		for (int i=0; i<specimens; ++i) {
			SampleStore sampleStore = currentPlot.getSampleStore(i);
			if (sampleStore != null) {
				List<Sample> samplesPerStore = sampleStore.getAllSamples();
				for (Sample sample : samplesPerStore) {
					if (findSampleUsingPlotVisitPosition.evaluate(sample)) {
						return sample;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads plotVisitPosition at evaluation time, so it always follows the latest position.
	 */
	private Predicate<Sample> findSampleUsingPlotVisitPosition = new Predicate<Sample>() {
		
		@Override
		public boolean evaluate(Sample sample) {
			if (sample.getTraitId() == plotVisitPosition.traitId 
					&& sample.getSpecimenNumber() == plotVisitPosition.plantNumber
					&& sample.getTraitInstanceNumber() == plotVisitPosition.traitInstanceNumber) {
				return true;
			}
			return false;
		}
	};
	
	public PlotIdentOption getPlotIdentOption() {
		PlotIdentOption result = trial.getPlotIdentOption();
		return (result != null) ? result : PlotIdentOption.DEFAULT_IF_NULL;
	}

	public Pair<Integer, Sample> findUnscoredPlotIndexAndSampleInGroupAfter(
			PlotVisitPosition plotVisitPosition, 
			Predicate<Sample> predicate) 
	{
		int groupIndex = plotVisitPosition.groupIndex;
		int plotIndex  = plotVisitPosition.plotIndexInGroup;
		
		PlotVisitGroup group = plotVisitGroups.get(groupIndex);
		// Searches from the plot after the given one and never moves on to the next group; with
		// plotIndex 2 in a 4-plot group, only index 3 is checked.
		return findUnscoredPlotIndexAndSampleUsingGroup(plotIndex + 1, group, predicate);
	}

	public Pair<Integer, Sample> findUnscoredPlotIndexAndSampleInGroup(
			int groupIndex, 
			int fromPlotIndex, 
			Predicate<Sample> predicate) 
	{
		PlotVisitGroup group = plotVisitGroups.get(groupIndex);
		return findUnscoredPlotIndexAndSampleUsingGroup(fromPlotIndex, group, predicate);
	}
	
	public static boolean getSampleIsActive(Plot plot, Sample sample) {
		boolean result = true;
		int specimenNumber = sample.getSpecimenNumber();
		// Plot-level samples always count as active. A specimen sample is inactive only when its
		// specimen exists and is deactivated, so a missing specimen counts as active.
		if (PlotOrSpecimen.isSpecimenNumberForSpecimen(specimenNumber)) {
			PlotOrSpecimen specimen = plot.getSpecimen(specimenNumber);
			if (specimen != null) {
				if (! specimen.isActivated()) {
					result = false;
				}
			}
		}
		return result;
	}

	private Pair<Integer, Sample> findUnscoredPlotIndexAndSampleUsingGroup(
			int fromPlotIndex, 
			PlotVisitGroup group, 
			Predicate<Sample> predicate) 
	{
		Pair<Integer,Sample> result = null;
		
		Plot[] plots = group.getPlots();
		
		// A start index at or past the array length returns null at once.
		for (int plotIndex = fromPlotIndex; plotIndex < plots.length; ++plotIndex) {
			
			Plot plot = plots[plotIndex];
			
			if (plot != null && plot.isActivated()) {
				for (Sample sample : plot) {
					if (getSampleIsActive(plot, sample)) {
						// Takes the first active sample that is being scored, not yet scored, and
						// accepted by the predicate, where a null predicate accepts every sample.
						// The inner break ends the sample loop and the outer one ends the plot
						// loop.
						if (isSampleBeingScored(sample)
								&& ! sample.hasBeenScored()
								&& (predicate == null || predicate.evaluate(sample))) 
						{
							result = new Pair<Integer,Sample>(Integer.valueOf(plotIndex), sample);
							break;
						}
					}
				}
				if (result != null) {
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Package-private and -1 until set.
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
		// Throws when the current group index is out of range, like getCurrentGroup.
		return group.walkSegment.groupPlotDirection;
	}

	public TraitInstanceStore getTraitInstanceStore() {
		return traitInstanceStore;
	}

	public boolean isSameDirection(int oldGroupIndex, int newGroupIndex) {
		// Returns true when either index is out of range; otherwise true only when both groups
		// share a walk segment index, so -1 and 0 give true.
		boolean result = true;
		if (0 <= oldGroupIndex && oldGroupIndex < plotVisitGroups.size()
				&& 0 <= newGroupIndex && newGroupIndex < plotVisitGroups.size())
		{
			int oldSegmentIndex = plotVisitGroups.get(oldGroupIndex).walkSegment.segmentIndex;
			int newSegmentIndex = plotVisitGroups.get(newGroupIndex).walkSegment.segmentIndex;
			result = (oldSegmentIndex == newSegmentIndex);
		}
		
		return result;
	}
	public Plot getPlotWithPlotBarcode(String barcode) {
		for (Plot p : plots) {
			// Exact String.equals match; a plot with a null barcode throws here.
			if (p.getBarcode().equals(barcode)) {
				return p;
			}
		}
		return null;
	}
	
	public FieldViewOptions getFieldViewOptions() {
		return fieldViewOptions;
	}
	
	public void setSelectedPlotIds(Set<Integer> ids) {
		fieldViewOptions.setSelectedPlotIds(ids);
	}
	
	public Set<Integer> getSelectedPlotIds() {
		return fieldViewOptions.getSelectedPlotIds(); 
	}
	
	public void setSearchSelection(SearchSelection ss) {
		fieldViewOptions.setSearchSelection(ss);
	}
	
	public SearchSelection getSearchSelection() {
		return fieldViewOptions.getSearchSelection();
	}
	
	public boolean getSamplePlotIsInDifferentWalkSegment(Plot plot, Sample sample) {
		boolean result = false;
		
		// Returns false for null arguments or for plots in no group; it is true only when the two
		// groups have different walk segment indexes.
		if (plot != null && sample != null) {
		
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
		// A sample with no trait instance in the store is never an option.
		return (ti == null) ? false : fieldViewOptions.isTraitInstanceOption(ti.getTraitInstanceId());
	}
}
