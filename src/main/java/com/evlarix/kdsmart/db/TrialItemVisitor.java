package com.evlarix.kdsmart.db;

import java.io.IOException;

/**
 * Receives the items of a trial one at a time.
 */
public interface TrialItemVisitor<T> {

	/**
	 * Called once, before the first item.
	 */
	void setExpectedItemCount(int count);

	/**
	 * @return false to stop the visit
	 */
	boolean consumeItem(T item) throws IOException;
}
