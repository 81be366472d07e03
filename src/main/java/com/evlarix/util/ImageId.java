package com.evlarix.util;

/**
 * Names the picture that shows a field layout: the origin corner alone, or the origin corner with
 * the first run's direction for one-way (zig-zag) and two-way (serpentine) traversals.
 */
public enum ImageId {
	CORNER_LL, CORNER_UL, CORNER_UR, CORNER_LR,

	ONEWAY_LL_RIGHT, ONEWAY_LL_UP,
	ONEWAY_LR_LEFT, ONEWAY_LR_UP,
	ONEWAY_UL_RIGHT, ONEWAY_UL_DOWN,
	ONEWAY_UR_LEFT, ONEWAY_UR_DOWN,

	TWOWAY_LL_RIGHT, TWOWAY_LL_UP,
	TWOWAY_LR_LEFT, TWOWAY_LR_UP,
	TWOWAY_UL_RIGHT, TWOWAY_UL_DOWN,
	TWOWAY_UR_LEFT, TWOWAY_UR_DOWN,
	;
}
