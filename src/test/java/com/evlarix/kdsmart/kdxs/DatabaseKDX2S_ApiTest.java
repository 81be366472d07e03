/*
 * Checks DatabaseKDX2S_Api over a fresh SQLite database in a temporary folder: lockdown passcodes
 * kept through KDSmartPreferences, and delete calls that report one result per requested id. Each
 * test opens its own database and preferences. The @After step shuts the database and removes the
 * preferences node, so no passcode carries into the next test.
 */
package com.evlarix.kdsmart.kdxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.evlarix.kdsmart.db.SqliteKDSmartDatabase;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.util.ProgressUpdater;
import com.evlarix.kdsmart.settings.KDSmartPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseKDX2S_ApiTest {

	/**
	 * The process id keeps runs in separate JVMs from sharing one preferences node. The same name
	 * is returned as the package name and is removed after each test.
	 */
	private static final String PREFS_NODE = "databaseKDX2S_ApiTest-" + ProcessHandle.current().pid();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SqliteKDSmartDatabase db;
	private KDSmartPreferences preferences;
	private DatabaseKDX2S_Api api;

	@Before
	public void openDatabase() throws Exception {
		db = new SqliteKDSmartDatabase("test", new File(folder.getRoot(), "kdsmart.db"), folder.newFolder("media"));
		db.initialise();
		preferences = new KDSmartPreferences(new Context() {
			@Override
			public String getPackageName() {
				return PREFS_NODE;
			}
		});
		api = new DatabaseKDX2S_Api(db, preferences);
	}

	@After
	public void closeDatabase() throws Exception {
		db.shutdown();
		Preferences.userRoot().node(PREFS_NODE).removeNode();
		Preferences.userRoot().flush();
	}

	@Test
	public void lockdownNeedsAPasscodeAndUnlockForgetsIt() {
		api.setLockdownMode("1234");
		try {
			// A blank passcode must be refused and must leave the earlier "1234" in force, as the
			// next two assertions check.
			api.setLockdownMode("  ");
			fail("locked with a blank passcode");
		} catch (IllegalArgumentException expected) {
		}
		assertTrue(api.getLockdownMode());
		assertEquals("1234", preferences.getLockdownPasscode());

		// null turns lockdown off and also clears the stored passcode.
		api.setLockdownMode(null);
		assertFalse(api.getLockdownMode());
		assertNull(preferences.getLockdownPasscode());
	}

	/** DeleteResult of id, from response of a delete. */
	private static DeleteResult result(KdsmartServerResponse response, int id) {
		// Searches the results one by one for the id. An id with no entry fails the test with an
		// AssertionError, rather than a NullPointerException in the caller.
		for (DeleteResult dr : response.deleteResults) {
			if (dr.id == id) {
				return dr;
			}
		}
		throw new AssertionError("no result for " + id);
	}

	@Test
	public void deleteRemovesWhatExistsAndReportsTheRest() throws Exception {
		// The no-op updater never asks to cancel, so the demo data loads in full.
		db.populateWithDemoData(false, new ProgressUpdater() {
			public void setMax(int count) { }
			public void setProgress(int count) { }
			public void startProgressSection(String msg) { }
			public boolean isCancelRequested() { return false; }
		});
		List<Tag> tags = db.getAllTags();
		// Tag 1 exists in the demo data and 99 does not, so one call shows both outcomes. The tag
		// count then drops by exactly one.
		KdsmartServerResponse response = api.deleteTags(new int[] { 1, 99 });
		assertNull(response.errorMessage);
		assertTrue(result(response, 1).success);
		assertEquals("No such tag", result(response, 99).whyNotDeleted);
		Set<Integer> left = new HashSet<>();
		for (Tag tag : db.getAllTags()) {
			left.add(tag.getTagId());
		}
		assertEquals(tags.size() - 1, left.size());
		assertFalse(left.contains(1));

		// trait 3 is used by "Demo Trial": its samples go with it
		assertTrue(result(api.deleteTraits(new int[] { 3 }), 3).success);
		assertFalse(db.isValidTraitId(3));
		// A second delete of trait 3 finds nothing, so the result turns from success to a reason.
		assertEquals("No such trait", result(api.deleteTraits(new int[] { 3 }), 3).whyNotDeleted);
	}
}
