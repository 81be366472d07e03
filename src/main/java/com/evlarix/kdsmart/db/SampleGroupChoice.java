package com.evlarix.kdsmart.db;

/**
 * Selects the sample group that sample, tag and media queries work on. KDSmart's own scores are
 * group 0; the two negative ids are the wildcards "any group" and "no tags".
 */
public class SampleGroupChoice {

	public static final SampleGroupChoice ANY_SAMPLE_GROUP = new SampleGroupChoice(-1);

	public static final SampleGroupChoice NO_TAGS_SAMPLE_GROUP = new SampleGroupChoice(-2);

	public static final SampleGroupChoice KDSMART_SAMPLE_GROUP = new SampleGroupChoice(0);

	public final int sampleGroupId;

	public SampleGroupChoice(int sampleGroupId) {
		this.sampleGroupId = sampleGroupId;
	}
}
