package com.evlarix.kdsmart.db.entities;

/**
 * A trait column heading split by TraitNameAndInstanceParser into trait name, instance number and
 * specimen number (0 for the plot).
 */
public class ParsedTraitName implements Comparable<ParsedTraitName> {

	public final String traitName;
	public final int instanceNumber;
	/**
	 * The trait name with the instance written the way the TraitNameStyle writes it.
	 */
	public final String instanceName;
	public final int specimenNumber;

	public ParsedTraitName(String traitName, int instanceNumber, String instanceName, int specimenNumber) {
		this.traitName = traitName;
		this.instanceNumber = instanceNumber;
		this.instanceName = instanceName;
		this.specimenNumber = specimenNumber;
	}

	/**
	 * Orders by trait name, then instance number, then specimen number.
	 */
	@Override
	public int compareTo(ParsedTraitName other) {
		int diff = traitName.compareTo(other.traitName);
		if (diff == 0) {
			diff = Integer.compare(instanceNumber, other.instanceNumber);
			if (diff == 0) {
				diff = Integer.compare(specimenNumber, other.specimenNumber);
			}
		}
		return diff;
	}

	/**
	 * The instance name, with "#specimenNumber" for a specimen.
	 */
	@Override
	public String toString() {
		return specimenNumber > 0 ? instanceName + "#" + specimenNumber : instanceName;
	}
}
