package com.evlarix.kdsmart.kdxs;

import android.util.Log;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.TrialExportParams;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.ExportOutputHelper;
import com.evlarix.kdsmart.settings.KDSmartPreferences;
import com.evlarix.kdsmart.util.ImportExportOption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The program's own KDX2S_Api: answers Kds2xServer_v1 from a KDSmart database and keeps the
 * lockdown mode in the preferences. Its responses carry the database's device identifier as the
 * serial, so start the server with that serial.
 */
public class DatabaseKDX2S_Api implements KDX2S_Api {

	private static final String TAG = "DatabaseKDX2S_Api";

	private final KDSmartDatabase database;
	private final KDSmartPreferences preferences;

	public DatabaseKDX2S_Api(KDSmartDatabase database, KDSmartPreferences preferences) {
		this.database = database;
		this.preferences = preferences;
	}

	/**
	 * The version name is null: like the version code 0, there is no KDSmart app version here.
	 */
	@Override
	public KdsmartServerResponse createEmptyResponse() {
		KdsmartServerResponse result = new KdsmartServerResponse(database.getKdsmartVersionCode(), null,
				database.getDatabaseVersion(), false, database.getDeviceIdentifier());
		result.trialInfos = new ArrayList<>();
		return result;
	}

	@Override
	public boolean getLockdownMode() {
		return preferences.isLockdownModeActive();
	}

	/**
	 * Null ends lockdown and forgets the passcode; else lockdown starts with this passcode, which
	 * must not be blank (a blank passcode counts as none).
	 */
	@Override
	public void setLockdownMode(String lockdownModePassword) throws IllegalArgumentException {
		if (lockdownModePassword == null) {
			preferences.setLockdownModeActive(false);
			preferences.clearLockdownPasscode();
			return;
		}
		if (lockdownModePassword.trim().isEmpty()) {
			throw new IllegalArgumentException("No passcode");
		}
		preferences.setLockdownPasscode(lockdownModePassword);
		preferences.setLockdownModeActive(true);
	}

	/**
	 * Lists every trial; dataTypesSupported is not used.
	 */
	@Override
	public KdsmartServerResponse getTrialInfos(int[] dataTypesSupported) {
		KdsmartServerResponse result = createEmptyResponse();
		try {
			for (int trialId : database.getTrialIds()) {
				result.trialInfos.add(database.getTrialInfo(trialId));
			}
		} catch (IOException e) {
			result.errorMessage = e.getMessage();
		}
		return result;
	}

	@Override
	public TrialInfo getTrialInfoFor(int trialId) throws IOException {
		return database.getTrialInfo(trialId);
	}

	@Override
	public KdsmartServerResponse deleteTrials(int[] tids) {
		KdsmartServerResponse result = createEmptyResponse();
		try {
			Set<Integer> existing = new HashSet<>();
			for (int id : database.getTrialIds()) {
				existing.add(id);
			}
			database.removeTrials(delete(result, DeleteResult.DeleteWhat.TRIAL, tids, existing));
		} catch (IOException e) {
			result.errorMessage = e.getMessage();
		}
		return result;
	}

	@Override
	public KdsmartServerResponse getTraits() {
		KdsmartServerResponse result = createEmptyResponse();
		try {
			result.traits = database.getTraits();
		} catch (IOException e) {
			result.errorMessage = e.getMessage();
		}
		return result;
	}

	@Override
	public KdsmartServerResponse deleteTraits(int[] tids) {
		KdsmartServerResponse result = createEmptyResponse();
		try {
			database.removeTraits(delete(result, DeleteResult.DeleteWhat.TRAIT, tids,
					database.getTraitMap().keySet()));
		} catch (IOException e) {
			result.errorMessage = e.getMessage();
		}
		return result;
	}

	@Override
	public KdsmartServerResponse getTags() {
		KdsmartServerResponse result = createEmptyResponse();
		try {
			result.tags = database.getAllTags();
		} catch (IOException e) {
			result.errorMessage = e.getMessage();
		}
		return result;
	}

	@Override
	public KdsmartServerResponse deleteTags(int[] tids) {
		KdsmartServerResponse result = createEmptyResponse();
		try {
			Set<Integer> existing = new HashSet<>();
			for (Tag tag : database.getAllTags()) {
				existing.add(tag.getTagId());
			}
			database.removeTags(delete(result, DeleteResult.DeleteWhat.TAG, tids, existing));
		} catch (IOException e) {
			result.errorMessage = e.getMessage();
		}
		return result;
	}

	/**
	 * Adds a DeleteResult for each id to the response.
	 * @return the ids that exist, to be removed
	 */
	private int[] delete(KdsmartServerResponse response, DeleteResult.DeleteWhat what, int[] ids,
			Collection<Integer> existing) {
		response.deleteResults = new ArrayList<>();
		List<Integer> toRemove = new ArrayList<>();
		for (int id : ids) {
			String why = null;
			if (existing.contains(id)) {
				toRemove.add(id);
			}
			else {
				why = "No such " + what.name().toLowerCase();
			}
			response.deleteResults.add(new DeleteResult(what, id, why));
		}
		int[] result = new int[toRemove.size()];
		for (int i = 0; i < result.length; ++i) {
			result[i] = toRemove.get(i);
		}
		return result;
	}

	/**
	 * The trial as a .kdx work package in the temporary folder; the caller deletes it.
	 */
	@Override
	public File getTrialCollectionDetails(int id) throws IOException {
		Trial trial = database.getTrial(id);
		if (trial == null) {
			throw new IOException("No Trial with id=" + id);
		}
		TrialExportParams params = new TrialExportParams();
		params.trial = trial;
		params.destinationFolder = new File(System.getProperty("java.io.tmpdir"));
		params.exportFor = ImportExportOption.KDXPLORE;
		File[] output = new File[1];
		database.exportTrialDetails(database.getDatabaseVersion(), SampleGroupChoice.KDSMART_SAMPLE_GROUP,
				params, ExportOutputHelper.FOR_FILES, null, file -> output[0] = file);
		return output[0];
	}

	/**
	 * Imports the file as a work package, whatever the type.
	 */
	@Override
	public WorkPackage importData(String type, File zip) throws PackageImportException {
		return createImporter().importFile(zip);
	}

	@Override
	public void importWorkPackage(WorkPackage workPackage) throws PackageImportException {
		createImporter().importWorkPackage(workPackage);
	}

	private KdsmartWorkPackageImporter createImporter() {
		return new KdsmartWorkPackageImporter(database, new KdsmartWorkPackageImportHelper(database) {
			@Override
			public void println(Object msg) {
				Log.i(TAG, String.valueOf(msg));
			}

			@Override
			public void printError(Object msg) {
				Log.w(TAG, String.valueOf(msg));
			}
		});
	}
}
