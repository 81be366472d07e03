/*
 * Adds a maximum, a count and named progress sections to CancelChecker.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.android.CancelChecker;

public interface ProgressUpdater extends CancelChecker {
	void setMax(int count);
	void setProgress(int count);
	void startProgressSection(String msg);
}
