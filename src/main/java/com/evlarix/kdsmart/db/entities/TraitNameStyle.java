/*
 * Defines how a trait name encodes an instance number. Each style has a help-text resource, a
 * radio button id and a regex whose group 1 is the base name and group 2 the digits. Parsing uses
 * getPattern and getPatternInstanceGroupNumber. The makeTraitInstanceName overloads go the other
 * way: they build names from a trait or TraitInstance, optionally prefixed by trait level, and all
 * end in the string-based builder, which appends the number in the style's syntax.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public enum TraitNameStyle {
	
	NO_INSTANCES(R.string.html_trait_name_style_no_instances, "^(.*)$", R.id.rb_no_instances_trait_name_style),
	TRAILING_COLON(R.string.html_trait_name_style_trailing_colon, "^(.*):(\\d+)$", R.id.rb_kdx_trait_name_style),
	TWO_USCORE_DIGITS(R.string.html_trait_name_style_2underscores_digits, "^(.*)__(\\d+)$", R.id.rb_datakapture_trait_name_style),
	@Deprecated
	TRAILING_DIGITS(R.string.html_trait_name_style_trailing_digits, "^(.*[^\\d])(\\d+)$",-1);
	
	/**
	 * Passed as forSample: sample-row names use ";" as the separator in every numbered style.
	 */
	public static final boolean FOR_SAMPLE_ROW = true;
	
	public static enum Prefix {
		INCLUDE,
		EXCLUDE;
		
		public static Prefix select(boolean prefix) {
			return prefix ? INCLUDE : EXCLUDE;
		}
	}
	
	/**
	 * Used by the overloads that take no Prefix.
	 */
	public static Prefix DEFAULT_PREFIX = Prefix.INCLUDE;
	
	public final int htmlStringResourceId;
	private final String patternString;
	
	/**
	 * The resource id of the corresponding RadioButton (or -1 if deprecated)
	 */
	public final int radioButtonId;
	
	private TraitNameStyle(int id, String pattern, int rbid) {
		this.htmlStringResourceId = id;
		this.patternString = pattern;
		this.radioButtonId = rbid;
	}
	
	/**
	 * Instance number the parser assigns when a name does not match the pattern.
	 */
	public int getFirstInstanceNumber() {
		int result = 1;
		
		switch (this) {
		case NO_INSTANCES:
		case TRAILING_DIGITS:
			result = 0;
			break;
			
		case TRAILING_COLON:
		case TWO_USCORE_DIGITS:
			result = 1;
			break;
		default:
			throw new RuntimeException("Unhandled option: " + this);
		}
		
		return result;
	}
	
	public int getPatternInstanceGroupNumber() {
		// NO_INSTANCES has a single group, so 0 tells the parser there is no instance group to
		// read.
		return NO_INSTANCES == this ? 0 : 1;
	}
	
	public Pattern getPattern() {
		// Compiles a new Pattern on each call, so the parser keeps its own compiled copy.
		return Pattern.compile(patternString);
	}
	
	public String makeTraitInstanceName(String traitName, int instanceNumber) {
		
		return makeTraitInstanceName(traitName, instanceNumber, !FOR_SAMPLE_ROW);
	}
	
	public String makeTraitInstanceName(
					String traitName, 
					Integer instanceNumber, 
					boolean forSample) {
		// The default instance gets no suffix: TRAILING_COLON gives "Height" for 1, "Height:3" for
		// 3 and "Height;3" for a sample row, while TRAILING_DIGITS leaves 0 and null unsuffixed.
		StringBuilder sb = new StringBuilder(traitName);
		switch (this) {
		case NO_INSTANCES:
			break;
			
		case TRAILING_DIGITS:
			if (instanceNumber!=null && instanceNumber.intValue()!=0) {
				if (forSample) {
					sb.append(";");
				}
				sb.append(instanceNumber);
			}
			break;
			
		case TRAILING_COLON:
			if (instanceNumber!=null && instanceNumber.intValue()!=1) {
				if (forSample) {
					sb.append(";");
				} else {
					sb.append(":");
				}
				sb.append(instanceNumber);
			}
			break;
			
		case TWO_USCORE_DIGITS:
			if (instanceNumber!=null && instanceNumber.intValue()!=1) {
				if (forSample) {
					sb.append(";");
				} else {
					sb.append("__");
				}
				sb.append(instanceNumber);
			}
			break;
			
		default:
			break;
		}
		return sb.toString();
	}
	
	public String makeTraitInstanceName(TraitInstance ti) {
		return makeTraitInstanceName(ti, ti.trait, true, DEFAULT_PREFIX);
	}
	
	public String makeTraitInstanceName(TraitInstance ti, Prefix withPrefix) {
		return makeTraitInstanceName(ti, ti.trait, true, withPrefix);
	}
	public String makeTraitInstanceName(TraitInstance ti, boolean useAlias, Prefix withPrefix) {
		return makeTraitInstanceName(ti, ti.trait, useAlias, withPrefix);
	}
	
	public String makeTraitInstanceName(TraitInstance ti, Trait trait) {
		return makeTraitInstanceName(ti, trait, DEFAULT_PREFIX);
	}
	
	public String makeTraitInstanceName(TraitInstance ti, Trait trait, Prefix withPrefix) {
		return makeTraitInstanceName(ti, trait, true, withPrefix);
	}
	
	public String makeTraitInstanceName(TraitInstance ti, Trait trait, boolean useAlias, Prefix withPrefix) {
		StringBuilder sb = new StringBuilder();
		// Without a trait, "Trait#" plus the id is used and no level prefix is added.
		if (trait==null) {
			sb.append("Trait#").append(ti.getTraitId());
		} else {
			if (Prefix.INCLUDE==withPrefix) {
				sb.append(trait.getTraitLevel().prefix);
			}
			if (useAlias) {
				sb.append(trait.getAliasOrName());
			} else {
				sb.append(trait.getTraitName());
			}
		}
		return makeTraitInstanceName(sb.toString(), ti.getInstanceNumber());
	}

	public static TraitNameStyle[] supportedValues() {
		List<TraitNameStyle> list = new ArrayList<TraitNameStyle>();
		Collections.addAll(list, values());
		// Drops the deprecated style, leaving the three that have radio buttons.
		list.remove(TRAILING_DIGITS);
		
		return list.toArray(new TraitNameStyle[list.size()]);
	}
}
