package com.evlarix.agrofims2kdx;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.XYPos;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects plot identifiers to reject missing or duplicate ones and to track value ranges.
 * compareTo orders collections by which identifiers they use, then by those ranges.
 */
public class PlotIdentColl implements Comparable<PlotIdentColl> {
	
	private boolean usingUserPlotId;
	public boolean isUsingUserPlotId() {
		return usingUserPlotId;
	}

	/** Whether plotX, plotY are used */
	private boolean usingPlotXY;
	public boolean isUsingPlotXY() {
		return usingPlotXY;
	}

	/** Whether plotBlock is used */
	private boolean usingPlotBlock;
	public boolean isUsingPlotBlock() {
		return usingPlotBlock;
	}

	public void setUsingPlotId() {
		usingUserPlotId = true;
	}
	public void setUsingPlotXY() {
		usingPlotXY = true;
	}
	/**
	 * Block mode implies XY, because positions are checked for uniqueness within each block.
	 */
	public void setUsingPlotBlock() {
		usingPlotBlock = true;
		usingPlotXY = true;
	}

	private IntRange userPlotIdRange = new IntRange();
	private IntRange xColumnRange = new IntRange();
	private IntRange yRowRange = new IntRange();
	private IntRange blockRange = new IntRange();

	// Used if usingUserPlotId
	private Set<Integer> uniqueUserPlotIds = new HashSet<>(); 
	
	// Used if usingPlotXY
	private Set<XYPos> uniqueXy = new HashSet<>();
	
	// Used if usingPlotBlock. All XY Positions of plots within a given Block
	private Map<Integer,Set<XYPos>> xyByBlock = new HashMap<>();

	/**
	 * Orders by range size first, then by minimum, then by maximum.
	 */
	public static int compareIntRanges(IntRange lft, IntRange ryt) {
		int diff = Integer.compare(lft.getRangeSize(), ryt.getRangeSize());
		if (diff == 0) {
			diff = Integer.compare(lft.getMinimum(), ryt.getMinimum());
			if (diff == 0) {
				diff = Integer.compare(lft.getMaximum(), ryt.getMaximum());
			}
		}
		return diff;
	}
	
	@Override
	public int compareTo(PlotIdentColl other) {
		
		int diff;
		
		// No difference if both use block or neither uses block
		diff = Boolean.compare(this.usingPlotBlock, other.usingPlotBlock);
		if (diff == 0) {
			
			// No difference if both use user plot id or neither uses user plot id
			diff = Boolean.compare(this.usingUserPlotId, other.usingUserPlotId);
			if (diff == 0 ){
				
				if (this.usingUserPlotId) {
					diff = compareIntRanges(this.userPlotIdRange, other.userPlotIdRange);
				}

				if (diff == 0) {
					
					// Reaching here with diff 0 means both sides use block.
					if (usingPlotBlock) {
						
						diff = compareForBlock(other);
						
					} else {
				
						// We know that usingPlotBlock is false for both
						
						// No difference if both use plot X, Y or neither uses plot X, Y
						diff = Boolean.compare(this.usingPlotXY, other.usingPlotXY);
						if (diff == 0) {
						
							diff = compareIntRanges(this.xColumnRange, other.xColumnRange);
						
							if (diff == 0) {
								diff = compareIntRanges(this.yRowRange, other.yRowRange);
							}
						}
					}
				}
			}
		}
		
		return diff;
	}
	
	/**
	 * With equal block ranges, walks every block number from minimum to maximum. A side missing a
	 * block sorts first; otherwise the side with fewer positions in that block sorts first. The
	 * first difference decides.
	 */
	private int compareForBlock(PlotIdentColl other) {
		
		// We are both using block
		int diff = compareIntRanges(this.blockRange, other.blockRange);
		if (diff == 0) {
			if (!this.blockRange.isEmpty()) {
				for (int block = this.blockRange.getMinimum(); block <= this.blockRange.getMaximum(); ++block) {
					Set<XYPos> lft_set = xyByBlock.get(block);
					Set<XYPos> ryt_set = other.xyByBlock.get(block);
					if (lft_set == null) {
						if (ryt_set == null) {
							diff = 0;
						} else {
							diff = -1;
						}
					} else {
						// We know left is NOT null
						if (ryt_set == null) {
							diff = 1;
						} else {
							diff = Integer.compare(lft_set.size(), ryt_set.size());
						}
					}
					if (diff != 0) {
						break;
					}
				}
			}
		}
		return diff;
	}

	/**
	 * Records the identifiers of the given plot.
	 * @param plot  you have mapped
	 * @return an error message, or null if the plot was accepted
	 */
	public String addPlot(Plot plot) {
		Integer userPlotId = plot.getUserPlotId();

		if (usingUserPlotId) {
			if (userPlotId == null) {
				
				return "Missing " + PlotIdHeading.PLOT.headingValue;
			
			} else {
				
				// Ranges and sets are updated before later checks. A plot rejected for a duplicate
				// position still leaves its id recorded.
				userPlotIdRange.add(userPlotId);
				
				if (false == uniqueUserPlotIds.add(userPlotId)) {
					return "Duplicate " + PlotIdHeading.PLOT.headingValue+": "+plot.getUserPlotId();
				}
			}
		}
		
		int x = plot.getPlotColumn();
		int y = plot.getPlotRow();
		XYPos xy = new XYPos(x,y);

		// Block takes precedence over XY. Column and row ranges are then not tracked, and the same
		// position may repeat in different blocks, only not within one block.
		if (usingPlotBlock) {
			int block = plot.getPlotBlock();
			blockRange.add(block);
			
			Set<XYPos> set = xyByBlock.get(block);
			if (set == null) {
				set = new HashSet<>();
				xyByBlock.put(block, set);
			}
			if (!set.add(xy)) {
				return String.format("Duplicate %s for Block %d", xy.toString(), block);
			}
		}
		else if (usingPlotXY) {
			xColumnRange.add(x);
			yRowRange.add(y);
			
			if (false == uniqueXy.add(xy)) {
				if (userPlotId != null) {
					return "Duplicate ("+xy+") for Plot "+ userPlotId;
				} else {
					return "Duplicate ("+xy+")";
				}
			}
		}
		
		return null;
	}

	/**
	 * Reports the block range in block mode, otherwise the column and row ranges.
	 */
	public PlotIdentSummary getPlotIdentSummary() {
		if (usingPlotBlock) {
			return PlotIdentSummary.createForBlock(userPlotIdRange, blockRange);
		} else {
			return PlotIdentSummary.createForXY(userPlotIdRange, xColumnRange, yRowRange);
		}
	}
}
