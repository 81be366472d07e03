package com.evlarix.util;

/**
 * How the program runs. DEVELOPER (system property "RunMode.DEVELOPER=true") turns on debug
 * output; NORMAL otherwise.
 */
public enum RunMode {
	NORMAL, DEVELOPER;

	public static RunMode getRunMode() {
		return Boolean.getBoolean("RunMode.DEVELOPER") ? DEVELOPER : NORMAL; //$NON-NLS-1$
	}

	public boolean isDeveloper() {
		return this == DEVELOPER;
	}
}
