package com.evlarix.android;

/**
 * Polled by long-running work to find out whether it should stop.
 */
public interface CancelChecker {

	boolean isCancelRequested();
}
