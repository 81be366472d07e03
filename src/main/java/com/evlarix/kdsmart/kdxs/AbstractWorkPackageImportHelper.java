/*
 * Base import helper that holds a sample group id and passes bulk inserts of traits, tags and
 * samples straight to the KDSmartDatabase given at construction. Subclasses must still supply
 * println, printError, createEmptySample and getAttachmentsFolder.
 */
package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;

import java.io.IOException;
import java.util.List;

public abstract class AbstractWorkPackageImportHelper implements WorkPackageImportHelper {

	protected final KDSmartDatabase kdSmartDatabase;
	
	/**
	 * -1 means "not set". Any negative value keeps the getter throwing, so setSampleGroupId must
	 * be given a value of zero or more before getSampleGroupId is called.
	 */
	private int sampleGroupId = -1;

	public AbstractWorkPackageImportHelper(KDSmartDatabase kdsdb) {
		this.kdSmartDatabase = kdsdb;
	}

	public abstract void println(Object msg);

	public void setSampleGroupId(int sgid) {
		sampleGroupId = sgid;
	}
	public int getSampleGroupId() {
		// Fails fast rather than returning the -1 marker, for example when an importer has not yet
		// run its preparation step.
		if (sampleGroupId<0) throw new IllegalStateException("setSampleGroupId() not yet called");
		return sampleGroupId;
	}
	
	public abstract Sample createEmptySample();
	
	public void bulkAddTraits(List<Trait> traits) throws IOException {
		kdSmartDatabase.addMultipleTraits(traits);
	}
	
	public void bulkAddTags(List<Tag> tags) throws IOException {
		kdSmartDatabase.addMultipleTags(tags);
	}
	
	public void bulkAddSamples(List<Sample> samples) throws IOException {
		kdSmartDatabase.saveMultipleSamples(samples, false);
	}

}
