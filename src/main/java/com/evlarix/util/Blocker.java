/*
 * Declares a progress-and-cancel contract: start blocking with a reason and step count, report
 * progress, poll for cancellation, stop.
 */
package com.evlarix.util;

public interface Blocker {
	public void startBlocking(String blockingReason, int maxCount);
	public void startBlocking(String blockingReason, int maxCount, boolean showCancelButton);
	public void continueBlocking(int value);
	public void continueBlocking(String msg, int value);
	public boolean isCancelRequested();
	public void stopBlocking();
}
