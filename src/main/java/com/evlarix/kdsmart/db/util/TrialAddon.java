package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The trial a CSV import goes into. new TrialAddon(null) means a new trial, made from the CSV;
 * with an existing trial and its plots, each CSV line adds its samples to the matching existing
 * plot.
 */
public class TrialAddon {

	/**
	 * The existing trial, or null for a new one.
	 */
	public final Trial trial;

	/**
	 * The trait instances created by the import.
	 */
	public final List<TraitInstance> traitInstances = new ArrayList<>();

	private final Collection<Plot> plots;
	private boolean trialProcessed;

	/**
	 * For a new trial (null); an existing trial needs its plots too.
	 */
	public TrialAddon(Trial trial) {
		this(trial, Collections.<Plot>emptyList());
	}

	public TrialAddon(Trial trial, Collection<Plot> plots) {
		this.trial = trial;
		this.plots = plots;
	}

	public boolean hasPreExistingTrial() {
		return trial != null;
	}

	/**
	 * True once the traits and trait instances of the import are set up.
	 */
	public boolean processedTrial() {
		return trialProcessed;
	}

	public void setTrialProcessed(boolean b) {
		this.trialProcessed = b;
	}

	public void addInstance(TraitInstance ti) {
		traitInstances.add(ti);
	}

	/**
	 * The existing plot with the user plot id of item, or, when item has none, at its column and
	 * row; null if there is none.
	 */
	public Plot getExistingPlot(Plot item) {
		Integer userPlotId = item.getUserPlotId();
		for (Plot plot : plots) {
			if (userPlotId != null ? userPlotId.equals(plot.getUserPlotId())
					: plot.getPlotColumn() == item.getPlotColumn() && plot.getPlotRow() == item.getPlotRow()) {
				return plot;
			}
		}
		return null;
	}
}
