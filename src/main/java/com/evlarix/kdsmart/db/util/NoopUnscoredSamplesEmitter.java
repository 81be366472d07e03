/*
 * Fills the UnscoredSampleEmitter role where unscored samples need no output, so callers can run
 * the same collect-then-emit sequence without any result.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.TraitInstance;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Ignores everything collected and emits nothing.
 */
public class NoopUnscoredSamplesEmitter implements UnscoredSampleEmitter {

	@Override
	public void collectPlot(Plot plot) {
	}

	@Override
	public void collectTraitInstance(TraitInstance ti) {
	}

	@Override
	public void collectOutputSample(Sample sample) {
	}

	/**
	 * The visitor is never called, and no IOException is thrown here despite the declaration.
	 */
	@Override
	public void emitSamples(int trialId, TrialItemVisitor<Sample> sampleVisitor)
			throws IOException {
	}

	@Override
	public List<String> getMultiplyOccurringKeys() {
		// Returns the shared immutable empty list, so adding to it throws
		// UnsupportedOperationException.
		return Collections.emptyList();
	}

}
