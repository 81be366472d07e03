/*
 * Builds field layouts in memory, leaving out any named hole cells, and turns them into visit
 * groups with `PlotVisitListBuilder.createPlotGroups`. `walk` prints the groups as column-then-row
 * names so they can be compared with expected strings. One test sets each combination of origin,
 * orientation and traversal on a `TrialLayout`, checks that `findMatch` returns the order made of
 * those three parts, and checks that order's walk over a 3 x 2 field. The other test checks groups
 * of two and three plots over a 3 x 3 field with two holes.
 */
package com.evlarix.kdsmart.scoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.evlarix.kdsmart.field.FieldLayout;
import com.evlarix.kdsmart.field.FieldLayoutUtil;
import com.evlarix.util.Orientation;
import com.evlarix.util.Origin;
import com.evlarix.util.Traversal;
import com.evlarix.util.VisitOrder2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Plots are named by column and row ("21" is column 2, row 1); row 1 is the bottom row. Groups are
 * separated by a space, the plots of a group by "+", an empty slot is "--".
 */
public class VisitOrderTest {

	/**
	 * Plot ids run from 1 to `nx * ny` and columns and rows start at 1; a hole is matched against
	 * `x + "" + y`, so it names one cell only while both numbers are single digits.
	 */
	private static FieldLayout<Plot> layout(int nx, int ny, String... holes) {
		IntRange ids = new IntRange(), xs = new IntRange(), ys = new IntRange();
		ids.add(1);
		ids.add(nx * ny);
		xs.add(1);
		xs.add(nx);
		ys.add(1);
		ys.add(ny);
		Trial trial = new Trial();
		trial.setPlotIdentSummary(new PlotIdentSummary(ids, xs, ys));
		List<Plot> plots = new ArrayList<>();
		for (int y = 1; y <= ny; y++) {
			for (int x = 1; x <= nx; x++) {
				if (! Arrays.asList(holes).contains(x + "" + y)) {
					Plot plot = new Plot();
					// Ids come from the list size, so they stay consecutive even where holes are
					// left out.
					plot.setPlotId(plots.size() + 1);
					plot.setPlotColumn(x);
					plot.setPlotRow(y);
					plots.add(plot);
				}
			}
		}
		return FieldLayoutUtil.createFieldLayout(trial, plots);
	}

	/**
	 * Prints a plot as its column then its row, and a null slot as "--".
	 */
	private static String walk(FieldLayout<Plot> layout, VisitOrder2D order, PlotsPerGroup ppg) {
		StringBuilder sb = new StringBuilder();
		for (PlotVisitGroup group : PlotVisitListBuilder.createPlotGroups(layout, order, ppg)) {
			String sep = sb.length() == 0 ? "" : " ";
			for (Plot p : group.getPlots()) {
				sb.append(sep).append(p == null ? "--" : p.getPlotColumn() + "" + p.getPlotRow());
				sep = "+";
			}
		}
		return sb.toString();
	}

	@Test
	public void eachCornerDirectionAndTraversalGivesItsWalk() {
		// Keyed by the enum name, so a combination whose order is missing from the map is compared
		// with null and fails.
		Map<String, String> expected = new HashMap<>();
		expected.put("LL_UP_SERPENTINE", "11 12 22 21 31 32");
		expected.put("LL_UP_ZIGZAG", "11 12 21 22 31 32");
		expected.put("LL_RIGHT_SERPENTINE", "11 21 31 32 22 12");
		expected.put("LL_RIGHT_ZIGZAG", "11 21 31 12 22 32");
		expected.put("UL_DOWN_SERPENTINE", "12 11 21 22 32 31");
		expected.put("UL_DOWN_ZIGZAG", "12 11 22 21 32 31");
		expected.put("UL_RIGHT_SERPENTINE", "12 22 32 31 21 11");
		expected.put("UL_RIGHT_ZIGZAG", "12 22 32 11 21 31");
		expected.put("UR_DOWN_SERPENTINE", "32 31 21 22 12 11");
		expected.put("UR_DOWN_ZIGZAG", "32 31 22 21 12 11");
		expected.put("UR_LEFT_SERPENTINE", "32 22 12 11 21 31");
		expected.put("UR_LEFT_ZIGZAG", "32 22 12 31 21 11");
		expected.put("LR_UP_SERPENTINE", "31 32 22 21 11 12");
		expected.put("LR_UP_ZIGZAG", "31 32 21 22 11 12");
		expected.put("LR_LEFT_SERPENTINE", "31 21 11 12 22 32");
		expected.put("LR_LEFT_ZIGZAG", "31 21 11 32 22 12");

		FieldLayout<Plot> layout = layout(3, 2);
		TrialLayout tl = new TrialLayout();
		for (Origin origin : Origin.values()) {
			for (Orientation orientation : Orientation.values()) {
				for (Traversal traversal : Traversal.values()) {
					// The one `TrialLayout` is reused, with all three parts reset on each pass.
					tl.setOrigin(origin);
					tl.setOrientation(orientation);
					tl.setTraversal(traversal);
					VisitOrder2D order = VisitOrder2D.findMatch(tl, null);
					assertSame(tl.toString(), origin, order.origin);
					assertSame(tl.toString(), orientation, order.orientation);
					assertSame(tl.toString(), traversal, order.traversal);
					assertEquals(order.name(), expected.get(order.name()), walk(layout, order, PlotsPerGroup.ONE));
				}
			}
		}
	}

	/**
	 * A group lists its plots from the walker's left hand, so it turns round with the walker on a
	 * serpentine; the last clump of rows or columns may be short, and empty cells keep their slot.
	 */
	@Test
	public void groupsOfTwoListPlotsFromTheWalkersLeft() {
		// A 3 x 3 field with holes at column 2, row 1 and at column 3, row 3.
		FieldLayout<Plot> layout = layout(3, 3, "21", "33");
		// Columns 1 and 2 form the first clump, walked up, so row 1 gives 11 and the hole 21 as
		// "--". Column 3 is then walked down alone, and its cell 33 is empty with no partner, so
		// it forms no group.
		assertEquals("11+-- 12+22 13+23 32+-- 31+--", walk(layout, VisitOrder2D.LL_UP_SERPENTINE, PlotsPerGroup.TWO));
		assertEquals("11+-- 12+22 13+23 31+-- 32+--", walk(layout, VisitOrder2D.LL_UP_ZIGZAG, PlotsPerGroup.TWO));
		assertEquals("23+13 22+12 --+11 32+-- 31+--", walk(layout, VisitOrder2D.UL_DOWN_ZIGZAG, PlotsPerGroup.TWO));
		assertEquals("32+-- 22+23 12+13 11+-- 31+--", walk(layout, VisitOrder2D.UR_LEFT_SERPENTINE, PlotsPerGroup.TWO));
		assertEquals("31+32 --+22 11+12 23+-- 13+--", walk(layout, VisitOrder2D.LR_LEFT_ZIGZAG, PlotsPerGroup.TWO));
		// Rows 1 to 3 form a single clump walked rightwards, and each group lists row 3 first.
		// Column 2 ends in the hole 21, and column 3 starts with the hole 33.
		assertEquals("13+12+11 23+22+-- --+32+31", walk(layout, VisitOrder2D.LL_RIGHT_ZIGZAG, PlotsPerGroup.THREE));
	}
}
