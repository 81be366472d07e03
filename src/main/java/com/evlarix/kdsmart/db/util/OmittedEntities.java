/*
 * Holds the ids of deactivated plots, omitted traits and suppressed samples as read-only views;
 * only the suppressed set can be replaced after construction.
 */
package com.evlarix.kdsmart.db.util;

import java.util.Collections;
import java.util.Set;

public class OmittedEntities {

	public final Set<Integer> deactivatedPlots;
	public final Set<Integer> omittedTraits;
	public Set<Integer> suppressedSamples;
	
	public OmittedEntities(
			Set<Integer> deactivatedPlots, 
			Set<Integer> omittedTraits,
			Set<Integer> suppressedSamples)
	{
		// unmodifiableSet wraps without copying, so later changes to the given sets still show
		// through; a null set throws.
		this.deactivatedPlots = Collections.unmodifiableSet(deactivatedPlots);
		this.omittedTraits = Collections.unmodifiableSet(omittedTraits);
		this.suppressedSamples = Collections.unmodifiableSet(suppressedSamples);
	}


	public void setSuppressedSamples(Set<Integer> ids) {
		this.suppressedSamples = Collections.unmodifiableSet(ids);
	}
}
