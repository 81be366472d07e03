/*
 * Lists the trait file's CSV headings, whether each is required, and a position number. Headings
 * are lowercased when built, so "IsTraitUsedForAnalysis" is stored as "istraitusedforanalysis",
 * and that entry has -1 as its position.
 */
package com.evlarix.kdsmart.db.util;

public enum TraitFileColumn {
	TRAIT_NAME("traitname", true, 1),
	TRAIT_CAPTION("traitcaption", false, 4),
	TRAIT_DESCRIPTION("traitdescription", false, 5),
	TRAIT_DATATYPE("traitdatatype", false, 10),
	TRIAL_VAL_MAX_LENGTH("traitvaluemaxlength", false, 6),
	TRAIT_UNIT("traitunit", false, 8),
	TRAIT_VALIDATION("traitvalrule", true, 2),
	TRAIT_USED_FOR_ANALYSIS("IsTraitUsedForAnalysis", false, -1),
	TRAIT_VALIDATION_ERROR_MSG("traitvalruleerrmsg", false, 7);

	public final String csvFileHeading;
	public final boolean required;
	public final int sqlPosition;

	TraitFileColumn(String cheading, boolean req, int sqlitePosition) {
		this.csvFileHeading = cheading.toLowerCase();
		this.required = req;
		this.sqlPosition = sqlitePosition;
	}
}
