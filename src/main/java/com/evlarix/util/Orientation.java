package com.evlarix.util;

import com.evlarix.kdsmart.R;

/**
 * Orientation is about how the parcels are laid out
 * @see Traversal
 *
 */
public enum Orientation {
	HORIZONTAL(R.string.trial_layout_orientation_horizontal),
	VERTICAL(R.string.trial_layout_orientation_vertical),
	;
	
	/**
	 * Android string resource id for the label shown to the user.
	 */
	public final int stringResourceId;
	
	private Orientation(int resid) {
		this.stringResourceId = resid;
	}
}
