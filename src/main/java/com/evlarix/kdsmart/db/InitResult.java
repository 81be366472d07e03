package com.evlarix.kdsmart.db;

/**
 * The outcome of opening a database.
 */
public class InitResult {

	private final boolean plotVisitListClearRequired;

	/**
	 * @param plotVisitListClearRequired true when the database was created or upgraded, so any
	 * saved plot visit lists beside it no longer fit
	 */
	public InitResult(boolean plotVisitListClearRequired) {
		this.plotVisitListClearRequired = plotVisitListClearRequired;
	}

	public boolean isPlotVisitListClearRequired() {
		return plotVisitListClearRequired;
	}
}
