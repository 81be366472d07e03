/*
 * Exposes the origin, orientation and traversal triple that VisitOrder2D.findMatch compares.
 */
package com.evlarix.util;

public interface OrOrTr {

	Origin getOrigin();
	
	Orientation getOrientation();
	
	Traversal getTraversal();

}
