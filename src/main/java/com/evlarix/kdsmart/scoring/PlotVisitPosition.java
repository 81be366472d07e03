/*
 * Records where the user is in a visit list: the group index and the plot slot within the group,
 * plus the plant, trait and trait instance of the current sample. The defaults mean plot level
 * with no trait or instance chosen, until setCurrentSample fills them in.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;

public class PlotVisitPosition {
	
	public static final int NO_TRAIT_INSTANCE_NUMBER = -1;
	public static final int NO_TRAIT_ID = 0;

	/**
	 * This counter is shared by all instances; each constructor call takes the next value, so
	 * toString output can tell instances apart.
	 */
	private static int unique=0;
	private final int sequence;
	
	public final int groupIndex;
	
	public int plotIndexInGroup;
	public int plantNumber = PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT;
	public int traitId = NO_TRAIT_ID;
	public int traitInstanceNumber = NO_TRAIT_INSTANCE_NUMBER;
	
	/**
	 * Both indexes set to -1 mark a position with no group and no plot.
	 */
	private PlotVisitPosition() {
		this(-1, -1);
	}
	
	
	public PlotVisitPosition(int groupIndex, int plotIndexInGroup) {
		this.sequence = ++unique; 
		this.groupIndex = groupIndex;
		this.plotIndexInGroup = plotIndexInGroup;
	}
	
	@Override
	public String toString() {
		return "PlotVisitPosition#" + sequence + " [groupIndex=" + groupIndex + "/plotIndex=" + plotIndexInGroup
				+ "/plant=" + plantNumber + "/traitId=" + traitId + "/instance=" + traitInstanceNumber
				+ "]";
	}

	/**
	 * Replaces the plant, trait and instance defaults with the sample's specimen number, trait id
	 * and instance number.
	 */
	public void setCurrentSample(Sample sample) {
		this.plantNumber = sample.getSpecimenNumber();
		this.traitId = sample.getTraitId();
		this.traitInstanceNumber = sample.getTraitInstanceNumber();
	}
	
}
