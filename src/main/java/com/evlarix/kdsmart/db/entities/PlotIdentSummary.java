/*
 * Summarises which plot coordinates a trial's data uses, as three integer ranges for plot id, X
 * column and Y row, plus a block range and flag that only createForBlock fills.
 * PlotIdentOption.create reads the summary to choose an identification scheme, and
 * getUserVisibleString describes the ranges in that scheme's order. serialise writes the three
 * ranges into one line laid out as P:, X: and Y: parts, and deserialise parses that line back,
 * giving an empty summary when the text does not match.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.scoring.IntRange;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlotIdentSummary {
    
    
    /**
     * These fields are final, but they point to the IntRange objects passed to the constructor,
     * not to copies.
     */
    public final IntRange plotIdentRange;
    public final IntRange xColumnRange;
    public final IntRange yRowRange;
    /**
     * Set by createForBlock only. serialise (the database form) leaves it and isUsedForBlocks
     * out; the JSON of a work package keeps them.
     */
    public IntRange blockRange = new IntRange();
    /**
     * Set to true only in createForBlock. deserialise builds through the three-range constructor,
     * so a summary rebuilt from serialise's text always reads false here.
     */
    private boolean isUsedForBlocks;
    
    public PlotIdentSummary(IntRange paramPlotIdentRange,
            IntRange paramXcolumnRange,
            IntRange paramYrowRange) 
    {
        this.plotIdentRange = paramPlotIdentRange;
        this.xColumnRange = paramXcolumnRange;
        this.yRowRange = paramYrowRange;
    }

    /**
     * For plots identified by block, X and Y: the X and Y ranges stay empty, as positions repeat
     * from block to block.
     */
    public static PlotIdentSummary createForBlock(IntRange plotIdRange, IntRange blockRange) {
        PlotIdentSummary result = new PlotIdentSummary(plotIdRange, new IntRange(), new IntRange());
        result.blockRange = blockRange;
        result.isUsedForBlocks = true;
        return result;
    }

    /**
     * Same as the three-range constructor, so the block flag stays false and blockRange stays
     * empty.
     */
    public static PlotIdentSummary createForXY(IntRange plotIdRange, IntRange xColumnRange, IntRange yRowRange) {
        return new PlotIdentSummary(plotIdRange, xColumnRange, yRowRange);
    }

    public boolean getIsUsedForBlocks() {
        return isUsedForBlocks;
    }

    public boolean hasPlot() {
        return ! plotIdentRange.isEmpty();
    }

    public boolean hasX() {
        return ! xColumnRange.isEmpty();
    }

    public boolean hasY() {
        return ! yRowRange.isEmpty();
    }

    /**
     * All three ranges are new and empty, so PlotIdentOption.create gives NO_X_Y_OR_PLOT_ID for
     * this summary; deserialise returns one on input it cannot parse.
     */
    public PlotIdentSummary() {
        plotIdentRange = new IntRange();
        xColumnRange = new IntRange();
        yRowRange = new IntRange();
    }

    public boolean hasXandY() {
        return (! xColumnRange.isEmpty()) && (! yRowRange.isEmpty());
    }

    public String getUserVisibleString(Trial trial, PlotIdentOption plotIdentOption0, String sep) {
        StringBuilder result = new StringBuilder();
        PlotIdentOption plotIdentOption = plotIdentOption0;
        // A null option is treated as PLOT_ID_THEN_XY, which lists all three ranges.
        if (plotIdentOption == null) {
            plotIdentOption = PlotIdentOption.PLOT_ID_THEN_XY;
        }
        
        // Each case appends one labelled range for each coordinate the option uses, in that
        // option's order. With sep ', ', Y_THEN_X gives the row label and its range description,
        // then ', ', then the column label and its range description.
        switch (plotIdentOption) {
        case X_THEN_Y:
            appendPortion(sep, result, plotIdentOption.getNameForColumn(trial), xColumnRange);
            appendPortion(sep, result, plotIdentOption.getNameForRow(trial), yRowRange);
            break;
            
        case Y_THEN_X:
            appendPortion(sep, result, plotIdentOption.getNameForRow(trial), yRowRange);
            appendPortion(sep, result, plotIdentOption.getNameForColumn(trial), xColumnRange);
            break;
            
        case PLOT_ID:
            appendPortion(sep, result, plotIdentOption.getNameForPlot(trial), plotIdentRange);
            break;
            
        case PLOT_ID_THEN_X:
            appendPortion(sep, result, plotIdentOption.getNameForPlot(trial), plotIdentRange);
            appendPortion(sep, result, plotIdentOption.getNameForColumn(trial), xColumnRange);
            break;
            
        case PLOT_ID_THEN_XY:
            appendPortion(sep, result, plotIdentOption.getNameForPlot(trial), plotIdentRange);
            appendPortion(sep, result, plotIdentOption.getNameForColumn(trial), xColumnRange);
            appendPortion(sep, result, plotIdentOption.getNameForRow(trial), yRowRange);
            break;
            
        case PLOT_ID_THEN_Y:
            appendPortion(sep, result, plotIdentOption.getNameForPlot(trial), plotIdentRange);
            appendPortion(sep, result, plotIdentOption.getNameForRow(trial), yRowRange);
            break;

        case PLOT_ID_THEN_YX:
            appendPortion(sep, result, plotIdentOption.getNameForPlot(trial), plotIdentRange);
            appendPortion(sep, result, plotIdentOption.getNameForRow(trial), yRowRange);
            appendPortion(sep, result, plotIdentOption.getNameForColumn(trial), xColumnRange);
            break;
            
        case BLOCK_BXY:
            // Only the block range is shown, since createForBlock leaves X and Y empty;
            // NO_X_Y_OR_PLOT_ID below yields an empty string.
            appendPortion(sep, result, plotIdentOption.getNameForBlock(trial), blockRange);
            break;

        case NO_X_Y_OR_PLOT_ID:
        default:
            break;
        }
        return result.toString();
    }

    private void appendPortion(String sep, StringBuilder result, String name, IntRange intRange) {
        // sep goes only between portions and never before the first; the label and the range
        // description are joined with nothing between them.
        if (result.length() > 0) {
            result.append(sep);
        }
        result.append(name)
               .append(intRange.getDescription());
    }

    public static String serialise(PlotIdentSummary pis) {
        return new StringBuilder()
                .append("P").append(":")
                .append(IntRange.serialise(pis.plotIdentRange))
                .append(" ")
                
                .append("X").append(":")
                .append(IntRange.serialise(pis.xColumnRange))
                .append(" ")
                
                .append("Y").append(":")
                .append(IntRange.serialise(pis.yRowRange)).toString();
    }
    
    /**
     * Adds three IntRange.MAX_SERIALISATION_LENGTH values, one for each range that serialise
     * writes, to fixed constants.
     */
    public static final int MAX_SERIALISATION_LENGTH = 
            12 + IntRange.MAX_SERIALISATION_LENGTH + 3
          + IntRange.MAX_SERIALISATION_LENGTH + 3
          + IntRange.MAX_SERIALISATION_LENGTH;
    
    /**
     * Accepts only serialise's exact P:, X:, Y: layout, with each range written as [a,b] using
     * optionally negative integers, for example P:[1,20] X:[1,5] Y:[1,4]. Any other text gives an
     * empty summary rather than an error; s must not be null, because Pattern.matcher would throw.
     */
    public static PlotIdentSummary deserialise(String s) {
        
        String digits = "-?\\d+"; //$NON-NLS-1$
        String range = "(\\[" + digits + "," + digits + "\\])"; //$NON-NLS-1$ //$NON-NLS-2$
        String pat = "^P:" + range
                           + " "
                       +"X:" + range
                           + " "
                       +"Y:" + range + "$";
        
        
        Pattern pattern = Pattern.compile(pat);
        
        Matcher m = pattern.matcher(s);
        
        PlotIdentSummary result;
        
        if (m.matches()) {
            // Groups 1 to 3 are the P, X and Y ranges in that order; the block range and flag are
            // not read.
            IntRange p = IntRange.deserialise(m.group(1));
            IntRange x = IntRange.deserialise(m.group(2));
            IntRange y = IntRange.deserialise(m.group(3));
            result = new PlotIdentSummary(p,x,y);
        }
        else {
            result = new PlotIdentSummary();
        }
        
        return result;
    }
    
    @Override
    public String toString() {
        // Returns the same text that deserialise reads.
        return serialise(this);
    }
}
