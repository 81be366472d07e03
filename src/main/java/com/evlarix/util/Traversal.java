package com.evlarix.util;

import com.evlarix.kdsmart.R;

/**
 * Traversal is about the order in which parcels are visited
 * @see Orientation
 * @see Origin
 *
 */
public enum Traversal {
	/**
	 * VisitOrder2D names ONE_WAY zig-zag and TWO_WAY serpentine.
	 */
	ONE_WAY(R.string.trial_layout_traversal_one_way),
	TWO_WAY(R.string.trial_layout_traversal_two_way),
	;
	
	public final int stringResourceId;
	
	private Traversal(int resid) {
		this.stringResourceId = resid;
	}
}
