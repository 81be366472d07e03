/*
 * Lists the allowed group sizes, one to four plots, each tied to the radio button that selects it.
 * plotCount sets the length of the per-group plot arrays built when walking the field.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsmart.R;

public enum PlotsPerGroup {
	ONE(1, R.id.ppg_1),
	TWO(2, R.id.ppg_2),
	THREE(3, R.id.ppg_3),
	FOUR(4, R.id.ppg_4),
	;

	public final int plotCount;
	public final int radioButtonId;
	private PlotsPerGroup(int plotCount, int rbid) {
		this.plotCount = plotCount;
		this.radioButtonId = rbid;
	}
	
	@Override
	public String toString() {
		// Prints only the count; for example, THREE gives "3".
		return Integer.toString(plotCount);
	}


	public int getRadioButtonId() {
		return radioButtonId;
	}
}
