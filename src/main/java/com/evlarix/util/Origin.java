/*
 * Names the four starting corners for visiting a layout, pairing each with its Corner and with the
 * label string, HTML glyph, radio button id and four preview drawables shown for it. The edge
 * predicates give the same answers as Corner's, and VisitOrder2D delegates its own edge tests to
 * them.
 */
package com.evlarix.util;

import com.evlarix.kdsmart.R;

public enum Origin {
	UPPER_LEFT(Corner.UPPER_LEFT,R.string.trial_layout_origin_top_left,"&#x25F0",R.id.rb_upper_left,R.drawable.oneway_ul_right,R.drawable.oneway_ul_down,R.drawable.twoway_ul_right,R.drawable.twoway_ul_down),
	LOWER_LEFT(Corner.LOWER_LEFT, R.string.trial_layout_origin_bottom_left,"&#x25F1",R.id.rb_lower_left,R.drawable.oneway_ll_right,R.drawable.oneway_ll_up,R.drawable.twoway_ll_right,R.drawable.twoway_ll_up),
	UPPER_RIGHT(Corner.UPPER_RIGHT, R.string.trial_layout_origin_top_right,"&#x25F3",R.id.rb_upper_right,R.drawable.oneway_ur_left,R.drawable.oneway_ur_down,R.drawable.twoway_ur_left,R.drawable.twoway_ur_down),
	LOWER_RIGHT(Corner.LOWER_RIGHT, R.string.trial_layout_origin_bottom_right,"&#x25F2",R.id.rb_lower_right,R.drawable.oneway_lr_left,R.drawable.oneway_lr_up,R.drawable.twoway_lr_left,R.drawable.twoway_lr_up),
	;
	
	public final Corner corner;
	public final int stringResourceId;
	public final String htmlGlyph;
	/**
	 * Id of the radio button that selects this origin.
	 */
	public final int corner_button_id;
	/**
	 * The four drawable fields pick a preview by traversal and direction: oneway for zigzag,
	 * twoway for serpentine, then horz or vert; e.g. UPPER_LEFT one-way vertical uses
	 * oneway_ul_down.
	 */
	public final int drawable_oneway_horz; // Zig-Zag
	public final int drawable_oneway_vert; // Zig-Zag
	public final int drawable_twoway_horz; // Serpentine
	public final int drawable_twoway_vert; // Serpentine

	/**
	 * Arguments follow the field order, so swapping the horizontal and vertical drawables here
	 * would show the wrong preview.
	 */
	private Origin(Corner corner, int resid, String glyph, int corner_id, int draw1way_horz, int draw1way_vert, int draw2way_horz, int draw2way_vert) {
		this.corner = corner;
		this.stringResourceId = resid;
		this.htmlGlyph = glyph;
		this.corner_button_id = corner_id;
		this.drawable_oneway_horz = draw1way_horz;
		this.drawable_oneway_vert = draw1way_vert;
		this.drawable_twoway_horz = draw2way_horz;
		this.drawable_twoway_vert = draw2way_vert;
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
