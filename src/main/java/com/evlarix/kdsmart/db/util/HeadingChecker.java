/*
 * Checks the CSV headings mapped to import types before an import is allowed, and builds the
 * status message shown for them. The constructor parses every trait heading once into a counting
 * bag and a set of instance-1 headings. getCanEnableImport then runs its checks in a fixed order:
 * single-use types, duplicate trait names, specimen count against subplot traits, then trait
 * levels and first-row values. It fills the caller's warning map, and the first failing check
 * supplies the message kept for getTraitsMessage.
 */
package com.evlarix.kdsmart.db.util;

import android.content.Context;

import com.evlarix.daldb.ValidationRule;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading.L1Chk;
import com.evlarix.kdsmart.db.entities.ParsedTraitName;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitNameAndInstanceParser;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.util.Check;
import com.evlarix.util.Pair;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.privozo.util.StringUtil;

import org.apache.commons.collections15.Bag;
import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.bag.TreeBag;

public class HeadingChecker {
	
	/**
	 * Keys of the warning map filled by getCanEnableImport: LINE_1_DATA when a first-row value
	 * fails the import type's check, TRAIT_VALUE_INVALID when it fails a known trait's validation
	 * rule, WRONG_TRAIT_LEVEL when a plot-level trait is chosen as a specimen trait.
	 */
	public static enum WarningType {
		WRONG_TRAIT_LEVEL,
		
		LINE_1_DATA,
		
		TRAIT_VALUE_INVALID,
		;
	}
	
	private final Context context;
	private final TraitNameStyle traitNameStyle;
	
	private final TraitNameAndInstanceParser traitNameAndInstanceParser;	
	private final Map<ImportAs, List<ImportAsHeading>> headingsByImportAs;
	
	/**
	 * Counts how many trait headings parse to the same name and instance; a count above 1 is
	 * reported as a duplicate heading.
	 */
	private final Bag<ParsedTraitName> parsedTraitNameCounts;
	/**
	 * Raw headings that parsed to instance number 1, used to spot when both 'X' and 'X__1' are
	 * present.
	 */
	private final Set<String> instanceOneHeadings;
	
	/**
	 * Orders pairs by string, then by integer: ("a", 2) sorts before ("b", 1), and ("a", 1) before
	 * ("a", 2).
	 */
	private static final Comparator<Pair<String, Integer>> PAIR_COMPARATOR = new Comparator<Pair<String,Integer>>() {
		@Override
		public int compare(Pair<String, Integer> lhs, Pair<String, Integer> rhs) {
			int diff = lhs.first.compareTo(rhs.first);
			if (diff == 0) {
				diff = lhs.second.compareTo(rhs.second);
			}
			return diff;
		}
	};
	
	private int nTraits = 0;
	/**
	 * Null until getCanEnableImport runs; afterwards it holds the message from the check that
	 * decided the result.
	 */
	private String traitsMessage;
	
	private final Map<String, Trait> traitByLowcaseName;
	private final Map<Trait, ValidationRule> vruleByTrait;
	private final Map<Integer, String> firstLineData;
	
	private final Transformer<ImportAsHeading.L1Chk, String> l1checkNameProvider;
	
	public HeadingChecker(
			Context context,
			TraitNameStyle traitNameStyle,
			Transformer<ImportAsHeading.L1Chk, String> l1checkNameProvider,
			Map<String, Trait> traitByLowcaseName,
			Map<Integer, String> firstLineData,
			Map<Trait, ValidationRule> vruleByTrait,
			Map<ImportAs, List<ImportAsHeading>> headingsByImportAs)
	{
		this.parsedTraitNameCounts = new TreeBag<ParsedTraitName>();
		this.instanceOneHeadings = new HashSet<>();
		
		this.context = context;
		this.traitNameStyle = traitNameStyle;
		this.l1checkNameProvider = l1checkNameProvider;
		this.traitByLowcaseName = traitByLowcaseName;
		
		this.traitNameAndInstanceParser = new TraitNameAndInstanceParser(this.traitNameStyle);
		
		this.firstLineData = firstLineData;
		this.vruleByTrait = vruleByTrait;
		this.headingsByImportAs = headingsByImportAs;
		
		// Runs last because it reads headingsByImportAs, the parser and the bag and set assigned
		// above.
		scanImportAsTraitHeadings();
	}
	
