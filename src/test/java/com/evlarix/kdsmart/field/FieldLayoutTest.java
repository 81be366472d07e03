/*
 * Tests how FieldLayoutUtil and the two layout processors place plots or plot ids into a grid of
 * cells, and compares each result with a compact string. grid renders any layout top row first, so
 * one assertion covers a whole grid, and range builds the IntRange values that a PlotIdentSummary
 * takes. Whether x/y ranges are present decides between placing plots by column and row and
 * counting plot ids along runs, and each path is checked against origin, orientation and
 * traversal.
 */
package com.evlarix.kdsmart.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.ImageId;
import com.evlarix.util.Orientation;
import com.evlarix.util.Origin;
import com.evlarix.util.Traversal;
import com.evlarix.util.XYPos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Grids are written top row first, rows separated by "|", an empty cell is ".".
 */
public class FieldLayoutTest {

	/**
	 * Reads layout.cells as [y][x]. A Plot prints as its user plot id and any other cell prints by
	 * toString, so Integer layouts and Plot layouts render alike; for example, "321|5.4" is a grid
	 * 3 wide and 2 high with one empty cell.
	 */
	private static String grid(FieldLayout<?> layout) {
		StringBuilder sb = new StringBuilder();
		for (int y = 0; y < layout.ysize; y++) {
			sb.append(y == 0 ? "" : "|");
			for (int x = 0; x < layout.xsize; x++) {
				Object cell = layout.cells[y][x];
				sb.append(cell == null ? "." : cell instanceof Plot ? ((Plot) cell).getUserPlotId() : cell);
			}
		}
		return sb.toString();
	}

	/**
	 * Built by adding both end values, so range(1, 5) spans 1 to 5. A new IntRange with nothing
	 * added is used below as a missing x or y range.
	 */
	private static IntRange range(int min, int max) {
		IntRange r = new IntRange();
		r.add(min);
		r.add(max);
		return r;
	}

	@Test
	public void trialLayoutPutsThePlotsByPositionOrElseByPlotId() {
		List<Plot> plots = new ArrayList<>();
		// Plot n has user id n and plot id n+10 and sits at column,row xyOfId[n-1]. Cell (2,2) is
		// left empty, which gives the "." in the position grid.
		int[][] xyOfId = { { 1, 1 }, { 2, 1 }, { 3, 1 }, { 1, 2 }, { 3, 2 } };
		for (int[] xy : xyOfId) {
			Plot plot = new Plot();
			plot.setPlotId(plots.size() + 11);
			plot.setUserPlotId(plots.size() + 1);
			plot.setPlotColumn(xy[0]);
			plot.setPlotRow(xy[1]);
			plots.add(plot);
		}
		Trial trial = new Trial();
		TrialLayout tl = new TrialLayout();
		tl.setOrigin(Origin.UPPER_RIGHT);
		tl.setOrientation(Orientation.HORIZONTAL);
		tl.setTraversal(Traversal.TWO_WAY);
		tl.setRunLength(2);
		trial.setTrialLayout(tl);

		trial.setPlotIdentSummary(new PlotIdentSummary(range(1, 5), range(1, 3), range(1, 2)));
		FieldLayout<Plot> byPosition = FieldLayoutUtil.createFieldLayout(trial, plots);
		// With x and y ranges, the upper-right origin mirrors the columns: column 3 prints first,
		// so row 1 reads 3,2,1 and row 2 reads 5, gap, 4.
		assertEquals("321|5.4", grid(byPosition));
		assertEquals(ImageId.CORNER_UR, byPosition.imageId);

		trial.setPlotIdentSummary(new PlotIdentSummary(range(1, 5), new IntRange(), new IntRange()));
		FieldLayout<Plot> byPlotId = FieldLayoutUtil.createFieldLayout(trial, plots);
		// Without x/y ranges, ids are counted off in runs of 2 from the upper right, and two-way
		// traversal turns back on each row: 1 right and 2 left, then 3 left and 4 right, then 5
		// right.
		assertEquals("21|34|.5", grid(byPlotId));
		assertEquals(ImageId.TWOWAY_UR_LEFT, byPlotId.imageId);

		// no identifiers at all: the plots are counted off in list order
		trial.setPlotIdentSummary(new PlotIdentSummary());
		Collections.reverse(plots);
		assertEquals("45|32|.1", grid(FieldLayoutUtil.createFieldLayout(trial, plots)));
	}

