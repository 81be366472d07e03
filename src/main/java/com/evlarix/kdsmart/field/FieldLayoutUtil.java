package com.evlarix.kdsmart.field;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.XYPos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldLayoutUtil {

    /**
     * Lays the trial's plots out on a grid as its TrialLayout and PlotIdentSummary say. With both
     * columns and rows the plots go at their positions (XYFieldLayoutProcessor, using the origin).
     * Otherwise the user plot ids are laid out in runs (PlotIdFieldLayoutProcessor, using origin,
     * orientation, run length, traversal and origin plot id). Plots with neither are numbered 1..n
     * in list order and laid out the same way. No plots give an empty grid.
     */
    public static FieldLayout<Plot> createFieldLayout(Trial trial, List<Plot> plots) {
        PlotIdentSummary pis = trial.getPlotIdentSummary();
        TrialLayout tl = trial.getTrialLayout();
        if (plots.isEmpty()) {
            return new FieldLayout<Plot>(Plot.class, tl.getOrigin().corner.imageId, 0, 0);
        }

        Map<Integer, Plot> plotById = new HashMap<Integer, Plot>();
        FieldLayout<Integer> idLayout;
        if (pis.hasXandY()) {
            Map<XYPos, Integer> plotIdByXypos = new HashMap<XYPos, Integer>();
            for (Plot plot : plots) {
                plotById.put(plot.getPlotId(), plot);
                plotIdByXypos.put(new XYPos(plot.getPlotColumn(), plot.getPlotRow()), plot.getPlotId());
            }
            idLayout = new XYFieldLayoutProcessor().layoutField(pis, tl.getOrigin(), plotIdByXypos);
        }
        else {
            int firstPlotId = tl.getOriginPlotId();
            if (pis.plotIdentRange.isEmpty()) {
                IntRange range = new IntRange();
                for (Plot plot : plots) {
                    range.add(plotById.size() + 1);
                    plotById.put(plotById.size() + 1, plot);
                }
                pis = new PlotIdentSummary(range, pis.xColumnRange, pis.yRowRange);
                firstPlotId = 1;
            }
            else {
                for (Plot plot : plots) {
                    plotById.put(plot.getUserPlotId(), plot);
                }
            }
            idLayout = new PlotIdFieldLayoutProcessor().layoutField(pis, tl.getOrigin(), firstPlotId,
                    tl.getOrientation(), tl.getRunLength(), tl.getTraversal());
        }

        FieldLayout<Plot> result = new FieldLayout<Plot>(Plot.class, idLayout.imageId, idLayout.xsize, idLayout.ysize);
        result.warning = idLayout.warning;
        for (int y = 0; y < idLayout.ysize; ++y) {
            for (int x = 0; x < idLayout.xsize; ++x) {
                Integer id = idLayout.cells[y][x];
                if (id != null) {
                    result.store_xy(plotById.get(id), x, y);
                }
            }
        }
        return result;
    }
}