	/**
	 * Only trait import types are scanned, and a type with no list is skipped. Each heading is
	 * parsed once here so that getCanEnableImport can find duplicates without parsing again.
	 */
	private void scanImportAsTraitHeadings() {
		for (ImportAs ias : ImportAs.IMPORT_AS_TRAITS) {
			List<ImportAsHeading> list = headingsByImportAs.get(ias);
			if (list != null) {
				nTraits += list.size();
				for (ImportAsHeading iashdg : list) {
					ParsedTraitName parsedTraitName = traitNameAndInstanceParser.parseNameAndInstanceNumber(iashdg.csvHeading);
					parsedTraitNameCounts.add(parsedTraitName);
					if (parsedTraitName.instanceNumber==1) {
						instanceOneHeadings.add(iashdg.csvHeading);
					}
				}
			}
			
		}
	}

	public String getTraitsMessage() {
		return traitsMessage;
	}
	
	/**
	 * Creates the set for a warning type on first use; a heading added twice under one type is
	 * kept once.
	 */
	private void addWarning(
			Map<WarningType, Set<ImportAsHeading>> headingsByWarning, WarningType wt, ImportAsHeading h) 
	{
		Set<ImportAsHeading> set = headingsByWarning.get(wt);
		if (set == null) {
			set = new HashSet<>();
			headingsByWarning.put(wt, set);
		}
		set.add(h);
	}
	
	/**
	 * Returns true only when every check passes and the map is still empty afterwards. The map is
	 * changed in place, so entries already in it count as warnings and disable import.
	 */
	public boolean getCanEnableImport(
			Map<WarningType, Set<ImportAsHeading>> headingsByWarning)
	{
		traitsMessage = "";
		
		boolean foundSpecimenCount = false;
		boolean enable = false;
		
		List<ImportAs> cannotDoMultiple = new ArrayList<>();
		
		for (ImportAs ias : headingsByImportAs.keySet()) {
			List<ImportAsHeading> list = headingsByImportAs.get(ias);
			
			// Every list in the map must be non-null, since size() is called on it.
			if (list.size()>1 && !ias.canSelectMultiple()) {
				cannotDoMultiple.add(ias);
			}
			
			for (ImportAsHeading iashdg : list) {
				if (iashdg.importAsChosen == ImportAs.SPECIMEN_COUNT) {
					foundSpecimenCount = true;
				}
				
				// Check the first row of data for a valid value
				String data = firstLineData.get(iashdg.headingColumnIndex);
				// Runs for every heading before any other check, so LINE_1_DATA warnings are
				// recorded even when another message wins.
				if (! iashdg.importAsChosen.firstLineCheck.isValueValid(data)) {
					addWarning(headingsByWarning, WarningType.LINE_1_DATA, iashdg);
				}
			}
		}
		
		if (! cannotDoMultiple.isEmpty()) {
			traitsMessage = createCannotDoMultipleMessage(cannotDoMultiple);
		} else {
			List<String> multiplyOccurring = new ArrayList<>();
			
			// uniqueSet gives each parsed name once, and getCount gives how many headings produced
			// it; two headings parsing to the same name and instance give one entry.
			for (ParsedTraitName ptn : parsedTraitNameCounts.uniqueSet()) {
				int count = parsedTraitNameCounts.getCount(ptn);
				if (count > 1) {
					multiplyOccurring.add(ptn.toString());
				}
			}
			
			if (! multiplyOccurring.isEmpty()) {
				traitsMessage = createMultiplyOccurringTraitInstanceNamesMessage(multiplyOccurring);
			} else {
				// A specimen count column cannot be combined with a trait heading that carries a
				// specimen number. The first such name in bag order is reported, and the method
				// returns false before trait counts or validation run.
				if (foundSpecimenCount) {
					for (ParsedTraitName ptn : parsedTraitNameCounts) {
						if (ptn.specimenNumber > 0) {
							
							traitsMessage = createSpecimenCountMessage(headingsByWarning, ptn.instanceName);
							return false; // done
						}
					}
				}
				
				// Also adds WRONG_TRAIT_LEVEL and TRAIT_VALUE_INVALID warnings, so the emptiness
				// test must come after this call.
				traitsMessage=createTraitCountsMessage(headingsByWarning);
				
				if (headingsByWarning.isEmpty()) {
					enable = true;
				}	else {
					enable = false;
							
					// When any warning exists, the counts message is replaced by headings grouped
					// under the first-line check of their chosen import type, whatever the warning
					// type. The groups follow the key's natural order.
					Map<L1Chk,List<String>> warningByL1check = new TreeMap<>();
					
					for (HeadingChecker.WarningType wt :  headingsByWarning.keySet()) {
						Set<ImportAsHeading> iasSet = headingsByWarning.get(wt);
						for (ImportAsHeading iashdg : iasSet) {
							L1Chk l1Chk = iashdg.importAsChosen.firstLineCheck;
							
							List<String> list = warningByL1check.get(l1Chk);
							if (null == list) {
								list = new ArrayList<>();
								warningByL1check.put(l1Chk, list);
							}
							
							list.add(iashdg.csvHeading);
						}
					}

					StringBuilder sb = new StringBuilder();
					for (ImportAsHeading.L1Chk l1Chk : warningByL1check.keySet()) {
						if (sb.length()>0) {
							sb.append('\n');
						}
						// Each group becomes one line such as 'Name: h1, h2'.
						sb.append(l1checkNameProvider.transform(l1Chk));
						String sep = ": ";
						for (String line : warningByL1check.get(l1Chk)) {
							sb.append(sep).append(line);
							sep = ", ";
						}
					}
					
					traitsMessage = sb.toString();
				}
			}
		}
		return enable;
	}
	
