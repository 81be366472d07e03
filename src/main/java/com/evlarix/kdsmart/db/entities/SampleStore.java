package com.evlarix.kdsmart.db.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The samples of one plot or specimen, as its Plot holds them.
 */
public class SampleStore {

	private final List<Sample> samples = new ArrayList<Sample>();

	/**
	 * A read-only view in the order the samples were added or last sorted.
	 */
	public List<Sample> getAllSamples() {
		return Collections.unmodifiableList(samples);
	}

	void addSample(Sample sample) {
		samples.add(sample);
	}

	void sortSamplesUsing(Comparator<? super Sample> comparator) {
		Collections.sort(samples, comparator);
	}
}
