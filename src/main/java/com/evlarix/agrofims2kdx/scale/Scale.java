/*
 * Holds one scale: a unit name with the trait data type and validation rule derived for it.
 */
package com.evlarix.agrofims2kdx.scale;

import com.evlarix.kdsmart.db.entities.TraitDataType;

public class Scale {
	public final String name;
	public final TraitDataType traitDataType;
	public final String validationRule;

	Scale(String n, TraitDataType tdt, String vr) {
		this.name = n;
		this.traitDataType = tdt;
		this.validationRule = vr;
	}
}
