/*
 * Importer for use on the KDSmart device itself. It fixes the on-device answers the base importer
 * asks for and gives the helper its sample group before import.
 */
package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.ormlite.KDSmartDatabaseUpgrader;

import java.io.IOException;

public class KdsmartWorkPackageImporter extends WorkPackageImporter {

	/**
	 * Computed once in the constructor from the open database's version, so it does not track
	 * later upgrades.
	 */
	private boolean elapsedDaysShouldBeInteger;
	
	public KdsmartWorkPackageImporter(KDSmartDatabase kdsdb, WorkPackageImportHelper helper) {
		super(kdsdb, helper);
		
		// elapsed days are stored as integers from database version 24 on
		elapsedDaysShouldBeInteger = kdsdb.getDatabaseVersion() >= KDSmartDatabaseUpgrader.FIRST_VERSION_WITH_EDAYS_AS_INT;
	}
	
	
	@Override
	protected boolean elapsedDaysShouldBeInteger() {
		return elapsedDaysShouldBeInteger;
	}
	
	@Override
	protected boolean isRunningOnKDSmart() {
		return true;
	}

	@Override
	protected void prepareImportHelper(int dbTrialId) throws IOException {
		// Always uses group 0, whatever the trial id. Because 0 is non-negative, later calls to
		// getSampleGroupId succeed instead of throwing.
		importHelper.setSampleGroupId(0);
	}
	
}
