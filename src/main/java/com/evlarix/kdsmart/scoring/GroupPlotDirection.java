/*
 * Horizontal direction for stepping through a group's plots. other() flips it unless the visit
 * order zig-zags.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.util.VisitOrder2D;

public enum GroupPlotDirection {
	LEFT_2_RIGHT,
	RIGHT_2_LEFT;

	public GroupPlotDirection other(VisitOrder2D visitOrder) {
	    if (visitOrder.isZigZag()) {
	        return this;
	    }
	    return this == LEFT_2_RIGHT ? RIGHT_2_LEFT : LEFT_2_RIGHT;
	}
}
