package com.evlarix.kdsmart.db;

/**
 * Progress messages of long database jobs; see KDSmartDatabase.getMessageText.
 */
public enum MessageId {
	CLEARING_TABLES,
	CONSTRUCTING_TRIALS,
	GATHERING_PLOTS,
	GATHERING_SAMPLES,
}
