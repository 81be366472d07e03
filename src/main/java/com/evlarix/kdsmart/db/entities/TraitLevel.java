/*
 * Classifies a trait as plot, sub-plot or undecidable, each with a display label and a fixed-width
 * name prefix.
 */
package com.evlarix.kdsmart.db.entities;

public enum TraitLevel {
	PLOT("Plot", "(p)  "),
	SPECIMEN("Sub-Plot", "(s)  "),
	UNDECIDABLE("**", "(?) ");
	
	public final String visible;
	public final String prefix;
	
	private TraitLevel(String vis, String prefix) {
		this.visible = vis;
		this.prefix = prefix;
	}
	
	@Override
	public String toString() {
		return visible;
	}
	
	public TraitLevel other() {
		
		// UNDECIDABLE also maps to PLOT.
		return this==PLOT ? SPECIMEN : PLOT;
	}
	
	public static TraitLevel lookup(String s) {
		if ("P".equalsIgnoreCase(s)) return PLOT;
		if ("S".equalsIgnoreCase(s)) return SPECIMEN;
		// Other input must be a constant name in any case.
		return TraitLevel.valueOf(s.toUpperCase());
	}
}