	private String createSpecimenCountMessage(
			Map<WarningType, Set<ImportAsHeading>> headingsByWarning, 
			String instanceName) 
	{

		String msg = "Cannot import " + ImportAs.SPECIMEN_COUNT 
				+ " and Subplot level Trait '" + instanceName + "' "
				+ "together."
				+ "";
		return msg;
	}

	/**
	 * A heading matches a known trait by its lower-cased name; an unmatched heading counts under
	 * the level it was chosen for. For example, two plot-trait headings, one of which matches a
	 * specimen-level trait, give '1 Plot Traits, 1 Specimen Traits'. With no trait headings the
	 * result is empty.
	 */
	private String createTraitCountsMessage(Map<WarningType, Set<ImportAsHeading>> headingsByWarning) { 
		
		StringBuilder sb = new StringBuilder();
		
		int nTraitsForPlot = 0;
		int nTraitsForSpecimen = 0;
		
		List<ImportAsHeading> list = headingsByImportAs.get(ImportAs.TRAIT_FOR_PLOT);
		if (! Check.isEmpty(list)) {
			for (ImportAsHeading iashdg : list) {
				Trait trait = traitByLowcaseName.get(iashdg.csvHeading.toLowerCase());
				if (trait == null) {
					++nTraitsForPlot;
				}
				else {
					// A known trait is counted by its own level, so a specimen-level trait chosen
					// as a plot trait adds to the specimen count.
					switch(trait.getTraitLevel()) {
					case PLOT:
						++nTraitsForPlot;
						break;
					case SPECIMEN:
						++nTraitsForSpecimen;
						break;
					default:
						break;
					}
					
					ValidationRule vrule = vruleByTrait.get(trait);
					if (vrule != null) {
						String data = firstLineData.get(iashdg.headingColumnIndex);
						// The rule is applied only when the first-row value is present, not blank
						// and not one of MISSING, NA or UNSCORED.
						if (data != null && !data.trim().isEmpty() && 
								! "MISSING".equals(data) &&
								! "NA".equals(data) &&
								! "UNSCORED".equals(data) &&
								! vrule.evaluate(data))  {
							addWarning(headingsByWarning, WarningType.TRAIT_VALUE_INVALID, iashdg);
						}
					}
				}
			}
		}
		
		list = headingsByImportAs.get(ImportAs.TRAIT_FOR_SPECIMEN);
		if (! Check.isEmpty(list)) {
			for (ImportAsHeading iashdg : list) {
				Trait trait = traitByLowcaseName.get(iashdg.csvHeading.toLowerCase());
				if (trait == null) {
					++nTraitsForSpecimen;
				}
				else {
					switch(trait.getTraitLevel()) {
					// A plot-level trait chosen as a specimen trait is warned about and not
					// counted.
					case PLOT:
						addWarning(headingsByWarning, WarningType.WRONG_TRAIT_LEVEL, iashdg);
						break;
					case SPECIMEN:
						++nTraitsForSpecimen;
						break;
					default:
						break;
					}
				}
			}
		}
		
		// Any wrong-level warning replaces the counts with a single 'N <label> incorrectly chosen'
		// line.
		Set<ImportAsHeading> set = headingsByWarning.get(WarningType.WRONG_TRAIT_LEVEL);
		if (Check.isEmpty(set)) {
			String sep = "";
			if (nTraitsForPlot>0) {
				sb.append(nTraitsForPlot).append(" Plot Traits");
				sep = ", ";
			}
			if (nTraitsForSpecimen>0) {
				sb.append(sep).append(nTraitsForSpecimen).append(" Specimen Traits");
			}
		} else {
			sb.append(MessageFormat.format("{0,number,integer} {1} incorrectly chosen", 
					set.size(), ImportAs.TRAIT_FOR_SPECIMEN.getString(context)));
		}
		
		String msg = sb.toString();
		return msg;
	}