	@Test
	public void plotIdsFillRunsFromEachCornerOneWayOrTwoWay() {
		// The order must follow the nested loops below over the values() of Origin, Orientation
		// and Traversal. Each entry carries its enum names, so a failure shows which combination
		// broke. For example, UPPER_LEFT VERTICAL TWO_WAY with ids 1..7 in runs of 3 runs down
		// column 1, up column 2, then down column 3.
		String[] expected = {
				"UPPER_LEFT HORIZONTAL ONE_WAY 123|456|7..",
				"UPPER_LEFT HORIZONTAL TWO_WAY 123|654|7..",
				"UPPER_LEFT VERTICAL ONE_WAY 147|25.|36.",
				"UPPER_LEFT VERTICAL TWO_WAY 167|25.|34.",
				"LOWER_LEFT HORIZONTAL ONE_WAY 7..|456|123",
				"LOWER_LEFT HORIZONTAL TWO_WAY 7..|654|123",
				"LOWER_LEFT VERTICAL ONE_WAY 36.|25.|147",
				"LOWER_LEFT VERTICAL TWO_WAY 34.|25.|167",
				"UPPER_RIGHT HORIZONTAL ONE_WAY 321|654|..7",
				"UPPER_RIGHT HORIZONTAL TWO_WAY 321|456|..7",
				"UPPER_RIGHT VERTICAL ONE_WAY 741|.52|.63",
				"UPPER_RIGHT VERTICAL TWO_WAY 761|.52|.43",
				"LOWER_RIGHT HORIZONTAL ONE_WAY ..7|654|321",
				"LOWER_RIGHT HORIZONTAL TWO_WAY ..7|456|321",
				"LOWER_RIGHT VERTICAL ONE_WAY .63|.52|741",
				"LOWER_RIGHT VERTICAL TWO_WAY .43|.52|761",
		};
		PlotIdentSummary pis = new PlotIdentSummary(range(1, 7), new IntRange(), new IntRange());
		PlotIdFieldLayoutProcessor processor = new PlotIdFieldLayoutProcessor();
		int i = 0;
		for (Origin origin : Origin.values()) {
			for (Orientation orientation : Orientation.values()) {
				for (Traversal traversal : Traversal.values()) {
					FieldLayout<Integer> layout = processor.layoutField(pis, origin, 1, orientation, 3, traversal);
					assertEquals(expected[i++], origin + " " + orientation + " " + traversal + " " + grid(layout));
					assertNull(layout.warning);
				}
			}
		}

		// ids before the origin plot id are left out; no run length gives a square-ish grid
		assertEquals("34|56|7.", grid(processor.layoutField(pis, Origin.UPPER_LEFT, 3, Orientation.HORIZONTAL, 2, Traversal.ONE_WAY)));
		FieldLayout<Integer> noRunLength = processor.layoutField(pis, Origin.UPPER_LEFT, 1, Orientation.HORIZONTAL, 0, Traversal.ONE_WAY);
		// Seven ids with run length 0 fall back to a width of 2, so four rows are needed and the
		// last row has one gap. The warning reports the width used instead.
		assertEquals("12|34|56|7.", grid(noRunLength));
		assertEquals("using 2 instead of runLength=0", noRunLength.warning);
	}

	@Test
	public void positionsAreFlippedSoThatTheFirstColumnAndRowLieAtTheOrigin() {
		Map<XYPos, Integer> idByXy = new HashMap<>();
		// Ids 1..6 are given in row-major order over x 2..4 and y 5..6. Removing (3,5) empties the
		// middle of the first row, where id 2 was.
		for (int y = 5; y <= 6; y++) {
			for (int x = 2; x <= 4; x++) {
				idByXy.put(new XYPos(x, y), idByXy.size() + 1);
			}
		}
		idByXy.remove(new XYPos(3, 5));
		PlotIdentSummary pis = new PlotIdentSummary(range(1, 6), range(2, 4), range(5, 6));
		XYFieldLayoutProcessor processor = new XYFieldLayoutProcessor();
		// The lowest x (2) and lowest y (5) of the ranges go to the origin corner, so the removed
		// cell shows as "." in whichever row holds y 5.
		assertEquals("1.3|456", grid(processor.layoutField(pis, Origin.UPPER_LEFT, idByXy)));
		assertEquals("456|1.3", grid(processor.layoutField(pis, Origin.LOWER_LEFT, idByXy)));
		assertEquals("3.1|654", grid(processor.layoutField(pis, Origin.UPPER_RIGHT, idByXy)));
		assertEquals("654|3.1", grid(processor.layoutField(pis, Origin.LOWER_RIGHT, idByXy)));
	}
}
