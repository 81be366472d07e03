/*
 * Reply object for server calls, carrying the device's version details plus whichever result lists
 * a call fills in.
 */
package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;

import java.util.List;

/**
 * This is what KDSmart returns from Server calls.
 *
 */
public class KdsmartServerResponse {
	public final int kdsmartVersionCode;
	public final String kdsmartVersionName;
	public final int databaseVersion;
	public final boolean demoDatabase;
	public final String deviceSerial;
	public String errorMessage; // if not null: look at this instead
	
	/**
	 * Boxed, so null can stand for "not reported" as distinct from true or false.
	 */
	public Boolean lockdownMode;
	
	/**
	 * Each result list stays null unless the call that builds the response sets it.
	 */
	public List<TrialInfo> trialInfos;

	public List<Trait> traits;
	
	public List<Tag> tags;
	
	public List<DeleteResult> deleteResults;
	public List<String> warnings;
	
	public KdsmartServerResponse(int vcode, String vname, int dbver, boolean demo, String ds) {
		this.kdsmartVersionCode = vcode;
		this.kdsmartVersionName = vname;
		this.databaseVersion = dbver;
		this.demoDatabase = demo;
		this.deviceSerial = ds;
	}
	/**
	 * Error-only reply: the version fields are fixed at 0, false or null, so callers should check
	 * errorMessage before trusting them.
	 */
	public KdsmartServerResponse(String err) {
		this.errorMessage = err;
		this.kdsmartVersionCode = 0;
		this.kdsmartVersionName = null;
		this.databaseVersion =0;
		this.demoDatabase = false;
		this.deviceSerial = null;
		
	}
}
