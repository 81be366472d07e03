package com.evlarix.kdsmart.db.entities;

import com.evlarix.daldb.InvalidRuleException;
import com.evlarix.daldb.ValidationRule;
import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.evlarix.util.Check;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Objects;

/**
 * Entity for the "Trait" table: what is scored, its data type, unit, validation rule and the level
 * (plot or specimen) it is scored at.
 */
@DatabaseTable(tableName = "Trait")
public class Trait extends KDSmartDbEntity implements Comparable<Trait> {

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

	/**
	 * Null until ORMLite assigns the generated id on create.
	 */
	@DatabaseField(generatedId = true, columnName = COLNAME_TRAIT_ID, canBeNull=false)
	@CsvColumn(order=0, exportAs=COLNAME_TRAIT_ID)
	private Integer traitId;

	@DatabaseField(columnName = COLNAME_TRAIT_NAME, canBeNull=false)
	@CsvColumn(order=1, exportAs=COLNAME_TRAIT_NAME)
	private String traitName;

	@DatabaseField(canBeNull = true, columnName = COLNAME_TRAIT_DESCRIPTION, width=1023)
	@CsvColumn(order=4, exportAs=COLNAME_TRAIT_DESCRIPTION)
	private String traitDescription;

	@DatabaseField(canBeNull = true, columnName = COLNAME_TRAIT_DATA_TYPE)
	@CsvColumn(order=5, exportAs=COLNAME_TRAIT_DATA_TYPE)
	private TraitDataType traitDataType = TraitDataType.TEXT;

	@DatabaseField(canBeNull = true, columnName = COLNAME_TRAIT_ALIAS)
	@CsvColumn(order=2, exportAs=COLNAME_TRAIT_ALIAS)
	private String traitAlias;

	@DatabaseField(canBeNull = true, columnName = COLNAME_TRAIT_VAL_RULE, width=1023)
	@CsvColumn(order=7, exportAs=COLNAME_TRAIT_VAL_RULE)
	private String traitValRule;

	@DatabaseField(canBeNull = true, columnName = COLNAME_ORIG_TRAIT_VAL_RULE, width=1023)
	private String origTraitValRule;

	@DatabaseField(canBeNull = true, columnName = COLNAME_TRAIT_UNIT)
	@CsvColumn(order=6, exportAs=COLNAME_TRAIT_UNIT)
	private String traitUnit;

	@DatabaseField(canBeNull = true, columnName = COLNAME_BARCODE, width=255, index=true)
	@CsvColumn(order=8, exportAs=COLNAME_BARCODE)
	private String barcode;

	/**
	 * A new trait is scored per plot until told otherwise; so is one that gains this column in an
	 * upgrade.
	 */
	@DatabaseField(canBeNull = true, columnName = COLNAME_TRAIT_LEVEL, defaultValue = "PLOT")
	@CsvColumn(order=3, exportAs=COLNAME_TRAIT_LEVEL)
	private TraitLevel traitLevel = TraitLevel.PLOT;

	/**
	 * Requires traitId to be set, as equals does.
	 */
	@Override
	public int hashCode() {
		return traitId.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Trait)) {
			return false;
		}
		return traitId.equals(((Trait) o).traitId);
	}

	@Override
	public String toString() {
		return traitName;
	}

	/**
	 * Orders by name ignoring case.
	 */
	@Override
	public int compareTo(Trait another) {
		return traitName.compareToIgnoreCase(another.traitName);
	}

	/**
	 * The alias when there is one, else the name.
	 */
	public String getAliasOrName() {
		return Check.isEmpty(traitAlias) ? traitName : traitAlias;
	}

	/**
	 * Whether values valid under this trait's rule stay valid under the other's: the other range
	 * must hold this range, the other choices all of these, a calculation must be the same. The
	 * data types are compared only when checkDataType is set.
	 * @return null when compatible, else why not
	 */
	public String isCompatibleWith(Trait other, boolean checkDataType) {
		if (checkDataType && traitDataType != other.traitDataType) {
			return "TraitDataType " + traitDataType + " <> " + other.traitDataType;
		}
		if (Objects.equals(traitValRule, other.traitValRule)) {
			return null;
		}
		try {
			ValidationRule mine = ValidationRule.create(traitValRule);
			ValidationRule theirs = ValidationRule.create(other.traitValRule);
			boolean ok;
			if (mine instanceof ValidationRule.Choice && theirs instanceof ValidationRule.Choice) {
				ok = theirs.getChoices().containsAll(mine.getChoices());
			}
			else if (mine.isRange() && theirs.isRange()) {
				double[] a = mine.getRangeLimits();
				double[] b = theirs.getRangeLimits();
				ok = b[0] <= a[0] && a[1] <= b[1];
			}
			else {
				ok = mine.toString().equals(theirs.toString());
			}
			return ok ? null : "ValidationRule '" + other.traitValRule + "' does not cover '" + traitValRule + "'";
		} catch (InvalidRuleException e) {
			return e.getMessage();
		}
	}

	/**
	 * Gives the target the source's validation rule and original rule.
	 */
	public static void updateTraitValRule(Trait target, Trait source) {
		target.traitValRule = source.traitValRule;
		target.origTraitValRule = source.origTraitValRule;
	}

	public Integer getTraitId() {
		return traitId;
	}
	public void setTraitId(Integer id) {
		traitId = id;
	}

	public String getTraitName() {
		return traitName;
	}
	public void setTraitName(String s) {
		traitName = s;
	}

	public String getTraitDescription() {
		return traitDescription;
	}
	public void setTraitDescription(String s) {
		traitDescription = s;
	}

	public TraitDataType getTraitDataType() {
		return traitDataType;
	}
	public void setTraitDataType(TraitDataType t) {
		traitDataType = t;
	}

	public String getTraitAlias() {
		return traitAlias;
	}
	public void setTraitAlias(String s) {
		traitAlias = s;
	}

	public String getTraitValRule() {
		return traitValRule;
	}
	public void setTraitValRule(String s) {
		traitValRule = s;
	}

	public String getOrigTraitValRule() {
		return origTraitValRule;
	}
	public void setOrigTraitValRule(String s) {
		origTraitValRule = s;
	}

	public String getTraitUnit() {
		return traitUnit;
	}
	public void setTraitUnit(String s) {
		traitUnit = s;
	}

	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String s) {
		barcode = s;
	}

	public TraitLevel getTraitLevel() {
		return traitLevel;
	}
	public void setTraitLevel(TraitLevel level) {
		traitLevel = level;
	}
}
