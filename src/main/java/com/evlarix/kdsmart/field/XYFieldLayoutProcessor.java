/*
 * Builds a grid layout from plots that already carry a column and row number, placing each plot id
 * at the cell its coordinates name. layoutField sizes the grid from the summary's column and row
 * ranges, picks a corner image for the origin and creates the FieldLayout. collectFieldLayout then
 * visits every coordinate pair in those ranges, looks up the plot id and stores it at a field
 * position mirrored on x, on y or on both, according to the origin.
 */
package com.evlarix.kdsmart.field;

import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.ImageId;
import com.evlarix.util.Origin;
import com.evlarix.util.RunMode;
import com.evlarix.util.XYPos;

import java.util.Map;

public class XYFieldLayoutProcessor {

    /**
     * Fixed at class load from the run mode; developer mode turns on the dimension printout.
     */
    private static boolean DEBUG = RunMode.getRunMode().isDeveloper();

    public FieldLayout<Integer> layoutField(
            PlotIdentSummary plotIdentSummary, 
            Origin origin,
            Map<XYPos, Integer> plotIdByXypos) 
    {
        // Grid dimensions come straight from the summary ranges, and every coordinate pair inside
        // them is visited whether or not a plot sits there.
        IntRange xRange = plotIdentSummary.xColumnRange;
        IntRange yRange = plotIdentSummary.yRowRange;
        
        int nx = xRange.getRangeSize();
        int ny = yRange.getRangeSize();

        ImageId imageId;
        // An origin outside the four corners throws here, before the layout is created.
        switch(origin) {
        case LOWER_LEFT:
            imageId = ImageId.CORNER_LL;
            break;
        case LOWER_RIGHT:
            imageId = ImageId.CORNER_LR;
            break;
        case UPPER_LEFT:
            imageId = ImageId.CORNER_UL;
            break;
        case UPPER_RIGHT:
            imageId = ImageId.CORNER_UR;
            break;
            
        default:
            throw new RuntimeException("Unsupported origin:" + origin); //$NON-NLS-1$
        }
        
        FieldLayout<Integer> fieldLayout = new FieldLayout<Integer>(
                Integer.class, imageId, nx, ny);
        
        if (DEBUG) {
            System.out.println("- - - - - XYFieldLayoutProcessor - - - - - - -"); //$NON-NLS-1$
            System.out.println("Origin     =" + origin + ", nx=" + nx + ", ny=" + ny); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            System.out.println("X Coords: " + xRange.getMinimum() + " .. " + xRange.getMaximum()); //$NON-NLS-1$ //$NON-NLS-2$
            System.out.println("Y Coords: " + yRange.getMinimum() + " .. " + yRange.getMaximum()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        collectFieldLayout(origin, xRange, yRange, fieldLayout, plotIdByXypos);
        
        return fieldLayout;
    }

    /**
     * All origins visit cells in the same order; only the mapping to field positions changes.
     * Lower origins flip y with fy = ysize - 1 - (y - ymin), so with ymin 1 and ysize 4, y 1 lands
     * at fy 3 and y 4 at fy 0. Right origins flip x the same way, and upper-left keeps both
     * offsets unchanged.
     */
    private void collectFieldLayout(
            Origin origin,
            IntRange xRange, IntRange yRange,
            FieldLayout<Integer> fieldLayout, 
            Map<XYPos, Integer> plotIdByXypos) 
    {
        int xmin = xRange.getMinimum();
        int ymin = yRange.getMinimum();
        
        int xsize = xRange.getRangeSize();
        int ysize = yRange.getRangeSize();
        
        switch (origin) {
        case LOWER_LEFT:
            for (Integer y : yRange.forward()) {
                int fy = ysize - 1 - (y - ymin);
                for (Integer x : xRange.forward()) {
                    // The lookup builds a fresh XYPos, so the map must match keys by coordinate
                    // value. A position with no plot yields null from Map.get, and that null is
                    // passed to store_xy as is.
                    Integer plotId = plotIdByXypos.get(new XYPos(x,y));
                    int fx = x - xmin;
                    fieldLayout.store_xy(plotId, fx, fy);
                }
            }
            break;

        case LOWER_RIGHT:
            for (Integer y : yRange.forward()) {
                int fy = ysize - 1 - (y - ymin);
                for (Integer x : xRange.forward()) {
                    Integer plotId = plotIdByXypos.get(new XYPos(x,y));
                    // Example: with xmin 1 and xsize 5, x 1 maps to fx 4 and x 5 to fx 0.
                    int fx = xsize - 1 - (x - xmin);
                    fieldLayout.store_xy(plotId, fx, fy);
                }
            }
            break;
            
        case UPPER_LEFT:
            for (Integer y : yRange.forward()) {
                int fy = y - ymin;
                for (Integer x : xRange.forward()) {
                    int fx = x - xmin;
                    Integer plotId = plotIdByXypos.get(new XYPos(x,y));
                    fieldLayout.store_xy(plotId, fx, fy);
                }
            }
            break;
            
        case UPPER_RIGHT:
            for (Integer y : yRange.forward()) {
                int fy = y - ymin;
                for (Integer x : xRange.forward()) {
                    Integer plotId = plotIdByXypos.get(new XYPos(x,y));
                    int fx = xsize - 1 - (x - xmin);
                    fieldLayout.store_xy(plotId, fx, fy);
                }
            }
            break;
            

        // Unreachable from layoutField, which rejects the same origins first.
        default:
            throw new RuntimeException("Unhandled origin: " + origin); //$NON-NLS-1$
        }
    }

}
