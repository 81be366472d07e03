/*
 * Lists the ways a trial can identify its plots: by user plot id, by column (X) and row (Y)
 * position, by a mix of these, or by block plus position. Each choice can be turned into text. The
 * isUsing methods report which of the three plot coordinates a choice relies on. Three methods
 * format, in turn, a plot's short key, the matching heading built from the trial's labels, and
 * labelled name-value pairs. The static create picks a choice from a PlotIdentSummary of the
 * ranges found in the data, and the formatting switches send NO_X_Y_OR_PLOT_ID to the
 * row-then-column layout.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.R;
import com.evlarix.util.Check;

/**
 * Indicates the options normally used for allocating
 * Plot IDs linked with scores.
 * <p>These options use "Row" and "Column" as the metadata
 * but in some trials these are actually "Y" and "X" respectively.
 * <p>Since we cannot convert between X then Y and Y then X
 * without losing information, our trial setup will investigate
 * the data imported and offer a choice based on the data.
 */
public enum PlotIdentOption {
	NO_X_Y_OR_PLOT_ID(R.string.plot_ident_option_no_identifiers),
	Y_THEN_X(R.string.plot_ident_option_y_then_x),
	X_THEN_Y(R.string.plot_ident_option_x_then_y),
	PLOT_ID(R.string.plot_ident_option_plot_id),
	PLOT_ID_THEN_Y(R.string.plot_ident_option_plot_id_then_y),
    PLOT_ID_THEN_YX(R.string.plot_ident_option_plot_id_then_yx),
	PLOT_ID_THEN_X(R.string.plot_ident_option_plot_id_then_x),
	PLOT_ID_THEN_XY(R.string.plot_ident_option_plot_id_then_xy),
	/**
	 * Block, then X and Y within the block.
	 */
	BLOCK_BXY(R.string.plot_ident_option_block_bxy),
	;
	
	
	/**
	 * Android string resource id of the label shown for this choice.
	 */
	public final int stringResourceId;
	
	/**
	 * Y_THEN_X is also the row-then-column layout that the formatting methods use in their default
	 * branches.
	 */
	public static final PlotIdentOption DEFAULT_IF_NULL = Y_THEN_X;
	
	private PlotIdentOption(int resid) {
		this.stringResourceId = resid;
	}

