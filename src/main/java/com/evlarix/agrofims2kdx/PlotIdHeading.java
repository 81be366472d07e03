/*
 * Names the plot-identifying column headings, each carrying the heading text it matches ignoring
 * case, and routes a parsed integer to the matching Plot field. lookup and matchesHeading turn
 * heading text into a constant; setPlotValue then writes the value to the block, column, row or
 * user plot id of a Plot.
 */
package com.evlarix.agrofims2kdx;

import com.evlarix.kdsmart.db.entities.Plot;

import java.util.Optional;

public enum PlotIdHeading {
    
    BLOCK("BLOCK"), PLOT("PLOT"), SUBPLOT("SUBPLOT"), SUB_SUB_PLOT("SUB-SUB-PLOT"), ROW("ROW"), COL("COL");
    
    public final String headingValue;
    
    static public int N_STANDARD_PLOT_IDENT_COLUMNS = 4;
    
    /**
     * Two fixed combinations of identifying headings: plot id with row and column, or block with
     * plot id.
     */
    static public PlotIdHeading [] PLOT_ROW_COL = new PlotIdHeading[] { PLOT, ROW, COL };
    static public PlotIdHeading [] BLOCK_PLOT   = new PlotIdHeading[] { BLOCK, PLOT };
    
    PlotIdHeading(String heading) {
        this.headingValue = heading;
    }
    
    @Override
    public String toString() {
        return headingValue;
    }
    
    public boolean isPlotId() {
        return this == PLOT;
    }

    public boolean isBlockId() {
        return this == BLOCK;
    }
    
    public boolean isCol() {
        return this == COL;
    }
    
    public boolean isRow() {
        return this == ROW;
    }
    
    public boolean matchesHeading(String hdg) {
        return headingValue.equalsIgnoreCase(hdg);
    }
    
    public boolean isBlockPlotIdRowOrCol() {
        return isBlockId() || isPlotId() || isRow() || isCol();
    }
    
    public boolean isPlotIdRowOrCol() {
        return isPlotId() || isRow() || isCol();
    }

    /**
     * SUBPLOT and SUB_SUB_PLOT have no Plot field here and reach the exception;
     * isBlockPlotIdRowOrCol tells beforehand whether a constant is accepted.
     */
    public void setPlotValue(Plot plot, int value) {
        if (isBlockId()) {
            plot.setPlotBlock(value);
        }
        else if (isCol()) {
            plot.setPlotColumn(value);
        }
        else if (isRow()) {
            plot.setPlotRow(value);
        }
        else if (isPlotId()) {
            plot.setUserPlotId(value);
        }
        else {
            throw new RuntimeException("Internal Logic error: " + toString() + ".setPlotValue(...)");
        }
    }

    public static boolean isRowOrCol(String hdg) {
    	return ROW.headingValue.equalsIgnoreCase(hdg) || COL.headingValue.equalsIgnoreCase(hdg);
    }
    
    /**
     * Returns the first constant whose heading text equals s ignoring case; for example
     * "sub-sub-plot" gives SUB_SUB_PLOT. Null or unmatched text gives an empty Optional.
     */
    public static Optional<PlotIdHeading> lookup(String s) {
    	PlotIdHeading result = null;
    	for (PlotIdHeading h : PlotIdHeading.values()) {
    		if (h.headingValue.equalsIgnoreCase(s)) {
    			result = h;
    			break;
    		}
    	}
    	return Optional.ofNullable(result);
    }
}
