package com.evlarix.kdsmart.db;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plots of a trial with its trait instances (by id) and all traits (by id), as gathered by
 * collectPlotsFor.
 */
public class PlotsAndTraitInstances {

	public final List<Plot> plots = new ArrayList<>();

	public final Map<Integer, Trait> traitMap;

	public final Map<Integer, TraitInstance> traitInstanceById = new HashMap<>();

	public PlotsAndTraitInstances(Map<Integer, Trait> traitMap) {
		this.traitMap = traitMap;
	}

	public void addPlot(Plot plot) {
		plots.add(plot);
	}

	public void addTraitInstance(TraitInstance ti) {
		traitInstanceById.put(ti.getTraitInstanceId(), ti);
	}
}
