/*
 * Builds a grid layout for plots numbered one after another, from a starting corner, a row or
 * column orientation, a run length and whether successive runs keep or alternate direction.
 * layoutField derives the grid size nx by ny from the plot-id span and the run length, picks the
 * matching diagram image id and creates the FieldLayout. It then hands that layout to
 * prepareOneWay or prepareTwoWay, which walk the cells in the required order and write each id
 * through store_xy. Both walkers stop once the id passes the summary's highest id, so trailing
 * cells of the last run stay unwritten. The nested EvenOdd enum flips the inner loop's direction
 * on each run in the two-way walk.
 */
package com.evlarix.kdsmart.field;

import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.ImageId;
import com.evlarix.util.Orientation;
import com.evlarix.util.Origin;
import com.evlarix.util.Traversal;

public class PlotIdFieldLayoutProcessor {

    /**
     * Read once when the class loads, from the boolean system property of the same name. When
     * true, layoutField prints the chosen dimensions and the walkers print the starting id of each
     * run to standard output.
     */
    private static boolean DEBUG = Boolean.getBoolean("PlotIdFieldLayoutProcessor.DEBUG"); //$NON-NLS-1$

    /**
     * Returns a layout whose cells receive ids from firstPlotId up to the summary's highest id,
     * one per cell in walking order. A runLength of zero or less is replaced by a square-root
     * estimate, and the replacement is reported through the layout's warning.
     */
    public FieldLayout<Integer> layoutField(
            PlotIdentSummary plotIdentSummary, 
            Origin origin,
            int firstPlotId,
            Orientation orientation,
            int runLength,
            Traversal traversal)
    {
        // Stays null unless runLength has to be replaced below; it is copied onto the layout in
        // either case.
        String warning = null;
        
        int lastPlotId = plotIdentSummary.plotIdentRange.getMaximum();
        
        // The range spans firstPlotId and the summary's highest id whichever is larger, and its
        // size drives the grid dimensions below.
        IntRange plotRange = new IntRange();
        plotRange.add(firstPlotId);
        plotRange.add(plotIdentSummary.plotIdentRange.getMaximum());
        
        int plotIdCount = plotRange.getRangeSize();
        
        int nx, ny;
        // Horizontal runs go along rows, so runLength fixes the column count nx and the row count
        // is ids over nx rounded up; vertical swaps the two roles. Example: 10 ids with horizontal
        // runLength 4 give nx 4 and ny = ceil(10/4) = 3, leaving two cells of the last row empty.
        if (Orientation.HORIZONTAL == orientation) {
            nx = runLength;
            // Fallback example: with runLength 0 and 10 ids, nx = (int) sqrt(10) = 3 and ny =
            // ceil(10/3) = 4.
            if (nx <= 0) {
                nx = (int) Math.sqrt(plotIdCount);
                warning = "using " + nx + " instead of runLength=" + runLength; //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            // Adding 0.0 forces floating-point division so ceil can round up; integer division
            // would truncate and drop the partly filled final run.
            ny = (int) Math.ceil((plotIdCount + 0.0) / nx);
            
        }
        else {
            ny = runLength; 
            if (ny <= 0) {
                ny = (int) Math.sqrt(plotIdCount);
                warning = "using " + ny + " instead of runLength=" + runLength; //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            nx = (int) Math.ceil((plotIdCount + 0.0) / ny);
        }
        

        // Grid coordinates run from 1 to nx and from 1 to ny here; the walkers subtract each range
        // minimum, so store_xy receives offsets from that minimum.
        IntRange xRange = new IntRange("xRange"); //$NON-NLS-1$
        xRange.add(1);
        xRange.add(nx);
        
        IntRange yRange = new IntRange("yRange"); //$NON-NLS-1$
        yRange.add(1);
        yRange.add(ny);

        // Traversal, origin and orientation together select one of sixteen image ids. An origin
        // outside the four corners throws here, before any cell is written, so the walkers'
        // default branches are never reached from this method.
        ImageId imageId;
        if (Traversal.ONE_WAY == traversal) {
            switch(origin) {
            case LOWER_LEFT:
                imageId = Orientation.HORIZONTAL == orientation ? 
                        ImageId.ONEWAY_LL_RIGHT : ImageId.ONEWAY_LL_UP;
                break;
            case LOWER_RIGHT:
                imageId = Orientation.HORIZONTAL == orientation ? 
                        ImageId.ONEWAY_LR_LEFT : ImageId.ONEWAY_LR_UP;
                break;
            case UPPER_LEFT:
                imageId = Orientation.HORIZONTAL == orientation ? 
                        ImageId.ONEWAY_UL_RIGHT : ImageId.ONEWAY_UL_DOWN;
                break;
            case UPPER_RIGHT:
                imageId = Orientation.HORIZONTAL == orientation ? 
                        ImageId.ONEWAY_UR_LEFT : ImageId.ONEWAY_UR_DOWN;
                break;
                
            default:
                throw new RuntimeException("Unsupported origin:" + origin); //$NON-NLS-1$
            }
        }
        else {
            switch(origin) {
            case LOWER_LEFT:
                imageId = Orientation.HORIZONTAL == orientation ? 
                        ImageId.TWOWAY_LL_RIGHT : ImageId.TWOWAY_LL_UP;
                break;
            case LOWER_RIGHT:
                imageId = Orientation.HORIZONTAL == orientation ? 
                        ImageId.TWOWAY_LR_LEFT : ImageId.TWOWAY_LR_UP;
                break;
            case UPPER_LEFT:
                imageId = Orientation.HORIZONTAL == orientation ? 
                        ImageId.TWOWAY_UL_RIGHT : ImageId.TWOWAY_UL_DOWN;
                break;
            case UPPER_RIGHT:
                imageId = Orientation.HORIZONTAL == orientation ? 
                        ImageId.TWOWAY_UR_LEFT : ImageId.TWOWAY_UR_DOWN;
                break;
                
            default:
                throw new RuntimeException("Unsupported origin:" + origin); //$NON-NLS-1$
            }
        }
        
        FieldLayout<Integer> fieldLayout = new FieldLayout<Integer>(
                Integer.class, imageId, nx, ny);
        
        // The warning travels on the returned layout so the caller can see that runLength was
        // replaced.
        fieldLayout.warning = warning;
        
        if (DEBUG) {
            System.out.println("- - - - PlotIdFieldLayoutProcessor - - - - -"); //$NON-NLS-1$
            System.out.println("Origin     =" + origin); //$NON-NLS-1$
            System.out.println("Traversal  =" + traversal); //$NON-NLS-1$
            System.out.println("RunLength  =" + runLength); //$NON-NLS-1$
            System.out.println("Orientation=" + orientation + ", nx=" + nx + ", ny=" + ny); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            System.out.println("plotIds: " + plotRange.getDescription()); //$NON-NLS-1$
            if (Orientation.HORIZONTAL == orientation) {
                System.out.println("X Coords: " + xRange.getMinimum() + " .. " + xRange.getMaximum()); //$NON-NLS-1$ //$NON-NLS-2$
                System.out.println("Y Coords: " + yRange.getMinimum() + " .. " + yRange.getMaximum()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else {
                System.out.println("Y Coords:" + yRange.getMinimum() + " .. " + yRange.getMaximum());  //$NON-NLS-1$//$NON-NLS-2$
                System.out.println("X Coords:" + xRange.getMinimum() + " .. " + xRange.getMaximum());  //$NON-NLS-1$//$NON-NLS-2$
            }
        }

        // Two-way alternates the inner direction on each run; one-way starts every run from the
        // same side.
        if (Traversal.ONE_WAY == traversal) {
            prepareOneWay(origin, orientation, fieldLayout, firstPlotId, lastPlotId, xRange, yRange);
        }
        else {
            prepareTwoWay(origin, orientation, fieldLayout, firstPlotId, lastPlotId, xRange, yRange);
        }
        

        
        return fieldLayout;
    }

    /**
     * Fills the layout in serpentine order. The outer loop picks rows for horizontal or columns
     * for vertical, and the first run takes its direction from the origin: y reverse for lower
     * origins and y forward for upper ones, x forward for left origins and x reverse for right
     * ones. The inner direction then comes from EvenOdd, which flips after each full run.
     */
    private void prepareTwoWay(
            Origin origin, 
            Orientation orientation, 
            FieldLayout<Integer> fieldLayout,
            int firstPlotId,
            int lastPlotId,
            IntRange xRange, 
            IntRange yRange)
    {
        final int xbase = xRange.getMinimum();
        final int ybase = yRange.getMinimum();

        switch(origin) {
        case LOWER_LEFT: {
            if (Orientation.HORIZONTAL == orientation) {
                int plotId = firstPlotId;
                // Starting at EVEN makes the first run use the base direction: evenOdd.forward
                // yields xRange.forward() on EVEN and xRange.reverse() on ODD, so with three rows
                // the x order is forward, reverse, forward.
                EvenOdd evenOdd = EvenOdd.EVEN;
                // Lower origins take rows in yRange.reverse() order; the y value itself is stored,
                // less ybase, so only the visiting order changes.
                for (Integer y :  yRange.reverse()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId + "\tevenOdd=" + evenOdd); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    for (Integer x :  evenOdd.forward(xRange)) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        // The id is stored first and then advanced; once it passes lastPlotId the
                        // inner loop ends and the rest of this run's cells stay unwritten.
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    // The inner break leaves only the inner loop, so this second check is needed
                    // to stop the outer loop; without it later runs would keep storing ids beyond
                    // lastPlotId.
                    if (plotId > lastPlotId) {
                        break;
                    }
                    // The flip happens only after a complete run, because a short run has already
                    // ended the walk above.
                    evenOdd = evenOdd.other();
                }
            }
            else {
                // Columns form the outer loop here and y alternates: evenOdd.reverse yields
                // yRange.reverse() on EVEN and yRange.forward() on ODD.
                int plotId = firstPlotId;
                EvenOdd evenOdd = EvenOdd.EVEN;
                for (Integer x :  xRange.forward()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId + "\tevenOdd=" + evenOdd); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    for (Integer y :  evenOdd.reverse(yRange)) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                    evenOdd = evenOdd.other();
                }
            }
            break;
        }

        // Right-hand origins differ from the left ones only in walking x through reverse where
        // those use forward, both in the outer column loop and in the EVEN run.
        case LOWER_RIGHT: {
            if (Orientation.HORIZONTAL == orientation) {
                int plotId = firstPlotId;
                EvenOdd evenOdd = EvenOdd.EVEN;
                for (Integer y :  yRange.reverse()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId + "\tevenOdd=" + evenOdd); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    for (Integer x :  evenOdd.reverse(xRange)) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                    evenOdd = evenOdd.other();
                }
            }
            else {
                int plotId = firstPlotId;
                EvenOdd evenOdd = EvenOdd.EVEN;
                for (Integer x :  xRange.reverse()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId + "\tevenOdd=" + evenOdd); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    for (Integer y :  evenOdd.reverse(yRange)) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase );
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                    evenOdd = evenOdd.other();
                }
            }
            break;
        }
        // Upper origins walk y through forward where the lower ones use reverse, both in the outer
        // row loop and in the EVEN vertical run.
        case UPPER_LEFT: {
            if (Orientation.HORIZONTAL == orientation) {
                int plotId = firstPlotId;
                EvenOdd evenOdd = EvenOdd.EVEN;
                for (Integer y : yRange.forward()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId + "\tevenOdd=" + evenOdd); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    for (Integer x : evenOdd.forward(xRange)) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                    evenOdd = evenOdd.other();
                }
            }
            else {
                int plotId = firstPlotId;
                EvenOdd evenOdd = EvenOdd.EVEN;
                for (Integer x :  xRange.forward()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId + "\tevenOdd=" + evenOdd); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    for (Integer y :  evenOdd.forward(yRange)) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                    evenOdd = evenOdd.other();
                }
            }
            break;
        }
        case UPPER_RIGHT: {
            if (Orientation.HORIZONTAL == orientation) {
                int plotId = firstPlotId;
                EvenOdd evenOdd = EvenOdd.EVEN;
                for (Integer y : yRange.forward()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId + "\tevenOdd=" + evenOdd); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    for (Integer x :  evenOdd.reverse(xRange)) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                    evenOdd = evenOdd.other();
                }
            }
            else {
                int plotId = firstPlotId;
                EvenOdd evenOdd = EvenOdd.EVEN;
                for (Integer x :  xRange.reverse()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId + "\tevenOdd=" + evenOdd); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    for (Integer y :  evenOdd.forward(yRange)) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                    evenOdd = evenOdd.other();
                }
            }
            break;
        }
        // layoutField has already thrown for any origin other than the four corners, so nothing is
        // written here.
        default:
            break;
        }
    }
    
    /**
     * The same walk as prepareTwoWay without alternation: every run goes in the same direction,
     * using y reverse for lower origins, y forward for upper ones, x forward for left origins and
     * x reverse for right ones, in both orientations. Example: lower-left horizontal with three
     * columns and five ids writes ids at x offsets 0, 1, 2 in the first visited row, then 0 and 1
     * in the next.
     */
    private void prepareOneWay(
            Origin origin, 
            Orientation orientation, 
            FieldLayout<Integer> fieldLayout,
            int firstPlotId,
            int lastPlotId,
            IntRange xRange, 
            IntRange yRange)
    {
        final int xbase = xRange.getMinimum();
        final int ybase = yRange.getMinimum();

        switch(origin) {
        case LOWER_LEFT: {
            if (Orientation.HORIZONTAL == orientation) {
                int plotId = firstPlotId;
                for (Integer y :  yRange.reverse()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId); //$NON-NLS-1$
                    }
                    for (Integer x :  xRange.forward()) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        // Ends the current run once the id passes lastPlotId; the outer check
                        // below then ends the walk.
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    // Needed because the inner break does not leave the outer loop.
                    if (plotId > lastPlotId) {
                        break;
                    }
                }
            }
            else {
                int plotId = firstPlotId;
                for (Integer x : xRange.forward()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId); //$NON-NLS-1$
                    }
                    for (Integer y : yRange.reverse()) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                }
            }
            break;
        }

        case LOWER_RIGHT: {
            if (Orientation.HORIZONTAL == orientation) {
                int plotId = firstPlotId;
                for (Integer y : yRange.reverse()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId); //$NON-NLS-1$
                    }
                    for (Integer x : xRange.reverse()) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                }
            }
            else {
                int plotId = firstPlotId;
                for (Integer x : xRange.reverse()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId); //$NON-NLS-1$
                    }
                    for (Integer y : yRange.reverse()) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase );
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                }
            }
            break;
        }
        case UPPER_LEFT: {
            if (Orientation.HORIZONTAL == orientation) {
                int plotId = firstPlotId;
                for (Integer y :  yRange.forward()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId); //$NON-NLS-1$
                    }
                    for (Integer x : xRange.forward()) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                }
            }
            else {
                int plotId = firstPlotId;
                for (Integer x :  xRange.forward()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId); //$NON-NLS-1$
                    }
                    for (Integer y :  yRange.forward()) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                }
            }
            break;
        }
        case UPPER_RIGHT: {
            if (Orientation.HORIZONTAL == orientation) {
                int plotId = firstPlotId;
                for (Integer y :  yRange.forward()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId); //$NON-NLS-1$
                    }

                    for (Integer x :  xRange.reverse()) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                }
            }
            else {
                int plotId = firstPlotId;
                for (Integer x :  xRange.reverse()) {
                    if (DEBUG) {
                        System.out.println("\tplotId=" + plotId); //$NON-NLS-1$
                    }
                    for (Integer y :  yRange.forward()) {
                        store_xy(fieldLayout, plotId, x - xbase, y - ybase);
                        if (++plotId > lastPlotId) {
                            break;
                        }
                    }
                    if (plotId > lastPlotId) {
                        break;
                    }
                }
            }
            break;
        }
        default:
            break;
        }
    }
    
    /**
     * Every cell write in this class goes through here, passing the plot id first and then the x
     * and y offsets from the range minimums.
     */
    private void store_xy(FieldLayout<Integer> fieldLayout, int plotId, int x, int y) {
        fieldLayout.store_xy(plotId, x, y);
    }

    // Direction of travel alternates on each successive row/column of a two-way traversal.
    static enum EvenOdd {
        /**
         * EVEN is a run in the base direction and ODD its opposite; other() toggles between them
         * after each run.
         */
        EVEN, ODD;
        
        /**
         * Returns the x step: +1 for left origins and -1 for right ones, negated on ODD. Example:
         * UPPER_RIGHT on ODD gives -(-1) = 1.
         */
        @SuppressWarnings("nls")
        public int xIncrement(Origin origin) {
            int result;
            
            switch (origin) {
            case LOWER_LEFT: result = 1; break;
            case LOWER_RIGHT: result = -1; break;
            case UPPER_LEFT: result = 1; break;
            case UPPER_RIGHT: result = -1; break;
            default:
                throw new RuntimeException(this.name() + ".xIncrement(" + origin + ")");
            }
            if (ODD == this) {
                result = -result;
            }
            return result;
        }

        /**
         * Returns the y step: -1 for lower origins and +1 for upper ones, negated on ODD. Example:
         * LOWER_LEFT gives -1 on EVEN and 1 on ODD.
         */
        @SuppressWarnings("nls")
        public int yIncrement(Origin origin) {
            int result;
                
            switch (origin) {
            case LOWER_LEFT: result = -1; break;
            case LOWER_RIGHT: result = -1; break;
            case UPPER_LEFT: result = 1; break;
            case UPPER_RIGHT: result = 1; break;
            default:
                throw new RuntimeException(this.name() + ".yIncrement(" + origin + ")");
            }
            if (ODD == this) {
                result = -result;
            }
            return result;
        }
        
        /**
         * EVEN keeps the range's forward order and ODD switches to reverse; applied to inner runs
         * whose base direction is forward.
         */
        public Iterable<Integer> forward(IntRange range) {
            return this == EVEN ? 
                    range.forward() 
                    : range.reverse();
        }

        /**
         * Mirror of forward: EVEN gives the range's reverse order and ODD its forward order, for
         * runs whose base direction is reverse.
         */
        public Iterable<Integer> reverse(IntRange range) {
            return this == EVEN ? 
                    range.reverse() 
                    : range.forward();
        }
        
        /**
         * EVEN starts at the range minimum and ODD at its maximum.
         */
        public int startValue(IntRange range) {
            return startValue(range.getMinimum(), range.getMaximum());
        }
        
        /**
         * Swapping the arguments makes EVEN start at the maximum; for a range from 1 to 5 this
         * gives 5 on EVEN and 1 on ODD.
         */
        public int startValueReversed(IntRange range) {
            return startValue(range.getMaximum(), range.getMinimum());
        }
        
        public int startValue(int min, int max) {
            return this == EVEN ? min : max;
        }
        
        public EvenOdd other() {
            return this == EVEN ? ODD : EVEN;
        }
    }
}