	/**
	 * When both 's' and 's__1' are instance-1 headings, both spellings are shown joined by
	 * 'and/or'. For example, the single name Height with no 'Height__1' gives "Duplicate Headings:
	 * 'Height'", and two names give "Duplicate Headings: 'Height', 'Width'".
	 */
	private String createMultiplyOccurringTraitInstanceNamesMessage(List<String> multiplyOccurring) {
		
		if (multiplyOccurring.size()==1) {
			String s = multiplyOccurring.get(0);
						
			String s__1 = s + "__1";
			if (instanceOneHeadings.contains(s) && instanceOneHeadings.contains(s__1)) {
				return "Duplicate Headings: '" + s + "' and/or '" + s__1 + "'";
			}
			
			return "Duplicate Headings: '" + multiplyOccurring.get(0) + "'";
		}
		
		StringBuilder sb = new StringBuilder("Duplicate Headings:");
		
		String sep = " '";
		for (String s : multiplyOccurring) {
			String s__1 = s + "__1";
			if (instanceOneHeadings.contains(s) && instanceOneHeadings.contains(s__1)) {
				sb.append(sep).append(s).append("' and/or '").append(s__1);
				
			} else {

				sb.append(sep).append(s);
			}
			sep = "', '";
		}
		sb.append("'");
		return sb.toString();
	}
	
	/**
	 * Display names are HTML-escaped and italicised, e.g. '<i>A</i>, <i>B</i> can only occur
	 * once'.
	 */
	private String createCannotDoMultipleMessage(List<ImportAs> cannotDoMultiple) {
		StringBuilder sb = new StringBuilder();
		String sep = "";
		for (ImportAs ias : cannotDoMultiple) {
			sb.append(sep).append("<i>").append(StringUtil.htmlEscape(context.getString(ias.stringResourceId))).append("</i>");
			sep = ", ";
		}
		sb.append(" can only occur once");
		String msg = sb.toString();
		return msg;
	}

	public int getTraitCount() {
		return nTraits;
	}

}
