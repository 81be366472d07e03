package com.evlarix.agrofims2kdx;

import com.evlarix.kdsmart.db.entities.TraitInstance;

/**
 * The TraitInstance of a worksheet column with the specimen number from its heading; 0 means the
 * values are for the plot itself.
 */
public class TraitInstanceAndSpecimenNumber {
	public final TraitInstance traitInstance;
	public final int specimenNumber;

	public TraitInstanceAndSpecimenNumber(TraitInstance ti, int specimenNumber) {
		this.traitInstance = ti;
		this.specimenNumber = specimenNumber;
	}

	/**
	 * For example "Height__2", or "Height__2#3" for specimen 3.
	 */
	@Override
	public String toString() {
		String s = traitInstance.trait.getTraitName() + "__" + traitInstance.getInstanceNumber();
		return specimenNumber == 0 ? s : s + "#" + specimenNumber;
	}
}
