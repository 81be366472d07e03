package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.TraitInstance;

import java.io.IOException;
import java.util.List;

/**
 * Supplies, at the end of a CSV export, samples for the plots and trait instances that had no
 * sample in the database. It is told every plot and trait instance, then every sample written,
 * then asked to emit the missing ones.
 */
public interface UnscoredSampleEmitter {
	void collectPlot(Plot plot);
	void collectTraitInstance(TraitInstance ti);
	void collectOutputSample(Sample sample);
	void emitSamples(int trialId, TrialItemVisitor<Sample> sampleVisitor) throws IOException;
	/**
	 * @return the keys of samples that were written more than once
	 */
	List<String> getMultiplyOccurringKeys();
}
