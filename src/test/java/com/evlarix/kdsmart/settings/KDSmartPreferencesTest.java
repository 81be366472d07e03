/*
 * Checks `KDSmartPreferences`'s lockdown passcode and lockdown flag through a stub `Context` whose
 * package name is a per-process node name. One test sets both settings and then starts a child JVM
 * on this class's `main`, which prints what a fresh instance reads back. The other checks how the
 * passcode is trimmed and cleared. After each test the user preferences node of that name is
 * removed and the root is flushed.
 */
package com.evlarix.kdsmart.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Test;

public class KDSmartPreferencesTest {

	/**
	 * The process id in the name keeps separate runs from sharing a node.
	 */
	private static final String PREFS_NODE = "kdsmartPreferencesTest-" + ProcessHandle.current().pid();

	private static KDSmartPreferences preferences(String node) {
		return new KDSmartPreferences(new Context() {
			@Override
			public String getPackageName() {
				return node;
			}
		});
	}

	/** The second run: prints the lockdown settings of the node args[0]. */
	public static void main(String[] args) {
		KDSmartPreferences prefs = preferences(args[0]);
		System.out.print(prefs.isLockdownModeActive() + " " + prefs.getLockdownPasscode());
	}

	@After
	public void removeNode() throws Exception {
		Preferences.userRoot().node(PREFS_NODE).removeNode();
		Preferences.userRoot().flush();
	}

	@Test
	public void settingsOutlastTheRun() throws Exception {
		KDSmartPreferences prefs = preferences(PREFS_NODE);
		prefs.setLockdownPasscode("4321");
		prefs.setLockdownModeActive(true);

		// The child runs on the same Java and classpath; its stderr is discarded, so only stdout
		// and the exit code are checked.
		Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), KDSmartPreferencesTest.class.getName(), PREFS_NODE)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, run.waitFor());
		assertEquals("true 4321", out);
	}

	@Test
	public void aBlankPasscodeIsNone() {
		KDSmartPreferences prefs = preferences(PREFS_NODE);
		// Surrounding spaces are trimmed, and an all-blank passcode reads back as null.
		prefs.setLockdownPasscode(" 1234 ");
		assertEquals("1234", prefs.getLockdownPasscode());
		prefs.setLockdownPasscode("   ");
		assertNull(prefs.getLockdownPasscode());
		prefs.setLockdownPasscode("1234");
		prefs.clearLockdownPasscode();
		assertNull(prefs.getLockdownPasscode());
	}
}
