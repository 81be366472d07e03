/*
 * Builds the ordered list of plot groups that a user walks through when scoring a trial, and wraps
 * that list with the trial data in a PlotVisitList. The builder holds the plots and the trait
 * lookups. create lays the plots out on a grid, fills in the row and column ranges, and passes the
 * layout to createPlotGroups. That static method picks one of eight walks by start corner and
 * orientation. Each walk cuts the grid into clumps of up to plotsPerGroup rows or columns and
 * builds one group for every slot that holds a plot; the groups are then reordered for serpentine
 * walks and numbered in visit order.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsmart.db.PlotsAndTraitInstances;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.field.FieldLayout;
import com.evlarix.kdsmart.field.FieldLayoutUtil;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.scoring.setup.PlotVisitListBuildParams;
import com.evlarix.util.Orientation;
import com.evlarix.util.RunMode;
import com.evlarix.util.UpDownLeftRight;
import com.evlarix.util.VisitOrder2D;
import com.evlarix.util.XYPos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlotVisitListBuilder {

	/**
	 * Turns on console tracing of run direction changes, and only in developer run mode.
	 */
	private static final boolean DEBUG = RunMode.getRunMode().isDeveloper();
	
	private final List<Plot> plots;
	private final Map<Integer, Trait> traitMap;
	private final Map<Integer, TraitInstance> traitInstanceById;
	
	/**
	 * These three are set on each call to create, so a builder reused for another trial overwrites
	 * them.
	 */
	private IntRange plotColumnRange;
	private IntRange plotRowRange;
	private FieldLayout<Plot> fieldLayout;

	/**
	 * Takes the plot list and both lookups as they are held by the passed object.
	 */
	public PlotVisitListBuilder(PlotsAndTraitInstances plotsAndTraitInstances) {
		this.plots = plotsAndTraitInstances.plots;
		this.traitMap = plotsAndTraitInstances.traitMap;
		this.traitInstanceById = plotsAndTraitInstances.traitInstanceById;
	}

	/**
	 * Builds the id lookup from the collection; if two trait instances share an id, the later one
	 * in iteration order replaces the earlier one.
	 */
	public PlotVisitListBuilder(List<Plot> plotList, Map<Integer, Trait> traitMap,
			Collection<TraitInstance> tiList) {
		
		this.plots = plotList;
		this.traitMap = traitMap;
		
		traitInstanceById = new HashMap<Integer, TraitInstance>();
		for (TraitInstance ti : tiList) {
			traitInstanceById.put(ti.getTraitInstanceId(), ti);
		}
	}

	public PlotVisitList create(
			Trial trial,
			PlotVisitListBuildParams buildParams,
			GradientChoice gradientChoice) {
		
		// The layout must exist before the range fallbacks below, which read its xsize and ysize.
		this.fieldLayout = FieldLayoutUtil.createFieldLayout(trial, plots);
		
		PlotIdentSummary plotIdentSummary = trial.getPlotIdentSummary();
		this.plotColumnRange = plotIdentSummary.xColumnRange;
		// When the trial summary has no column range, the range is built from 1 and xsize; for a
		// layout 12 columns wide it gets the values 1 and 12.
		if (plotColumnRange.isEmpty()) {
			plotColumnRange = new IntRange();
			plotColumnRange.add(1);
			plotColumnRange.add(fieldLayout.xsize);
		}
		this.plotRowRange = plotIdentSummary.yRowRange;
		// Same fallback for rows, using 1 and ysize.
		if (plotRowRange.isEmpty()) {
			plotRowRange = new IntRange();
			plotRowRange.add(1);
			plotRowRange.add(fieldLayout.ysize);
		}

		List<PlotVisitGroup> groups;
		// With no plots there is nothing to walk, so PlotVisitList gets an empty group list.
		if (plots.isEmpty()) {
			groups = new ArrayList<PlotVisitGroup>();
		} else {
			groups = createPlotGroups(
					fieldLayout, 
					buildParams.visitOrder,
					buildParams.plotsPerGroup);
		}
				
		return new PlotVisitList(trial, plots, traitMap, buildParams,
				traitInstanceById,
				plotColumnRange, plotRowRange, 
				groups,
				gradientChoice);
	}
	
	
	/**
	 * Create the list of PlotVisitGroup objects.
	 * <p>
	 * The columns (VERTICAL) or rows (HORIZONTAL) are collected into "clumps" of
	 * up to "plotsPerGroup" entries, starting from the origin of the visit order,
	 * and a group is created wherever a clump holds at least one plot.
	 * <p>
	 * You can choose to go serpentine or not.
	 * <p>
	 * The group index of each group is set to its position in the returned list.
	 * 
	 * @param fieldLayout
	 * @param visitOrder
	 * @param plotsPerGroup
	 * @return
	 */
	public static List<PlotVisitGroup> createPlotGroups(FieldLayout<Plot> fieldLayout, 
			VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup) 
	{
		// Each supported origin assigns result below.
		List<PlotVisitGroup> result = null;
		
		// Each origin and orientation pair routes to its own walk. VERTICAL walks down or up over
		// column clumps; any other orientation walks across row clumps.
		switch (visitOrder.origin) {
		case UPPER_LEFT:
			if (Orientation.VERTICAL == visitOrder.orientation) {
				result = createPlotGroupsForUL_DOWN(fieldLayout, visitOrder, plotsPerGroup);
			}
			else {
				result = createPlotGroupsForUL_RIGHT(fieldLayout, visitOrder, plotsPerGroup);
			}
			break;
			
		case LOWER_LEFT:
			if (Orientation.VERTICAL == visitOrder.orientation) {
				result = createPlotGroupsForLL_UP(fieldLayout, visitOrder, plotsPerGroup);
			}
			else {
				result = createPlotGroupsForLL_RIGHT(fieldLayout, visitOrder, plotsPerGroup);
			}
			break;
		
		case UPPER_RIGHT:
			if (Orientation.VERTICAL == visitOrder.orientation) {
				result = createPlotGroupsForUR_DOWN(fieldLayout, visitOrder, plotsPerGroup);
			}
			else {
				result = createPlotGroupsForUR_LEFT(fieldLayout, visitOrder, plotsPerGroup);
			}
			break;
		
		case LOWER_RIGHT:
			if (Orientation.VERTICAL == visitOrder.orientation) {
				result = createPlotGroupsForLR_UP(fieldLayout, visitOrder, plotsPerGroup);
			}
			else {
				result = createPlotGroupsForLR_LEFT(fieldLayout, visitOrder, plotsPerGroup);
			}
			break;
		}
		
		/*
		 * Now check for the serpentining
		 */

		if (visitOrder.isSerpentine()) {
			// Order every second run of PlotVisitGroups in the opposite direction
			
			// and (re)assign the groupIndex of each group in "visit" order

			int runLength;
			// A run is one clump's pass along the field, so it spans up to xsize groups for
			// horizontal walks and up to ysize groups otherwise.
			if (Orientation.HORIZONTAL == visitOrder.orientation) {
				runLength = fieldLayout.xsize; 
			} else {
				runLength = fieldLayout.ysize;
			}
			
			// sequenceIndex is the visit position given to the next group; increment is +1 in runs
			// walked left to right and -1 in reversed runs.
			int sequenceIndex = 0;
			int increment = 1;
			
			GroupPlotDirection prevDirection = null;
			
			Map<PlotVisitGroup,Integer> visitOrderIndexByGroup = new HashMap<PlotVisitGroup, Integer>();
			for (PlotVisitGroup pvg : result) {
				GroupPlotDirection groupDirection = pvg.walkSegment.groupPlotDirection;
				// A change of direction starts a new run. With runLength 3, the first run gets
				// 0,1,2 and leaves sequenceIndex at 3. A RIGHT_2_LEFT run then jumps to 3+3-1=5
				// and counts down 5,4,3, leaving 2. The next LEFT_2_RIGHT run jumps to 2+3+1=6 and
				// gets 6,7,8.
				if (null != prevDirection && ! groupDirection.equals(prevDirection)) {
					// Time to start a new serpentine
					if (GroupPlotDirection.RIGHT_2_LEFT == groupDirection) {
						sequenceIndex = sequenceIndex + runLength - 1;
						increment = -1;
					} else {
						sequenceIndex = sequenceIndex + runLength + 1;
						increment = 1;
					}
					visitOrderIndexByGroup.put(pvg, sequenceIndex);
				} else {
					visitOrderIndexByGroup.put(pvg, sequenceIndex);
				}
				
				sequenceIndex += increment;
				prevDirection = groupDirection;
			}
			
			// Every group in result was given an index above, so each lookup finds a value;
			// sorting by it puts the groups of reversed runs in backward order.
			Collections.sort(result, new Comparator<PlotVisitGroup>() {

				@Override
				public int compare(PlotVisitGroup lhs, PlotVisitGroup rhs) {
					Integer lh = visitOrderIndexByGroup.get(lhs);
					Integer rh = visitOrderIndexByGroup.get(rhs);
					return lh.compareTo(rh);
				}
				
			});

			// Group indexes follow the sorted list, so they give the serpentine visit order rather
			// than the build order.
			int groupIndex = 0;
			for (PlotVisitGroup pvg : result) {
				pvg.setGroupIndex(groupIndex++);
			}
		}
		else {
			// Without serpentine, the build order already is the visit order.
			int groupIndex = 0;
			for (PlotVisitGroup pvg : result) {
				pvg.setGroupIndex(groupIndex++);
			}
		}
		
		return result;
		
	}
	
	/**
	 * Start at the upper left and walk vertically: column clumps are taken in increasing x, and
	 * each clump is walked over the rows in increasing y.
	 */
	private static List<PlotVisitGroup> createPlotGroupsForUL_DOWN(
			FieldLayout<Plot> fieldLayout, VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup)
	{
		List<List<Integer>> xColumnGroups = fieldLayout.xClumpsIncreasing(
				plotsPerGroup.plotCount, 
				visitOrder.isSerpentine(),
				0);
	
		int[] rows = fieldLayout.yIncreasing();
		
		List<PlotVisitGroup> groups = walkingUpOrDown(
				fieldLayout, 
				visitOrder, 
				plotsPerGroup, 
				xColumnGroups, 
				rows);
		
		return groups;
	}
	
	/**
	 * Start at the upper left and walk horizontally: row clumps are taken in increasing y, and
	 * each clump is walked over the columns in increasing x.
	 */
	private static List<PlotVisitGroup> createPlotGroupsForUL_RIGHT(
			FieldLayout<Plot> fieldLayout, VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup)
	{
		int[] columns = fieldLayout.xIncreasing();
		List<List<Integer>> yRowGroups = fieldLayout.yClumpsIncreasing(
				plotsPerGroup.plotCount,
				visitOrder.isSerpentine(),
				1);
		
		List<PlotVisitGroup> groups = walkingLeftOrRight(
				fieldLayout, 
				visitOrder, 
				plotsPerGroup, 
				columns, 
				yRowGroups);
		
		return groups;
	}

	/**
	 * Start at the upper right and walk vertically: column clumps are taken in decreasing x, with
	 * rows in increasing y.
	 */
	private static List<PlotVisitGroup> createPlotGroupsForUR_DOWN(
			FieldLayout<Plot> fieldLayout, VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup)
	{
		List<List<Integer>> xColumnGroups = fieldLayout.xClumpsDecreasing(
				plotsPerGroup.plotCount, 
				visitOrder.isSerpentine(),
				1);
		
		int[] rows = fieldLayout.yIncreasing();
		
		List<PlotVisitGroup> groups = walkingUpOrDown(
				fieldLayout, 
				visitOrder, 
				plotsPerGroup, 
				xColumnGroups, 
				rows);
		
		return groups;
	}

	/**
	 * Start at the upper right and walk horizontally: columns are taken in decreasing x inside row
	 * clumps taken in increasing y.
	 */
	private static List<PlotVisitGroup> createPlotGroupsForUR_LEFT(
			FieldLayout<Plot> fieldLayout, VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup)
	{
		int[] columns = fieldLayout.xDecreasing();
		
		List<List<Integer>> yRowGroups = fieldLayout.yClumpsIncreasing(
				plotsPerGroup.plotCount,
				visitOrder.isSerpentine(),
				0);
		
		List<PlotVisitGroup> groups = walkingLeftOrRight(
				fieldLayout, 
				visitOrder, 
				plotsPerGroup, 
				columns, 
				yRowGroups);
		
		return groups;
	}
	
	/**
	 * Start at the lower right and walk vertically: column clumps are taken in decreasing x, with
	 * rows in decreasing y.
	 */
	private static List<PlotVisitGroup> createPlotGroupsForLR_UP(
			FieldLayout<Plot> fieldLayout, VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup)
	{
		List<List<Integer>> xColumnGroups = fieldLayout.xClumpsDecreasing(
				plotsPerGroup.plotCount, 
				visitOrder.isSerpentine(),
				0);
		
		int[] rows = fieldLayout.yDecreasing();
		
		List<PlotVisitGroup> groups = walkingUpOrDown(
				fieldLayout, 
				visitOrder, 
				plotsPerGroup, 
				xColumnGroups, 
				rows);
		
		return groups;
	}
	
	/**
	 * Start at the lower right and walk horizontally: row clumps are taken in decreasing y, with
	 * columns in decreasing x.
	 */
	private static List<PlotVisitGroup> createPlotGroupsForLR_LEFT(
			FieldLayout<Plot> fieldLayout, VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup)
	{
		int[] columns = fieldLayout.xDecreasing();
		
		List<List<Integer>> yRowGroups = fieldLayout.yClumpsDecreasing(
				plotsPerGroup.plotCount,
				visitOrder.isSerpentine(),
				1);
		
		List<PlotVisitGroup> groups = walkingLeftOrRight(
				fieldLayout, 
				visitOrder, 
				plotsPerGroup, 
				columns, 
				yRowGroups);
		
		return groups;
	}

	/**
	 * Start at the lower left and walk vertically: column clumps are taken in increasing x, with
	 * rows in decreasing y.
	 */
	private static List<PlotVisitGroup> createPlotGroupsForLL_UP(
			FieldLayout<Plot> fieldLayout, VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup)
	{
		List<List<Integer>> xColumnGroups = fieldLayout.xClumpsIncreasing(
				plotsPerGroup.plotCount,
				visitOrder.isSerpentine(),
				1); 
		
		int[] rows = fieldLayout.yDecreasing();
		
		List<PlotVisitGroup> groups = walkingUpOrDown(
				fieldLayout, 
				visitOrder, 
				plotsPerGroup, 
				xColumnGroups, 
				rows);
		
		return groups;
	}
	
	/**
	 * Start at the lower left and walk horizontally: row clumps are taken in decreasing y, with
	 * columns in increasing x.
	 */
	private static List<PlotVisitGroup> createPlotGroupsForLL_RIGHT(
			FieldLayout<Plot> fieldLayout, VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup)
	{
		int[] columns = fieldLayout.xIncreasing();
		
		List<List<Integer>> yRowGroups = fieldLayout.yClumpsDecreasing(
				plotsPerGroup.plotCount,
				visitOrder.isSerpentine(),
				0);
		
		List<PlotVisitGroup> groups = walkingLeftOrRight(
				fieldLayout, 
				visitOrder, 
				plotsPerGroup, 
				columns, 
				yRowGroups);
		
		return groups;
	}

	/**
	 * Each row clump is one run. For each column in the given order, that column's cells within
	 * the clump form one group, and segmentIndex is the clump number groupY.
	 */
	private static List<PlotVisitGroup> walkingLeftOrRight(
			FieldLayout<Plot> fieldLayout,
			VisitOrder2D visitOrder,
			PlotsPerGroup plotsPerGroup,
			int[] columns,
			List<List<Integer>> yRowGroups)
	{
		List<PlotVisitGroup> groups = new ArrayList<PlotVisitGroup>();
		
		GroupPlotDirection plotDirection = GroupPlotDirection.LEFT_2_RIGHT;
		
		// A walk that starts on the left edge heads right on its first pass.
		UpDownLeftRight udlr = visitOrder.isLeftEdge() ? UpDownLeftRight.RIGHT: UpDownLeftRight.LEFT;
		
		int groupY = 0;
		for (List<Integer> yRows : yRowGroups) {
			
			// groupX counts column slots, not groups, so it also advances over empty columns and
			// each group's XYPos stays tied to the layout.
			int groupX = 0;
			
			for (int x : columns) {
				Plot[] plotsInGroup = collectVerticalGroupPlots(fieldLayout, plotsPerGroup, x, yRows);
				if (null != plotsInGroup) {
					XYPos groupXY = new XYPos(groupX, groupY);
					WalkSegment ws = new WalkSegment(groupY, udlr, plotDirection);
					PlotVisitGroup pvg = new PlotVisitGroup(groupXY, plotsInGroup, ws);
					groups.add(pvg);
				}
				++groupX;
			}
			++groupY;
			
			// other(visitOrder) decides the next run's direction. The arrow flips only when that
			// direction actually changes, so a walk whose direction never changes keeps one arrow
			// for every run.
			GroupPlotDirection prev = plotDirection;
			plotDirection = plotDirection.other(visitOrder);
			if (plotDirection != prev) {
				udlr = udlr.opposite();
			}
			
			if (DEBUG) {
				System.out.println("-- " + udlr + "/" + plotDirection);
			}
		}
		
		return groups;
	}

	/**
	 * Formats a labelled list of indexes: a tab, the label left-justified in 9 characters, a
	 * colon, then the values separated by commas. For example, "rows" with {1,2,3} gives "\trows
	 * : 1,2,3". The null locale applies no localization.
	 */
	private static String columnsOrRows(String hdr, int[] ints) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format((Locale)null, "\t%-9s:", hdr));
		String sep = " ";
		
		for (int i : ints) {
			sb.append(sep).append(i);
			sep = ",";
		}
		
		return sb.toString();
	}

	/**
	 * This is walkingLeftOrRight with the axes swapped. Each column clump is one run, each row in
	 * the given order yields one group of the clump's cells in that row, and segmentIndex is the
	 * clump number groupX.
	 */
	private static List<PlotVisitGroup> walkingUpOrDown(
			FieldLayout<Plot> fieldLayout, 
			VisitOrder2D visitOrder,
			PlotsPerGroup plotsPerGroup,
			List<List<Integer>> xColumnGroups,
			int[] rows) 
	{
		// Walk up/down using each of the columns in the current group
		
		List<PlotVisitGroup> groups = new ArrayList<PlotVisitGroup>();

		GroupPlotDirection plotDirection = GroupPlotDirection.LEFT_2_RIGHT;
		
		// if starting from the bottom edge, we go up first, otherwise down
		UpDownLeftRight udlr = visitOrder.isBottomEdge() ? UpDownLeftRight.UP : UpDownLeftRight.DOWN;

		int groupX = 0;
		for (List<Integer> xColumns : xColumnGroups) {
			// groupY counts row slots, including empty ones, so XYPos stays aligned with layout
			// rows.
			int groupY = 0;
			for (int y : rows) {
				Plot[] plotsInGroup = collectHorizontalGroupPlots(fieldLayout, plotsPerGroup, xColumns, y);
				if (null != plotsInGroup) {
					XYPos groupXY = new XYPos(groupX, groupY);
					WalkSegment ws = new WalkSegment(groupX, udlr, plotDirection);
					PlotVisitGroup pvg = new PlotVisitGroup(groupXY, plotsInGroup, ws);
					groups.add(pvg);
				}
				++groupY;
			}
			++groupX;
			
			// The direction and arrow update after each clump works the same way as in
			// walkingLeftOrRight.
			GroupPlotDirection prev = plotDirection;
			plotDirection = plotDirection.other(visitOrder);
			if (prev != plotDirection) {
				udlr = udlr.opposite();
			}
			
			if (DEBUG) {
				System.out.println("-- " + udlr + "/" + plotDirection);
			}
		}
		
		return groups;
	}
	
	/**
	 * Return the array of plots at the intersections between xColumnGroup and yRow
	 * or null if no plots were found.
	 * 
	 * @param fieldLayout
	 * @param plotsPerGroup
	 * @param xColumnGroup
	 * @param yRow
	 * @return
	 */
	private static Plot[] collectHorizontalGroupPlots(FieldLayout<Plot> fieldLayout,
			PlotsPerGroup plotsPerGroup, List<Integer> xColumnGroup,
			int yRow) 
	{
		boolean anyPlots = false;
		
		// The array length is the group size. A clump shorter than plotCount leaves trailing
		// nulls, and each plot keeps the slot of its column within the clump, with null for an
		// empty cell.
		Plot[] groupPlots = new Plot[plotsPerGroup.plotCount];
		
		int groupIndex = 0;
		for (Integer x : xColumnGroup) {			
			// cells is indexed [y][x].
			Plot plot = fieldLayout.cells[yRow][x.intValue()];
			
			groupPlots[groupIndex++] = plot;
			
			if (null != plot) {
				anyPlots = true;
			}
		}
		// null tells the walker to skip this slot and create no group.
		return anyPlots ? groupPlots : null;
	}
	
	/**
	 * Return the array of plots at the intersections between xColumn and yRowGroup
	 * or null if no plots were found.
	 */
	private static Plot[] collectVerticalGroupPlots(FieldLayout<Plot> fieldLayout,
			PlotsPerGroup plotsPerGroup, 
			int xColumn,
			List<Integer> yRowGroup) 
	{
		boolean anyPlots = false;
		
		// Same slot rule as the horizontal case, here taking the rows of one column.
		Plot[] groupPlots = new Plot[plotsPerGroup.plotCount];
		
		int groupIndex = 0;
		for (Integer y : yRowGroup) {			
			Plot plot = fieldLayout.cells[y.intValue()][xColumn];
			groupPlots[groupIndex++] = plot;
			if (null != plot) {
				anyPlots = true;
			}
		}
		return anyPlots ? groupPlots : null;
	}
}
