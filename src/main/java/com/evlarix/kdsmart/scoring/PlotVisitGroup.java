package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.util.XYPos;

/**
 * One stop on the visit walk: a grid position, its plots and how those plots are walked.
 */
public class PlotVisitGroup {

    /**
     * The position (x, y) of this group.
     */
    public final XYPos xyPos;
    /**
     * The plots in this group; entries may be null.
     */
    private final Plot[] plots;
    /**
     * Details on how these plots are treated in relation to the group (xyPos)
     */
    public final WalkSegment walkSegment;
    /**
     * Our position in the pvl.groups list
     */
    private Integer groupIndex = null;

    public PlotVisitGroup(XYPos xyPos, Plot[] plots, WalkSegment ws) {
        this.xyPos = xyPos;
        this.plots = plots;
        this.walkSegment = ws;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Tolerates an unset groupIndex and null plots, printing "null" for each.
        sb.append("PlotVisitGroup#").append(groupIndex).append(walkSegment.orientationUDLR);
        sb.append(" @ ").append(xyPos.x).append(',').append(xyPos.y).append(" ").append(walkSegment.groupPlotDirection);
        String sep =  " [";
        for (Plot p : plots) {
            sb.append(sep);
            if (p == null) {
                sb.append("null");
            }
            else {
                sb.append(p.toString());
            }
            sep = " : ";
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * May be set only once. A second call throws even when it passes the same value.
     */
    public void setGroupIndex(int i) {
        if (groupIndex != null) {
            throw new IllegalStateException("groupIndex is already set to " + groupIndex);
        }
        groupIndex = i;
    }

    /**
     * Unboxes groupIndex, so calling this before setGroupIndex throws NullPointerException.
     */
    public int getGroupIndex() {
        return groupIndex;
    }

    /**
     * Returns the internal array itself, so changes made by a caller are seen by this group.
     */
    public Plot[] getPlots() {
        return plots;
    }

    /**
     * Find the index (0-based) of the Plot in the group with the given plotId
     * @param plotId the id of the Plot to look for
     * @return the 0-based index or -1 if not found.
     */
    public int findPlotIndex(int plotId) {
        // Scans from the end, so if two plots share an id the higher index is returned.
        int index = plots.length;
        while (--index >= 0) {
            if (plots[index] != null && plots[index].getPlotId() == plotId) {
                return index;
            }
        }
        return -1;
    }
}
