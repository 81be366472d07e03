package com.evlarix.kdsmart.db.entities;

import com.evlarix.daldb.InvalidRuleException;
import com.evlarix.daldb.ValidationRule;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;

/**
 * The kind of value a Trait takes.
 */
public enum TraitDataType {
	CALC,
	CATEGORICAL,
	DATE,
	DECIMAL,
	ELAPSED_DAYS,
	INTEGER,
	TEXT;

	/**
	 * Takes a constant name in any case; anything else throws IllegalArgumentException.
	 */
	public static TraitDataType lookup(String s) {
		return valueOf(s.trim().toUpperCase());
	}

	/**
	 * The data type a validation rule implies, with the rule in the text form that
	 * ValidationRule.toString gives. Example: "0 <= x <=  31" gives INTEGER and "0 <= x <= 31".
	 * @return the parse error on the left when the rule is invalid
	 */
	public static Either<String,Pair<TraitDataType,String>> computeTraitDataTypeFromValidationRule(String rule) {
		ValidationRule vrule;
		try {
			vrule = ValidationRule.create(rule);
		} catch (InvalidRuleException e) {
			return Either.left(e.getMessage());
		}
		TraitDataType tdt;
		if (vrule instanceof ValidationRule.Calculated) {
			tdt = CALC;
		}
		else if (vrule instanceof ValidationRule.ElapsedDays) {
			tdt = ELAPSED_DAYS;
		}
		else if (vrule instanceof ValidationRule.Range) {
			tdt = ((ValidationRule.Range) vrule).isIntegralRange() ? INTEGER : DECIMAL;
		}
		else if (vrule instanceof ValidationRule.Choice) {
			tdt = CATEGORICAL;
		}
		else { // a ValidationRule.DateRule, the one other form create gives
			tdt = DATE;
		}
		return Either.right(Pair.of(tdt, vrule.toString()));
	}
}
