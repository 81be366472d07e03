package com.evlarix.kdsmart.db.entities;

/**
 * An entity tied to a trial. For Trial itself, getTrialId and getEntityId return the same id.
 */
public interface TrialComponent {

	int getTrialId();
	void setTrialId(int trialId);
	
	/**
	 * Return the value of the column that acts as the ID of the derived class.
	 */
	int getEntityId();
}
