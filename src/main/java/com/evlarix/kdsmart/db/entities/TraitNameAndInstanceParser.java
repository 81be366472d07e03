/*
 * Splits a trait column heading into base trait name, instance number and specimen number for one
 * TraitNameStyle. A trailing "#n" specimen suffix is removed first. The rest is then matched
 * against the style's pattern, and the style rebuilds a normalised instance name from the parts.
 */
package com.evlarix.kdsmart.db.entities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraitNameAndInstanceParser {
	
	public static final String SPECIMEN_SUFFIX_PATTERN = "^(.*)#([1-9][0-9]*)$";

	private final TraitNameStyle traitNameStyle;
	private final Pattern pattern;

	private final Pattern specimenSuffix = Pattern.compile(SPECIMEN_SUFFIX_PATTERN);
	
	public TraitNameAndInstanceParser(TraitNameStyle style) {
		this.traitNameStyle = style;
		this.pattern = style.getPattern();
	}
	
	public TraitNameStyle getTraitNameStyle() {
		return traitNameStyle;
	}
	
	public ParsedTraitName parseNameAndInstanceNumber(String inTraitName) {
		String rawTraitName = inTraitName;
		String traitName = rawTraitName;
		int instanceNumber = 1;
		// Stays 0 when there is no specimen suffix.
		int specimenNumber = 0;
		
		// Strip a trailing specimen suffix such as "#2"
		Matcher m = specimenSuffix.matcher(rawTraitName);
		if (m.matches()) {
			rawTraitName = m.group(1);
			traitName = rawTraitName;
			specimenNumber = Integer.parseInt(m.group(2));
		}
		
		m = pattern.matcher(rawTraitName);
		if (m.matches()) {
			// Only styles with an instance group carry an instance number
			int groupNumber = traitNameStyle.getPatternInstanceGroupNumber();
			if (groupNumber > 0) {
				traitName = m.group(groupNumber).trim();
				// Group 2 holds the digits in every numbered style, so with TRAILING_COLON
				// "Height:3#2" gives name "Height", instance 3 and specimen 2.
				instanceNumber = Integer.parseInt(m.group(2));
			}
		} else {
			// With no match, the style's first instance number is used, which is 0 for
			// NO_INSTANCES and 1 for TRAILING_COLON.
			instanceNumber = traitNameStyle.getFirstInstanceNumber();
		}
		String instanceName = traitNameStyle.makeTraitInstanceName(traitName, instanceNumber);
		
		return new ParsedTraitName(traitName, instanceNumber, instanceName, specimenNumber);
	}

}
