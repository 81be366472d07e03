/*
 * Server-side calls a client makes to the device. Read calls list trials, traits and tags, and
 * delete calls take arrays of ids; both return a KdsmartServerResponse. importData turns a zip
 * into a WorkPackage, and importWorkPackage accepts such a package to write it.
 */
package com.evlarix.kdsmart.kdxs;

import java.io.File;
import java.io.IOException;

public interface KDX2S_Api {
	
	static final String IMPORT_WORK_PACKAGE = "workpackage";

	KdsmartServerResponse createEmptyResponse();

	boolean getLockdownMode();
	void setLockdownMode(String lockdownModePassword) throws IllegalArgumentException;

	//
	// Export / Delete Server calls
	// 
	/**
	 * Client can determine trials to get from this list.
	 * 
	 * @param dataTypesSupported
	 */
	KdsmartServerResponse getTrialInfos(int[] dataTypesSupported);

	TrialInfo getTrialInfoFor(int trialId) throws IOException;

	/**
	 * The results for each id are meant to be reported through the response's deleteResults list.
	 */
	KdsmartServerResponse deleteTrials(int[] tids);


	KdsmartServerResponse getTraits();

	KdsmartServerResponse deleteTraits(int[] tids);


	KdsmartServerResponse getTags();

	KdsmartServerResponse deleteTags(int[] tids);

	File getTrialCollectionDetails(int id) throws IOException;
	
	
	//
	// Import / Write Server calls

	WorkPackage importData(String type, File zip) throws PackageImportException;
	
	void importWorkPackage(WorkPackage workPackage) throws PackageImportException;
}
