/*
 * Holds the layout of a trial's plots: origin, orientation, traversal, run length and the plot id
 * at the origin, defaulting to LOWER_LEFT, VERTICAL, ONE_WAY, 0 and 1. serialise joins the five
 * values with slashes, and deserialise reads that form back, keeping the default for any part that
 * does not parse. The static block computes MAX_SERIALISATION_LENGTH, which Trial checks against
 * its column width when it loads. create derives a layout from a PlotIdentSummary, and
 * getUserVisibleString renders one with localized resource strings.
 */
package com.evlarix.kdsmart.db.entities;

import android.content.Context;

import com.evlarix.kdsmart.R;
import com.evlarix.util.OrOrTr;
import com.evlarix.util.Orientation;
import com.evlarix.util.Origin;
import com.evlarix.util.Traversal;

/**
 * Represents the layout of a particular trial.
 */
public class TrialLayout implements OrOrTr {

	/**
	 * Upper bound on the length of serialise's output, computed in the static block below.
	 */
	public static final int MAX_SERIALISATION_LENGTH;
	private static final String SLASH = "/";
	private static final String COMMA_SPACE = ", ";

	/**
	 * Writes origin/orientation/traversal/runLength/originPlotId using each enum's toString; a new
	 * layout ends in /0/1.
	 */
	public static String serialise(TrialLayout tl) {
		return tl.origin + SLASH + tl.orientation + SLASH + tl.traversal 
				+ SLASH + tl.runLength +  SLASH + tl.originPlotId;
	}

	/**
	 * Null or blank input gives a default layout. The split limit of 5 keeps any extra slashes
	 * inside the last part. Parts 0 to 3 are read without a length check, so the input needs at
	 * least four parts.
	 */
	public static TrialLayout deserialise(String input) {
		TrialLayout result = new TrialLayout();
		if (input != null && ! input.trim().isEmpty()) {
			String[] parts = input.trim().split(SLASH,5);
			try {
				// A part that fails valueOf or parseInt leaves its default in place. A negative
				// run length still throws IllegalArgumentException from setRunLength, because only
				// NumberFormatException is caught there.
				result.setOrigin(Origin.valueOf(parts[0]));
			} catch (IllegalArgumentException ok) { }
			try {
				result.setOrientation(Orientation.valueOf(parts[1]));
			} catch (IllegalArgumentException ok) { }
			try {
				result.setTraversal(Traversal.valueOf(parts[2]));
			} catch (IllegalArgumentException ok) { }
			try {
				result.setRunLength(Integer.parseInt(parts[3]));
			} catch (NumberFormatException ok) { }
			
			// The fifth part is optional, so a four-part string still parses and keeps
			// originPlotId at 1.
			if (parts.length > 4) {
				try {
					result.setOriginPlotId(Integer.parseInt(parts[4]));
				} catch (NumberFormatException ok) { }
			}
		}
		
		return result;
	}
	
	private Origin origin = Origin.LOWER_LEFT;
	private Orientation orientation = Orientation.VERTICAL;
	private Traversal traversal = Traversal.ONE_WAY;
	private int runLength=0;
	private int originPlotId = 1;

