/*
 * Four trait value states; declaration order sets compareTo ranking.
 */
package com.evlarix.kdsmart.db.entities;

public enum TraitValueType {
	UNSET, MISSING, NA, SET;
}
