/*
 * Callbacks for showing a progress note, maximum and count, then dismissing it.
 */
package com.evlarix.kdsmart.db.util;

public interface ProgressReporter {
	void setProgressNote(String note);
	void setProgressMaximum(int n);
	void setProgressCount(int n);
	void dismissProgress();
}
