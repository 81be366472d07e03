/*
 * Callbacks an importer relies on: printing messages, making empty samples, bulk-storing traits,
 * tags and samples, and finding the attachments folder for a newly created trial.
 */
package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface WorkPackageImportHelper {

	void setSampleGroupId(int sgid);
	int getSampleGroupId();
	
	void println(Object msg);
	void printError(Object msg);
	
	Sample createEmptySample();
	
	void bulkAddTraits(List<Trait> traits) throws IOException;
	void bulkAddTags(List<Tag> tags) throws IOException;
	void bulkAddSamples(List<Sample> samples) throws IOException;
	File getAttachmentsFolder(int newTrialId) throws PackageImportException;


}
