package com.evlarix.kdsmart.kdxs;

/**
 * Used when removing trial data from the device.
 *
 */
public class DeleteResult {
	public enum DeleteWhat {
		TRIAL,
		TRAIT,
		TAG
	}
	public final DeleteWhat deleteWhat;
	public final int id;
	public final String whyNotDeleted; // null if deleted.
	public final boolean success;
	
	/**
	 * A null errmsg marks success; any non-null message, even an empty one, marks failure.
	 */
	public DeleteResult(DeleteWhat w, int id, String errmsg) {
		this.deleteWhat = w;
		this.id = id;
		this.success = errmsg==null;
		this.whyNotDeleted = errmsg;
	}
}
