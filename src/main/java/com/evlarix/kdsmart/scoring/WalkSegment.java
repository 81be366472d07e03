package com.evlarix.kdsmart.scoring;

import com.evlarix.util.UpDownLeftRight;

/**
 * Describes a segment of the walking pattern for the group of plots in a PlotVisitGroup
 */
public class WalkSegment {
		/** The group row or column index, depending on the walk orientation */
		public final int segmentIndex;
		
		/** The orientation of this segment (up, down, left, right) */
		public final UpDownLeftRight orientationUDLR;
		
		/** Is the direction LEFT_2_RIGHT or RIGHT_2_LEFT */
		public final GroupPlotDirection groupPlotDirection;
	
		/**
		 * segmentIndex is the group row (groupY) in left/right walks and the group column (groupX)
		 * in up/down walks. The serpentine ordering reads groupPlotDirection.
		 */
		public WalkSegment(
				int segmentIndex, 
				UpDownLeftRight orienUDLR,
				GroupPlotDirection direction) 
		{
			this.segmentIndex = segmentIndex;
			this.orientationUDLR = orienUDLR;
			this.groupPlotDirection = direction;
		}
		
		@Override
		public String toString() {
			return "WalkSegment[" + segmentIndex + ": " + orientationUDLR + "/" + groupPlotDirection + "]";
		}
}
