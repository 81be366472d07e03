/*
 * Caches parsed validation rules, keyed both by Trait and by raw rule text, and returns each
 * rule's expression from ValidationRule. Rules that fail to parse are remembered in separate sets,
 * so they are not parsed again, and their raw text is returned unchanged.
 */
package com.evlarix.agrofims2kdx.scale;

import com.evlarix.daldb.InvalidRuleException;
import com.evlarix.daldb.ValidationRule;
import com.evlarix.kdsmart.db.entities.Trait;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ValidationExpressionStore {

	private final Map<Trait,ValidationRule> vruleByTrait = new HashMap<>();
	private final Set<Trait> invalidRuleTraits = new HashSet<>();
	
	private final Map<String,ValidationRule> vRuleByRule = new HashMap<>();
	private final Set<String> invalidRuleRules = new HashSet<>();
	

	/**
	 * Parses the trait's rule on first use only; later calls for the same trait reuse the cached
	 * result.
	 */
	public String getRuleExpression(Trait trait) {
		if (invalidRuleTraits.contains(trait)) {
			return trait.getTraitValRule();
		}
		ValidationRule vrule = vruleByTrait.get(trait);
		if (vrule==null) {
			String rule_s = trait.getTraitValRule();
			try {
				vrule = ValidationRule.create(rule_s);
				vruleByTrait.put(trait, vrule);
			} catch (InvalidRuleException e) {
				invalidRuleTraits.add(trait);
				return trait.getTraitValRule();
			}
		}
		return vrule.getExpression();
	}
	
	
	/**
	 * Same caching as the Trait overload, but keyed by the rule string itself.
	 */
	public String getRuleExpression(String inRule) {
		if (invalidRuleRules.contains(inRule)) {
			return inRule;
		}
		ValidationRule vrule = vRuleByRule.get(inRule);
		if (vrule==null) {
			try {
				vrule = ValidationRule.create(inRule);
				vRuleByRule.put(inRule, vrule);
			} catch (InvalidRuleException e) {
				invalidRuleRules.add(inRule);
				return inRule;
			}
		}
		return vrule.getExpression();

	}
	

}