	/**
	 * True for the five PLOT_ID choices only; NO_X_Y_OR_PLOT_ID, X_THEN_Y, Y_THEN_X and BLOCK_BXY
	 * give false.
	 */
	public boolean isUsingPlotId() {
		switch (this) {
		case PLOT_ID:
		case PLOT_ID_THEN_X:
		case PLOT_ID_THEN_Y:
		case PLOT_ID_THEN_XY:
		case PLOT_ID_THEN_YX:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * PLOT_ID_THEN_Y and PLOT_ID leave the column out, as does NO_X_Y_OR_PLOT_ID; BLOCK_BXY counts
	 * it because positions are given within a block.
	 */
	public boolean isUsingPlotColumn() {
		switch (this) {
		case BLOCK_BXY:
		case PLOT_ID_THEN_X:
		case PLOT_ID_THEN_XY:
		case PLOT_ID_THEN_YX:
		case X_THEN_Y:
		case Y_THEN_X:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Mirrors isUsingPlotColumn, with PLOT_ID_THEN_X as the one plot-id choice that leaves the row
	 * out.
	 */
	public boolean isUsingPlotRow() {
		switch (this) {
		case BLOCK_BXY:
		case PLOT_ID_THEN_Y:
		case PLOT_ID_THEN_XY:
		case PLOT_ID_THEN_YX:
		case X_THEN_Y:
		case Y_THEN_X:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Each getNameFor method returns the trial's own label for that coordinate, or a bracketed
	 * placeholder such as [no-plot-name] when Check.isEmpty reports the label empty, so the
	 * formatters never join in a missing label.
	 */
	public String getNameForPlot(Trial trial) {
	    String s = trial.getNameForPlot();
        return Check.isEmpty(s) ? "[no-plot-name]" : s;
	}

	public String getNameForBlock(Trial trial) {
	    String s = trial.getNameForBlock();
	    return Check.isEmpty(s) ? "[no-block-name]" : s;
	}

	public String getNameForRow(Trial trial) {
	    String s = trial.getNameForRow();
	    return Check.isEmpty(s) ? "[no-row-name]" : s;
	}

	public String getNameForColumn(Trial trial) {
	    String s = trial.getNameForColumn();
        return Check.isEmpty(s) ? "[no-column-name]" : s;
	}

	/**
	 * Builds the short key of one plot: sep goes between the leading part and the rest, while a
	 * trailing X,Y or Y,X pair is joined by a fixed comma. With user plot id 12, column 3, row 5
	 * and sep '/', PLOT_ID_THEN_XY gives 12/3,5, Y_THEN_X gives 5/3, and BLOCK_BXY with block 2
	 * gives 2/3,5.
	 */
	public String createPlotIdentString(Plot plot, String sep) {
		Integer userPlotId = plot.getUserPlotId();
		
		switch (this) {
		case PLOT_ID:
			return userPlotId.toString();
		case PLOT_ID_THEN_X:
			return userPlotId + sep + plot.getPlotColumn();
		case PLOT_ID_THEN_XY:
			return userPlotId + sep + 
					plot.getPlotColumn() + "," + plot.getPlotRow(); //$NON-NLS-1$
		case PLOT_ID_THEN_Y:
			return userPlotId + sep + plot.getPlotRow();
		case PLOT_ID_THEN_YX:
		    return userPlotId + sep + 
		            plot.getPlotRow() + "," + plot.getPlotColumn(); //$NON-NLS-1$
		case X_THEN_Y:
			return plot.getPlotColumn() + sep + plot.getPlotRow();
		case Y_THEN_X:
			return plot.getPlotRow() + sep + plot.getPlotColumn();
		case BLOCK_BXY:
			return plot.getPlotBlock() + sep + 
					plot.getPlotColumn() + "," + plot.getPlotRow(); //$NON-NLS-1$
		// NO_X_Y_OR_PLOT_ID ends here and gets the Y_THEN_X form.
		default:
			return plot.getPlotRow() + sep + plot.getPlotColumn();
		}
	}

	/**
	 * Builds the heading that matches createPlotIdentString, but from the trial's labels and with
	 * sep between every part, including the pair that createPlotIdentString joins with a comma.
	 * With labels Plot, Column and Row and sep ' / ', PLOT_ID_THEN_XY gives Plot / Column / Row.
	 */
	public String createPlotIdentDescription(Trial trial, String sep) {
		switch (this) {
		case PLOT_ID:
			return getNameForPlot(trial);
		case PLOT_ID_THEN_X:
			return getNameForPlot(trial) + sep +
					getNameForColumn(trial);
		case PLOT_ID_THEN_XY:
			return getNameForPlot(trial) + sep +
					getNameForColumn(trial) + sep +
					getNameForRow(trial);
		case PLOT_ID_THEN_Y:
			return getNameForPlot(trial) + sep +
					getNameForRow(trial);
		case PLOT_ID_THEN_YX:
            return getNameForPlot(trial) + sep +
            getNameForRow(trial) + sep +
            getNameForColumn(trial);
		case X_THEN_Y:
			return getNameForColumn(trial) + sep + 
					getNameForRow(trial);
		case Y_THEN_X:
			return getNameForRow(trial) + sep + 
					getNameForColumn(trial);
		case BLOCK_BXY:
			return getNameForBlock(trial) + sep +
					getNameForColumn(trial) + sep +
					getNameForRow(trial);
		default:
			return getNameForRow(trial) + sep + 
					getNameForColumn(trial);
		}
	}
	
	
	/**
	 * Pairs each label with the plot's value, in the same order as the two methods above.
	 * nameValueSeparator joins a label to its value and componentSeparator joins the pairs. With
	 * labels Plot and Column, '=' and ', ', PLOT_ID_THEN_X for plot 12 in column 3 gives Plot=12,
	 * Column=3.
	 */
	public String createPositionDescription(Trial trial, String componentSeparator,
											Plot plot, String nameValueSeparator) {

		String userPlotIdString = String.valueOf(plot.getUserPlotId());

        switch (this) {
        case PLOT_ID:
            return getNameForPlot(trial) +
                    nameValueSeparator + userPlotIdString;

        case PLOT_ID_THEN_X: return getNameForPlot(trial) +
                nameValueSeparator + userPlotIdString +
                componentSeparator +
                getNameForColumn(trial) +
                nameValueSeparator + plot.getPlotColumn();
                
        case PLOT_ID_THEN_Y: return getNameForPlot(trial) +
                nameValueSeparator + userPlotIdString + 
                componentSeparator +
                getNameForRow(trial) +
                nameValueSeparator + plot.getPlotRow();

        case PLOT_ID_THEN_XY:
                return getNameForPlot(trial) +
                        nameValueSeparator +
                        userPlotIdString +
                        componentSeparator +
                        getNameForColumn(trial) +
                        nameValueSeparator +
                        plot.getPlotColumn() +
                        componentSeparator +
                        getNameForRow(trial) +
                        nameValueSeparator +
                        plot.getPlotRow();
        case PLOT_ID_THEN_YX:
                return getNameForPlot(trial) +
                        nameValueSeparator +
                        userPlotIdString +
                        componentSeparator + 
                        getNameForRow(trial) +
                        nameValueSeparator +
                        plot.getPlotRow() +
                        componentSeparator + 
                        getNameForColumn(trial) +
                        nameValueSeparator +
                        plot.getPlotColumn();
        case X_THEN_Y:
                return getNameForColumn(trial) +
                        nameValueSeparator +
                        plot.getPlotColumn() +
                        componentSeparator + 
                        getNameForRow(trial) +
                        nameValueSeparator +
                        plot.getPlotRow();
        case BLOCK_BXY:
                return getNameForBlock(trial) +
                        nameValueSeparator +
                        plot.getPlotBlock() +
                        componentSeparator +
                        getNameForColumn(trial) +
                        nameValueSeparator +
                        plot.getPlotColumn() +
                        componentSeparator +
                        getNameForRow(trial) +
                        nameValueSeparator +
                        plot.getPlotRow();
        // Y_THEN_X and NO_X_Y_OR_PLOT_ID both take this row-then-column form.
        case Y_THEN_X:
        default:
                return getNameForRow(trial) +
                        nameValueSeparator +
                        plot.getPlotRow() +
                        componentSeparator +
                        getNameForColumn(trial) +
                        nameValueSeparator +
                        plot.getPlotColumn();
        }
	}
    
	/**
	 * Chooses an option from which ranges are non-empty; a summary for blocks gives BLOCK_BXY.
	 * All three gives PLOT_ID_THEN_XY. X and Y
	 * alone give Y_THEN_X. X or Y alone without plot ids gives NO_X_Y_OR_PLOT_ID. X_THEN_Y and
	 * PLOT_ID_THEN_YX are never returned.
	 */
	public static PlotIdentOption create(PlotIdentSummary plotIdentSummary) 
	{
		// Checked first because createForBlock leaves the X and Y ranges empty, so without this
		// test a block summary would fall through to PLOT_ID or NO_X_Y_OR_PLOT_ID.
		if (plotIdentSummary.getIsUsedForBlocks()) {
			return BLOCK_BXY;
		}
		PlotIdentOption plotIdentOption = NO_X_Y_OR_PLOT_ID;
		
		boolean hasPlotIdRange = false;
		boolean hasXrange = false;
		boolean hasYrange = false;
		
		// These three tests match hasPlot, hasX and hasY of PlotIdentSummary.
		if (! plotIdentSummary.plotIdentRange.isEmpty()) {
			hasPlotIdRange = true;
		}
		if (! plotIdentSummary.xColumnRange.isEmpty()) {
			hasXrange = true;
		}
		if (! plotIdentSummary.yRowRange.isEmpty()) {
			hasYrange = true;
		}
		// With X range 1 to 10, Y range 1 to 4 and an empty plot id range, both outer tests pass
		// and the inner one fails, giving Y_THEN_X.
		if (hasXrange) {
			if (hasYrange) {
				if (hasPlotIdRange) {
					plotIdentOption = PLOT_ID_THEN_XY;
				}
				else {
					plotIdentOption = Y_THEN_X;
				}
			}
			else {
				if (hasPlotIdRange) {
					plotIdentOption = PLOT_ID_THEN_X;
				}
			}
		}
		else {
			if (hasYrange) {
				if (hasPlotIdRange) {
					plotIdentOption = PLOT_ID_THEN_Y;
				}
			}
			else {
				plotIdentOption = hasPlotIdRange ? PLOT_ID : NO_X_Y_OR_PLOT_ID;
			}
		}
		return plotIdentOption;
	}
}
