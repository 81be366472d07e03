/*
 * Names the four corners of a rectangle, each tied to an icon drawable and an ImageId; the edge
 * predicates test which two sides meet at a corner, so every corner answers true to exactly two of
 * the four.
 */
package com.evlarix.util;

import com.evlarix.kdsmart.R;

public enum Corner {
	LOWER_LEFT(R.drawable.ic_bottom_left,ImageId.CORNER_LL),
	UPPER_LEFT(R.drawable.ic_top_left,ImageId.CORNER_UL),
	UPPER_RIGHT(R.drawable.ic_top_right,ImageId.CORNER_UR),
	LOWER_RIGHT(R.drawable.ic_bottom_right,ImageId.CORNER_LR),
	;
	
	public final int drawableId;
	public final ImageId imageId;
	
	private Corner(int id, ImageId iid) {
		this.drawableId = id;
		this.imageId = iid;
	}
	
	public boolean isLeftEdge() {
		return (this == UPPER_LEFT || this == LOWER_LEFT);
	}

	public boolean isRightEdge() {
		return (this == UPPER_RIGHT || this == LOWER_RIGHT);
	}

	public boolean isTopEdge() {
		return (this == UPPER_LEFT || this == UPPER_RIGHT);
	}

	public boolean isBottomEdge() {
		return (this == LOWER_LEFT || this == LOWER_RIGHT);
	}
}
