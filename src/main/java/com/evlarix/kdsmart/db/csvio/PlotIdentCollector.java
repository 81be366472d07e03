/*
 * Checks imported plots one at a time so that no user plot id and no (column,row) position
 * repeats, and keeps the range of ids, columns and rows seen for a summary. Construct with a
 * Context to get display names for error messages, then pick the identifiers to check, through
 * initialiseUsing, setUsingAllPlotIdentifiers or the single setters, before calling
 * collectPlotIdentifiers for each plot. The sets and ranges build up across all those calls, so
 * one instance serves one import, and getPlotIdentSummary reports on everything collected so far.
 */
package com.evlarix.kdsmart.db.csvio;

import android.content.Context;

import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.XYPos;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Support for import check that PlotIdentifiers do not duplicate.
 */
public class PlotIdentCollector {

	private final Set<Integer> uniquePlotIds = new HashSet<>();
	private final Set<XYPos> uniqueXYpositions = new HashSet<>();

	// provide a range for each
	private final IntRange xColumnRange = new IntRange();
	private final IntRange yRowRange = new IntRange();
	private final Map<ImportAs, String> importAsNames = new HashMap<>();

	private boolean anyPlotIdentifiers;
	private boolean usingPlotId;
	private boolean usingPlotX;
	private boolean usingPlotY;


	public PlotIdentCollector(Context ctx) {
		for (ImportAs ias : ImportAs.PLOT_ID_COLUMN_AND_ROW) {
			String s = ias.getString(ctx);
			// The leading run of asterisks plus one space is cut from the resource text, so error
			// messages show the plain heading name.
			importAsNames.put(ias, s.replaceAll("^\\*+ ", ""));
		}
	}

	public void setUsingAllPlotIdentifiers() {
		this.usingPlotId = true;
		this.usingPlotX = true;
		this.usingPlotY = true;
		this.anyPlotIdentifiers = true;
	}
	/** Sets which plot identifiers are in use from the headings found in phi. */
	public void initialiseUsing(ParsedHeadingInfo<Plot> phi) {
		List<ImportAsHeading> importAsHeadings =
				phi.getImportAsHeadings(ImportAs.PLOT_ID_COLUMN_AND_ROW);
		for (ImportAsHeading iashdg : importAsHeadings) {
			switch (iashdg.importAsChosen) {
			case PLOT_ID:
				usingPlotId = true;
				break;

			case PLOT_COLUMN:
				usingPlotX = true;
				break;

			case PLOT_ROW:
				usingPlotY = true;
				break;
			default:
				// ignore
			}
		}

		// If no heading matched, this stays false and collectPlotIdentifiers then returns null for
		// every plot without recording anything.
		this.anyPlotIdentifiers = usingPlotId | usingPlotX | usingPlotY;
	}

	public void setUsingPlotId() {
		this.usingPlotId = true;
		this.anyPlotIdentifiers = usingPlotId | usingPlotX | usingPlotY;
	}

	public void setUsingPlotX() {
		this.usingPlotX = true;
		this.anyPlotIdentifiers = usingPlotId | usingPlotX | usingPlotY;
	}

	public void setUsingPlotY() {
		this.usingPlotY = true;
		this.anyPlotIdentifiers = usingPlotId | usingPlotX | usingPlotY;
	}

	public ImportError collectPlotIdentifiers(
			int lineNumber,
			Plot plot)
	{
		if (! this.anyPlotIdentifiers) {
			return null;
		}

		if (usingPlotId) {
			Integer userPlotId = plot.getUserPlotId();
			if (userPlotId != null) {
				// Set.add returns false when the id is already present, which is the duplicate
				// case; plots with a null id are never checked.
				if (! this.uniquePlotIds.add(userPlotId)) {
					return new ImportError(
							lineNumber,
							"Duplicate " + importAsNames.get(ImportAs.PLOT_ID) +
									": '" + userPlotId + "'" +
							" for X=" + plot.getPlotColumn() + " Y=" + plot.getPlotRow());
				}
			}
		}

		Integer x = null;
		if (usingPlotX) {
			x = plot.getPlotColumn();
			xColumnRange.add(x);
		}

		Integer y = null;
		if (usingPlotY) {
			y = plot.getPlotRow();
			yRowRange.add(y);
		}

		// Positions are checked only when both column and row are in use and both are present;
		// with only one in use, the values go into its range but duplicates are not detected.
		if (x != null && y != null) {
			XYPos xypos = new XYPos(x,y);
			if (! this.uniqueXYpositions.add(xypos)) {
				StringBuilder sb = new StringBuilder();
				sb.append ("Duplicate (")
						.append(importAsNames.get(ImportAs.PLOT_COLUMN))
						.append(",")
						.append(importAsNames.get(ImportAs.PLOT_ROW))
						.append(")")
						.append(": ")
						.append(xypos)
				;
				// The user plot id is added to the message only when ids are in use, to help find
				// the clashing line.
				if (usingPlotId) {
					sb.append(" for userPlotId=").append(plot.getUserPlotId());
				}
				String msg = sb.toString();
				String valueString = x + "," + y;
				return new ImportError(lineNumber, msg, valueString);
			};
		}

		return null;
	}

	/**
	 * Provide a summary of the {@link Plot}s found.
	 * @return summary info.
	 */
	public PlotIdentSummary getPlotIdentSummary() {
		// The id range is built at call time from the unique ids, so it reflects every id accepted
		// so far.
		IntRange plotIdentRange = new IntRange();
		for (Integer id : uniquePlotIds) {
			plotIdentRange.add(id);
		}
		return new PlotIdentSummary(plotIdentRange, xColumnRange, yRowRange);
	}

}
