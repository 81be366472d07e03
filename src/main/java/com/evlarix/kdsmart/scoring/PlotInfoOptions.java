/*
 * Holds two lists, plot attributes and trait instance ids; each starts empty and is never
 * reassigned, only filled.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsmart.db.entities.PlotAttribute;

import java.util.ArrayList;
import java.util.List;

public class PlotInfoOptions {

    public final List<PlotAttribute> plotAttributes = new ArrayList<>();
    public final List<Integer> traitInstanceIdsForPlotInfo = new ArrayList<>();
}
