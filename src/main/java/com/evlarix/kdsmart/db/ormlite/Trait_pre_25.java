/*
 * Maps an earlier shape of the Trait table through ORMLite and turns each row into the current
 * Trait entity via createTrait. That method copies every stored column plus the inherited download
 * and change metadata, and takes the trait level from its caller. Equality and hashing go by the
 * generated traitId, while sorting goes by name ignoring case.
 */
package com.evlarix.kdsmart.db.ormlite;

import com.evlarix.kdsmart.db.entities.KDSmartDbEntity;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Trait")
public class Trait_pre_25 extends KDSmartDbEntity implements Comparable<Trait_pre_25> {

	public static final String COLNAME_TRAIT_ID = "TraitId";

	public static final String COLNAME_TRAIT_NAME = "TraitName";

	public static final String COLNAME_TRAIT_ALIAS = "TraitAlias";

	public static final String COLNAME_TRAIT_DESCRIPTION = "TraitDescription";

	public static final String COLNAME_TRAIT_DATA_TYPE = "TraitDataType";

	public static final String COLNAME_TRAIT_UNIT = "TraitUnit";

	public static final String COLNAME_TRAIT_VAL_RULE = "TraitValRule";

	public static final String COLNAME_ORIG_TRAIT_VAL_RULE = "OrigTraitValRule";

	public static final String COLNAME_BARCODE = "Barcode";

	public static final String COLNAME_TRAIT_LEVEL = "TraitLevel";

	public static final String EXPORT_COLNAME_TRAIT_NAME = "TraitName";

	public static final String EXPORT_COLNAME_TRAIT_LEVEL = "TraitLevel";

	@DatabaseField(generatedId = true, columnName = COLNAME_TRAIT_ID, canBeNull=false)
	// importing any Trait gets given a new TraitId.
	private Integer traitId;

	@DatabaseField(columnName = COLNAME_TRAIT_NAME, canBeNull=false)
	private String traitName;

	@DatabaseField(canBeNull = true, columnName = COLNAME_TRAIT_DESCRIPTION, width=1023)
	private String traitDescription;

	@DatabaseField(canBeNull = true, columnName = COLNAME_TRAIT_DATA_TYPE)
	private TraitDataType traitDataType = TraitDataType.TEXT;

	@DatabaseField(canBeNull = true, columnName = COLNAME_TRAIT_ALIAS)
	private String traitAlias;

	@DatabaseField(canBeNull = true, columnName = COLNAME_TRAIT_VAL_RULE, width=1023)
	private String traitValRule;

	@DatabaseField(canBeNull = true, columnName = COLNAME_ORIG_TRAIT_VAL_RULE, width=1023)
	String origTraitValRule;

	@DatabaseField(canBeNull = true, columnName = COLNAME_TRAIT_UNIT)
	private String traitUnit;

	@DatabaseField(canBeNull = true, columnName = COLNAME_BARCODE, width=255, index=true)
	private String barcode;

	@Override
	public int hashCode() {
		// Needs a non-null traitId, which ORMLite fills in on insert or load; a null one throws
		// NullPointerException here and in equals.
		return traitId.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Trait_pre_25)) {
			return false;
		}
		Trait_pre_25 other = (Trait_pre_25) o;
		// Two objects with the same traitId are equal even when their names, rules or other
		// columns differ.
		return traitId.equals(other.traitId);
	}

	@Override
	public String toString() {
		return traitName;
	}

	public Integer getTraitId() {
		return traitId;
	}

	public String getTraitName() {
		return traitName;
	}

	public String getTraitDescription() {
		return traitDescription;
	}

	public TraitDataType getTraitDataType() {
		return traitDataType;
	}

	public String getTraitAlias() {
		return traitAlias;
	}

	public String getTraitValRule() {
		return traitValRule;
	}

	public String getOrigTraitValRule() {
		return origTraitValRule;
	}

	public String getTraitUnit() {
		return traitUnit;
	}

	public String getBarcode() {
		return barcode;
	}

	/**
	 * The level is passed in because this class has no level field. Every other column, including
	 * barcode and origTraitValRule, is copied as it stands, together with the change date,
	 * download date and download id inherited from KDSmartDbEntity.
	 */
	public Trait createTrait(TraitLevel level) {
		Trait t = new Trait();

		t.setTraitLevel(level);

		t.setTraitId(traitId);
		t.setTraitName(traitName);
		t.setTraitAlias(traitAlias);
		t.setTraitDescription(traitDescription);
		t.setTraitUnit(traitUnit);
		t.setTraitDataType(traitDataType);
		t.setTraitValRule(traitValRule);
		t.setOrigTraitValRule(origTraitValRule);
		t.setDateChangedInKDS(getDateChangedInKDS());

		t.setDateDownloaded(getDateDownloaded());
		t.setIdDownloaded(getIdDownloaded());
		t.setBarcode(barcode);

		return t;
	}

	@Override
	public int compareTo(Trait_pre_25 another) {
		// Orders by traitName ignoring case, e.g. "apple" before "Banana"; names that differ only
		// in case, such as "Yield" and "yield", compare as 0 even when their traitIds differ.
		return getTraitName().compareToIgnoreCase(another.getTraitName());
	}


}