	static {
		// Longest name of each of the enums Origin, Orientation and Traversal

		int originMaxLength = 0;
		// Sums the longest name of each enum, two integers at the width of Integer.MIN_VALUE (11
		// characters), four slashes and a margin of 20.
		for (Origin origin : Origin.values()) {
			originMaxLength = Math.max(originMaxLength, origin.name().length());
		}
		int orientationMaxLength = 0;
		for (Orientation o : Orientation.values()) {
			orientationMaxLength = Math.max(orientationMaxLength, o.name().length());
		}
		int traversalMaxLength = 0;
		for (Traversal t : Traversal.values()) {
			traversalMaxLength = Math.max(traversalMaxLength, t.name().length());
		}
		int integerMaxLength = String.valueOf(Integer.MIN_VALUE).length();
		MAX_SERIALISATION_LENGTH = 20
				+ originMaxLength + 1 // SLASH + 
				+ orientationMaxLength + 1 // SLASH + 
				+ traversalMaxLength + 1 // SLASH + 
				+ integerMaxLength + 1 // SLASH + 
				+ integerMaxLength;
	}
	/**
	 * Two layouts are equal only when all five values match.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (! (o instanceof TrialLayout)) {
			return false;
		}
		
		TrialLayout other = (TrialLayout) o;
		return origin.equals(other.origin)
				&& orientation.equals(other.orientation)
				&& traversal.equals(other.traversal) 
				&& runLength==other.runLength 
				&& originPlotId==other.originPlotId;
	}

	/**
	 * With no summary, or one whose hasXandY is true, only the prefixed origin is shown. Otherwise
	 * all five values are listed with ", ", and a run length of 0 or less shows as "--", e.g.
	 * origin, orientation, traversal, --, 1.
	 */
	public String getUserVisibleString(Context context, PlotIdentSummary pis) {
		StringBuilder sb = new StringBuilder();
		
		if (pis == null || pis.hasXandY()) {
			sb.append(context.getString(R.string.prefix_origin_colon))
			.append(context.getString(origin.stringResourceId));
		}
		else {
			sb.append(context.getString(origin.stringResourceId));
			sb.append(COMMA_SPACE)
			  .append(context.getString(orientation.stringResourceId));
			sb.append(COMMA_SPACE)
			  .append(context.getString(traversal.stringResourceId));
			sb.append(COMMA_SPACE)
			  .append(runLength<=0 ? "--" : String.valueOf(runLength));
			sb.append(COMMA_SPACE)
			  .append(originPlotId);
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return origin + SLASH + orientation + SLASH + traversal 
				+ SLASH + runLength +  SLASH + originPlotId;
	}
	
	@Override
	public Origin getOrigin() {
		return origin;
	}
	public void setOrigin(Origin v) {
		origin = v;
	}

	@Override
	public Orientation getOrientation() {
		return orientation;
	}
	public void setOrientation(Orientation v) {
		orientation = v;
	}

	@Override
	public Traversal getTraversal() {
		return traversal;
	}
	public void setTraversal(Traversal v) {
		traversal = v;
	}
	/**
     * Each run of plots before traversing a new row (or column)
     */
    public int getRunLength() {
    	return runLength;
    }
    /**
     * Set the run length.
     * 
     * @param v the length value, must be non-negative
     * @throws IllegalArgumentException if {@code v} is not non-negative.
     */
    public void setRunLength(int v) {
    	// deserialise and create also go through this setter, so they get the same non-negative
    	// check.
    	if (v < 0) throw new IllegalArgumentException("runLength must be non-negative: not " + v);
    	this.runLength = v;
    }
    
    
    public int getOriginPlotId() {
    	return originPlotId;
    }
    public void setOriginPlotId(int v) {
    	this.originPlotId = v;
    }
    
    /**
     * Uses a lower-left origin with two-way traversal.
     */
    public static TrialLayout create(PlotIdentSummary plotIdentSummary) {
    	return create(Origin.LOWER_LEFT,Traversal.TWO_WAY,plotIdentSummary);
    }
    
    /**
     * plotIdentSummary must not be null. Each later step replaces the run length that an earlier
     * one set, and the orientation stays VERTICAL when neither the X nor the Y range has values.
     */
    public static TrialLayout create(Origin origin, Traversal traversal, PlotIdentSummary plotIdentSummary) {
		TrialLayout trialLayout = new TrialLayout();

		trialLayout.setOrigin(origin);
		trialLayout.setTraversal(traversal);

		boolean hasXrange = false;
		if (! plotIdentSummary.plotIdentRange.isEmpty()) {
			trialLayout.setOriginPlotId(plotIdentSummary.plotIdentRange.getMinimum());
			// Gives a roughly square run, e.g. a plot range size of 30 gives ceil(5.48) = 6.
			int runLength = (int) Math.ceil(Math.sqrt(plotIdentSummary.plotIdentRange.getRangeSize()));
			trialLayout.setRunLength(runLength);
		}

		if (! plotIdentSummary.xColumnRange.isEmpty()) {
			hasXrange = true;
			
			trialLayout.setOrientation(Orientation.HORIZONTAL);
			// A column range starting above 1 gives its size as the run; one starting at 1, e.g. 1
			// to 8, gives its maximum, 8.
			if (plotIdentSummary.xColumnRange.getMinimum() > 1) {
				int rangeSize = plotIdentSummary.xColumnRange.getRangeSize();
				trialLayout.setRunLength(rangeSize);
			}
			else {
				trialLayout.setRunLength(plotIdentSummary.xColumnRange.getMaximum());
			}
		}
		
		// A row range is used only when no column range exists, so X takes priority over Y.
		if (! plotIdentSummary.yRowRange.isEmpty() && ! hasXrange) {
			trialLayout.setOrientation(Orientation.VERTICAL);
			if (plotIdentSummary.yRowRange.getMinimum() > 1) {
				int rangeSize = plotIdentSummary.yRowRange.getRangeSize();
				trialLayout.setRunLength(rangeSize);
			}
			else {
				trialLayout.setRunLength(plotIdentSummary.yRowRange.getMaximum());
			}
		}

		return trialLayout;

    }

}
