/*
 * Collects the entities of one trial as spreadsheet rows are read: trial attributes, plots, plot
 * attributes and their values, traits, trait instances, samples and specimens. Each new entity's
 * id is a per-kind base plus the count already held. The fieldbook factory starts every base at 1.
 * The weather factory takes its bases from a previous instance's collection sizes, adds one to its
 * trial id, and starts from copies of its trait maps so earlier traits can be looked up. Traits
 * and trait instances are made before samples refer to them, and trial-attribute names get their
 * row prefixes in one later pass.
 */
package com.evlarix.agrofims2kdx;

import com.evlarix.agrofims2kdx.a2k.TraitRowInfo;
import com.evlarix.agrofims2kdx.a2k.TrialAttributePrefix;
import com.evlarix.daldb.InvalidRuleException;
import com.evlarix.daldb.ValidationRule;
import com.evlarix.kdsmart.db.entities.PackageHelper;
import com.evlarix.kdsmart.db.entities.ParsedTraitName;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.kdsmart.scoring.OrganismType;
import com.evlarix.util.Either;
import com.evlarix.util.ExcelUtil;
import com.evlarix.util.Pair;
import com.evlarix.util.Util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.privozo.scorer.DamerauLevenshteinScorer;
import net.privozo.scorer.StringScorer;
import net.privozo.util.Check;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class TrialInfoAndTraits {
	
	/**
	 * Minimum scorer result at which checkPlotAttributeValue offers the closest trait name as a
	 * "did you mean" suggestion.
	 */
	private static final double CLOSE_NAME_SCORE_THRESHOLD = 0.7;
	
	/**
	 * Starts a fresh trial with trial id 1 and every id base at 1.
	 */
	public static TrialInfoAndTraits createForFieldbook() {
		return new TrialInfoAndTraits(null);
	}
	
	/**
	 * Builds a trial whose id is one more than fbTiat's and whose id bases come from fbTiat's
	 * collection sizes; these sizes and the traits are read now, so later additions to fbTiat are
	 * not reflected here.
	 */
	public static TrialInfoAndTraits createForWeather(TrialInfoAndTraits fbTiat) {
		return new TrialInfoAndTraits(fbTiat);
	}
	
	/**
	 * One timestamp is used as the download date of the trial and traits and as the measure time
	 * of every sample with a value, so all of them match.
	 */
	public final Date today = new Date();
	
	public final TrialInfo trialInfo = new TrialInfo();
	
	/**
	 * Per prefix, the spreadsheet row number and the attribute added from that row, kept so
	 * addPrefixesToTrialAttributeNames can number the names by row.
	 */
	private final Map<TrialAttributePrefix,List<Pair<Integer,TrialAttribute>>> trialAttributesByPrefix = new HashMap<>();
	
	private PlotIdentColl plotIdentColl;
		
	public PlotIdentColl getPlotIdentColl() {
		return plotIdentColl;
	}
	/**
	 * Besides storing the collection, copies its summary into the trial, so pic must not be null.
	 */
	public void setPlotIdentColl(PlotIdentColl pic) {
		this.plotIdentColl = pic;
		trialInfo.trial.setPlotIdentSummary(pic.getPlotIdentSummary());
	}
	
	public final Map<Integer,Trait> traitById;
	public final Map<String,Trait> traitByLowname;
	
	public final SortedMap<String,Tag> tagByLowname;
	
	/**
	 * Bundle name to its traits; addTraitForPlot adds crop bundles named "Crop:" plus the trimmed
	 * crop.
	 */
	public final Map<String,List<Trait>> traitBundles;
	
	public final Map<Trait,Integer> instanceCountsRequiredByTrait;
	
	/**
	 * Key is the Trait object paired with the instance number; the map's size gives the next
	 * trait-instance id.
	 */
	public final Map<Pair<Trait,Integer>,TraitInstance> traitInstanceByTraitIdAndInstanceNumber;
	
	public final List<Plot> plots;

	/**
	 * Specimen numbers that have samples in each plot, filled by the two sample-adding methods.
	 */
	public final Map<Plot,Set<Integer>> specimenNumbersByPlot;
	public final Map<Integer,PlotAttribute> plotAttributeById;
	public final Map<String,PlotAttribute> plotAttributeByLowname;
	public final List<PlotAttributeValue> plotAttributeValues;
	
	/**
	 * Keyed by plot id, "#", specimen number, so each plot and specimen number pair has a single
	 * Specimen.
	 */
	public final Map<String,Specimen> specimenByPlotIdSnum;
	
	public static final String WEATHER_NAME_FOR_PLOT = "Measurement";

	public final List<SampleImpl> samples;
	/**
	 * Key from makeSampleKey; value is the sample and where it was read, used to reject duplicates
	 * and by showSamplesByPlotTraitInstance.
	 */
	private final Map<String,Pair<SampleImpl,String>> sampleAndPosByPlotTraitInstance;
	
	/**
	 * Offsets added to collection sizes to form new ids; the constructor chooses them.
	 */
	private final int basePlotId;
	private final int baseTrialAttributeId;
	private final int baseTraitId;
	private final int baseTraitInstanceId;
	private final int basePlotAttributeId;
	private final int basePlotAttributeValueId;
	private final int baseSampleId;
	private final int baseSpecimenId;
	
	/**
	 * Guards addPrefixesToTrialAttributeNames so names are never prefixed twice.
	 */
	private boolean prefixesAdded;
	
	private TrialInfoAndTraits(TrialInfoAndTraits previous) {
		this.trialInfo.trialAttributes = new ArrayList<>();
		this.trialInfo.plotAttributes = new ArrayList<>();
		
		this.instanceCountsRequiredByTrait = new HashMap<>();
		
		Trial trial = new Trial();
		
		// Defaults for both kinds of trial; the naming style also sets the minimum instance number
		// that addTraitInstance accepts.
		trial.setDateDownloaded(today);
		trial.setPlotIdentOption(PlotIdentOption.PLOT_ID);
		trial.setTraitNameStyle(TraitNameStyle.TWO_USCORE_DIGITS);
		
		if (previous == null) {
			trial.setTrialId(1);
			trial.setOrganismType(OrganismType.PLANT);

			basePlotId = 1;
			baseTrialAttributeId = 1;
			baseTraitId = 1;
			baseTraitInstanceId = 1;
			basePlotAttributeId = 1;
			basePlotAttributeValueId = 1;
			baseSampleId = 1;
			baseSpecimenId = 1;

			traitById = new HashMap<Integer,Trait>();
			traitByLowname = new HashMap<String,Trait>();
		}
		else {
			// Ids carry on from those already used by the previous instance
			trial.setTrialId(1 + previous.trialInfo.trial.getTrialId());
			trial.setOrganismType(OrganismType.DNA);
			
			// Each base is the number of entries of that kind held by the previous instance.
			basePlotId = previous.plots.size();
			baseTrialAttributeId = previous.trialInfo.trialAttributes.size();
			baseTraitId = previous.traitById.size();
			baseTraitInstanceId = previous.traitInstanceByTraitIdAndInstanceNumber.size();
			basePlotAttributeId = previous.plotAttributeById.size();
			basePlotAttributeValueId = previous.plotAttributeValues.size();
			baseSampleId = previous.samples.size();
			baseSpecimenId = previous.specimenByPlotIdSnum.size();

			// New maps, so traits added here do not appear in the previous instance's maps; the
			// Trait objects themselves are shared.
			traitById = new HashMap<>(previous.traitById);
			traitByLowname = new HashMap<>(previous.traitByLowname);
			instanceCountsRequiredByTrait.putAll(previous.instanceCountsRequiredByTrait);
		}
		this.trialInfo.trial = trial;
		
		this.tagByLowname = new TreeMap<>();
		this.traitBundles = new HashMap<>();
		
		this.traitInstanceByTraitIdAndInstanceNumber = new HashMap<>();
		this.plots = new ArrayList<>();
		this.specimenNumbersByPlot = new HashMap<>();
		
		this.plotAttributeById = new HashMap<>();
		this.plotAttributeByLowname = new HashMap<>();
		this.plotAttributeValues = new ArrayList<>();
		
		this.specimenByPlotIdSnum = new HashMap<>();
		
		this.samples = new ArrayList<>();
		this.sampleAndPosByPlotTraitInstance = new HashMap<>();

	}
	
	/**
	 * Finds the first added plot whose fields match every identifying value; a block heading with
	 * a null value adds no condition, so block is then not compared. Returns null when no plot
	 * matches.
	 */
	public Plot checkPlot(Sheet sheet, Row row, Map<PlotIdHeading,Integer> plotIdentValues) {
	
		List<Predicate<Plot>> predicates = new ArrayList<>();
		
		for (PlotIdHeading pihdg : plotIdentValues.keySet()) {
			final Integer value = plotIdentValues.get(pihdg);
			if (pihdg.isBlockId()) {
				if (value != null) {
					final int pBlock = value.intValue();
					predicates.add(plot -> plot.getPlotBlock() == pBlock);
				}
			}
			else if (pihdg.isPlotId()) {
				final Integer userPlotId = value;
				predicates.add(plot -> userPlotId.equals(plot.getUserPlotId()));
			}
			else if (pihdg.isCol()) {
				final int pColumn = value;
				predicates.add(plot -> plot.getPlotColumn() == pColumn);
			}
			else if (pihdg.isRow()) {
				final int pRow = value;
				predicates.add(plot -> plot.getPlotRow() == pRow);
			}
		}
		
		Predicate<Plot> pred = null;
		for (Predicate<Plot> p : predicates) {
			if (pred == null) {
				pred = p;
			} 
			else {
				pred = pred.and(p);
			}
		}
		
		Optional<Plot> opt = plots.stream().filter(pred).findFirst();
		return opt.orElse(null);
	}
	
	/**
	 * Plot id is basePlotId plus plots added so far; in a fieldbook instance the third plot gets 1
	 * + 2 = 3. With no identifying values the user plot id copies the plot id, otherwise each
	 * heading writes its own value onto the plot.
	 */
	public Plot addPlot(Sheet sheet, Row row, Map<PlotIdHeading,Integer> plotIdentValues) {
		Plot plot = new Plot();

		plot.setTrialId(trialInfo.trial.getTrialId());
		plot.setPlotId(basePlotId + this.plots.size());
		
		if (plotIdentValues == null) {
			plot.setUserPlotId(plot.getPlotId());
		}
		else {
			plotIdentValues.entrySet().forEach(e -> {
				PlotIdHeading ctype = e.getKey();
				Integer value = e.getValue();
				ctype.setPlotValue(plot, value);
			});
		}
		
		plots.add(plot);
		return plot;
	}
	
	
	/**
	 * Same as the three-argument version, but the caller's basePlotId is used in place of the
	 * field when forming the id.
	 */
	public Plot addPlot(Sheet sheet, Row row, Map<PlotIdHeading,Integer> plotIdentValues, int basePlotId) {
		
		Plot plot = new Plot();

		plot.setTrialId(trialInfo.trial.getTrialId());
		plot.setPlotId(basePlotId + this.plots.size());
		
		
		if (plotIdentValues == null) {
			plot.setUserPlotId(plot.getPlotId());
		}
		else {
			plotIdentValues.entrySet().forEach(e -> {
				PlotIdHeading ctype = e.getKey();
				Integer value = e.getValue();
				ctype.setPlotValue(plot, value);
			});
		}
		
		plots.add(plot);
		return plot;
	}
	
	/**
	 * Id is the base plus the attributes already in trialInfo. The name stays unprefixed until
	 * addPrefixesToTrialAttributeNames uses the stored row number.
	 */
	public TrialAttribute addTrialAttribute(int excelRowNumber, TrialAttributePrefix prefix, String name, String value) {
		 TrialAttribute ta = new TrialAttribute();
		 
		 ta.setTrialId(trialInfo.trial.getTrialId());
		ta.setTrialAttributeId(baseTrialAttributeId + trialInfo.trialAttributes.size());
		 ta.setTrialAttributeName(name);
		 ta.setTrialAttributeValue(value);
		 
		 trialInfo.trialAttributes.add(ta);
		 
		 List<Pair<Integer,TrialAttribute>> list = trialAttributesByPrefix.get(prefix);
		 if (list == null) {
			 list = new ArrayList<>();
			 trialAttributesByPrefix.put(prefix,  list);
		 }
		 list.add(Pair.of(Integer.valueOf(excelRowNumber), ta));
		 
		 return ta;
	}
	
	/**
	 * Call once, after all trial attributes are added; a second call throws, and attributes added
	 * afterwards keep their bare names.
	 */
	public void addPrefixesToTrialAttributeNames() {
		if (prefixesAdded) {
			throw new IllegalStateException("addPrefixesToTrialAttributeNames() already done");
		}
		prefixesAdded = true;
		
		for (TrialAttributePrefix tap : trialAttributesByPrefix.keySet()) {
			List<Pair<Integer,TrialAttribute>> list = trialAttributesByPrefix.get(tap);
			
			// Digit width comes from the largest row number for the prefix: rows 7 and 12 give max
			// 12, floor(log10 12) + 1 = 2 digits, so row 7 is written as the prefix, "07: ", then
			// the name. A max of 0 or less gets no padding.
			Optional<Integer> opt = list.stream().map(Pair::getFirst).collect(Collectors.maxBy(Integer::compareTo));
			int max = opt.isPresent() ? opt.get() : 0;
			
			String fmt;
			if (max > 0) {
				int nDigits = (int) Math.floor(Math.log10(max)) + 1;
				fmt = "%s%0" + nDigits + "d: %s";
			}
			else {
				fmt = "%s%d: %s";
			}
			
			list.forEach(p -> {
				TrialAttribute ta = p.second;
				String newName = String.format(fmt, tap.getPrefix(), p.first, ta.getTrialAttributeName());
				ta.setTrialAttributeName(newName);
			});
		}
	}
	
	/**
	 * Value id is base plus values held; the value goes into the trial-wide list and into the
	 * plot's own list, created through PackageHelper when the plot has none.
	 * checkPlotAttributeValue later reads that per-plot list.
	 */
	public void addPlotAttributeValue(Sheet sheet, Row row, Plot plot, PlotAttribute pa, String value) {
		PlotAttributeValue pav = new PlotAttributeValue();

		pav.setTrialId(trialInfo.trial.getTrialId());
		pav.setPlotId(plot.getPlotId());
		pav.setAttributeId(pa.getPlotAttributeId());
		
		pav.setAttributeValueId(basePlotAttributeValueId + this.plotAttributeValues.size());
		pav.setAttributeValue(value);
		
		plotAttributeValues.add(pav);
		
		List<PlotAttributeValue> pavList = plot.getPlotAttributeValues();
		if (pavList == null) {
			pavList = new ArrayList<>();
			PackageHelper.setPlotAttributeValues(plot, pavList);
		}
		pavList.add(pav);
	}
	
	/**
	 * Compares a plot attribute cell on a later sheet with what the first sheet stored for the
	 * same plot. For a plot with no stored values, only a cell with content is an error.
	 */
	public void checkPlotAttributeValue(Sheet firstSheet, Sheet sheet, Row row, Plot plot, PlotAttribute pa, 
			String value, int colidx, Consumer<String> addError) {
		List<PlotAttributeValue> pavList = plot.getPlotAttributeValues();
		if (pavList == null) {
			if (value != null && !value.isEmpty()) {
				addError.accept(ExcelUtil.asCellReference(sheet, row, colidx) 
						+ " : no PlotAttribute '" + pa.getPlotAttributeName()
						+ "' in first Sheet '" + firstSheet.getSheetName()
						+ "'");
			}
		}
		else {
			// First stored value whose attribute id matches pa.
			Optional<PlotAttributeValue> opt = pavList.stream()
				.filter(pav -> pav.getAttributeId() == pa.getPlotAttributeId())
				.findFirst();
			if (opt.isPresent()) {
				String paValue = opt.get().getAttributeValue();
				if (!(Check.isEmpty(value) == Check.isEmpty(paValue))) {
					if (!paValue.equals(value)) {
						addError.accept(ExcelUtil.asCellReference(sheet, row, colidx) 
								+ " : different value to '" + pa.getPlotAttributeName()
								+ "' in Sheet '" + firstSheet.getSheetName()
								+ "'");
					}
				}
			}
			else {
				
				// We know the PlotAttribute ... is it a Trait?
				
				Pair<Double,Trait> closest = lookForClosestTrait(pa.getPlotAttributeName());
				String baseError;
				// lookForClosestTrait returns a pair even when there are no traits; its trait is
				// null only when the score is 0, which is below the threshold, so the suggestion
				// branch never reads a null trait.
				if (closest == null || closest.first.doubleValue() < CLOSE_NAME_SCORE_THRESHOLD) {
					baseError = String.format("Unable to find Trait '%s'", pa.getPlotAttributeName());
				}
				else {
					baseError = String.format("Unable to find Trait '%s' .. did you mean Trait '%s' ?", 
							pa.getPlotAttributeName(),
							closest.second.getTraitName());
				}
				
				// Each distinct message is reported once, at the first cell where it occurs, so an
				// unknown column is not repeated for every row.
				if (baseErrorSeen.add(baseError)) {
					addError.accept(ExcelUtil.asCellReference(sheet, row, colidx) + " : " + baseError);
				}
			}
		}
	}
	
	private final StringScorer scorer = new DamerauLevenshteinScorer();
	
	/**
	 * Scores every trait name against name and keeps the highest; because the comparison is
	 * strict, ties keep whichever trait the map yields first. With no traits, or none scoring
	 * above 0, returns 0 with a null trait.
	 */
	public Pair<Double,Trait> lookForClosestTrait(String name) {
		double max = 0;
		Trait maxTrait = null;
		
		for (Trait t : traitById.values()) {
			double score = scorer.score(t.getTraitName(), name);
			if (score > max) {
				max = score;
				maxTrait = t;
			}
		}
		return Pair.of(max, maxTrait);
	}
	
	/**
	 * Messages already reported by checkPlotAttributeValue, across all sheets and rows.
	 */
	private Set<String> baseErrorSeen = new HashSet<>();
	
	/**
	 * Trait to its scoring sort order: 1, 2, 3 and on, in the order traits first get an instance.
	 */
	private Map<Trait,Integer> scoringSortOrderByTrait = new HashMap<>();
	/**
	 * Per trait, the instance/specimen pairs already read from headings, so a repeated heading is
	 * rejected.
	 */
	private Map<Trait,Set<Pair<Integer,Integer>>> instanceSpecimenNumbersByTrait = new HashMap<>();
	
	/**
	 * Returns an error message on the left or the trait instance on the right. The instance number
	 * must be at least the naming style's first number, and each instance/specimen pair may appear
	 * once per trait; different specimens of one instance share a single TraitInstance.
	 */
	public Either<String,TraitInstance> addTraitInstance(Trait trait, ParsedTraitName ptn, 
			String hdg, PrintStream verbose) 
	{
		final int minInstanceNumber = trialInfo.trial.getTraitNameStyle().getFirstInstanceNumber();
		final int instanceNumber = ptn.instanceNumber;
		if (instanceNumber < minInstanceNumber) {
			return Either.left(String.format("%s: Instance number %d must be >= %d", hdg, instanceNumber, minInstanceNumber));
		}
		Pair<Integer,Integer> in_sn = Pair.of(ptn.instanceNumber, ptn.specimenNumber);
		Set<Pair<Integer,Integer>> seen = instanceSpecimenNumbersByTrait.get(trait);
		if (seen == null) {
			seen = new HashSet<>();
			instanceSpecimenNumbersByTrait.put(trait, seen);
		}
		if (seen.contains(in_sn)) {
			// Positive specimen numbers get a message naming both numbers; otherwise only the
			// instance is named.
			if (ptn.specimenNumber > 0) {
				return Either.left(String.format("%s: Instance/Specimen %d#%d previously seen", hdg, instanceNumber, ptn.specimenNumber));
			}
			return Either.left(String.format("%s: Instance number %d previously seen", hdg, instanceNumber));
		}
		seen.add(in_sn);
		
		Pair<TraitInstance,Boolean> pair = ensureTraitInstance(trait, instanceNumber);
		// Logged only when the instance was just created.
		if (pair.second.booleanValue() && verbose != null) {
			verbose.println("Added TraitInstance: " + pair.first.trait.getTraitName() + "__" + instanceNumber);
		}

		return Either.right(pair.first);
	}
	
	/**
	 * Returns the stored instance for this trait and number, or creates and stores one; the
	 * Boolean says which. A new instance's id is base plus instances held, and its description
	 * comes from the trial's naming style. All instances of a trait share one scoring sort order:
	 * if trait A gets instances 1 and 2 and then trait B its first, both of A's get 1 and B's gets
	 * 2.
	 */
	public Pair<TraitInstance,Boolean> ensureTraitInstance(Trait trait, int instanceNumber) {
		boolean newTraitInstance = false;

		Pair<Trait,Integer> pair = Pair.of(trait, instanceNumber);
		
		TraitInstance ti = traitInstanceByTraitIdAndInstanceNumber.get(pair);
		if (ti == null) {
			newTraitInstance = true;
			
			Integer sso = scoringSortOrderByTrait.get(trait);
			if (sso == null) {
				sso = scoringSortOrderByTrait.size() + 1;
				scoringSortOrderByTrait.put(trait, sso);
			}
			ti = new TraitInstance();
			ti.trait = trait;
			ti.setTrialId(trialInfo.trial.getTrialId());
			ti.setTraitId(trait.getTraitId());
			ti.setTraitInstanceId(baseTraitInstanceId + traitInstanceByTraitIdAndInstanceNumber.size());
			ti.setInstanceNumber(instanceNumber);
			
			ti.setScoringSortOrder(sso);
			ti.setUsedForScoring(true);
			
			String tiName = trialInfo.trial.getTraitNameStyle().makeTraitInstanceName(ti, trait);
			ti.setDescription(tiName);
			
			traitInstanceByTraitIdAndInstanceNumber.put(pair, ti);
			
		}
		return Pair.of(ti, newTraitInstance);
	}
	
	/**
	 * Appends t to the named bundle's list, creating the list on first use.
	 */
	public void addTraitToBundle(String bundleName, Trait t) {
		Util.addListEntry(traitBundles, bundleName, t);
	}
	
	/**
	 * Builds a trait with id base plus traits held and registers it by id and by lowercase name; a
	 * later trait with the same lowercase name replaces the earlier one in traitByLowname only. A
	 * null rule is stored as an empty string.
	 */
	public Trait addTraitForPlot(String name, Integer variableId, Date today, TraitLevel traitLevel, 
			TraitRowInfo tri, TraitDataType tdt, String valRuleIn) {
		
		String valRule = (valRuleIn == null ? "" : valRuleIn);
		if (valRule != null) {
			// CHOICE rules are rewritten with the keyword in upper case and each option trimmed,
			// so "choice( a | b |c)" becomes "CHOICE(a|b|c)". The -1 split limit keeps empty
			// options, so "choice(a|)" becomes "CHOICE(a|)".
			Pattern pat = Pattern.compile("^" + Pattern.quote("CHOICE(") + "(.*)" + Pattern.quote(")") + "$", Pattern.CASE_INSENSITIVE);
			Matcher m = pat.matcher(valRule);
			if (m.matches()) {
				String[] parts = m.group(1).split("\\|", -1);
				StringBuilder sb = new StringBuilder("CHOICE");
				
				String sep = "(";
				for (String p : parts) {
					sb.append(sep).append(p.trim());
					sep = "|";
				}
				sb.append(")");
				valRule = sb.toString();
			}
		}
		
		Trait t = new Trait();
		
		t.setTraitId(baseTraitId + traitById.size());
		t.setTraitDescription(tri.traitDescription);
		t.setTraitAlias(tri.traitAlias);
		t.setTraitUnit(tri.traitUnit);
		t.setIdDownloaded(variableId);
		t.setTraitName(name);
		t.setDateDownloaded(today);
		t.setTraitLevel(traitLevel);
		t.setTraitDataType(tdt);
		t.setTraitValRule(valRule);
		
		// A crop name of only whitespace adds no bundle.
		if (!Check.isEmpty(tri.crop)) {
			final String crop = tri.crop.trim();
			if (!crop.isEmpty()) {
				Util.addListEntry(traitBundles, "Crop:" + crop, t);
			}
		}

		traitById.put(t.getTraitId(), t);
		traitByLowname.put(t.getTraitName().toLowerCase(), t);
		
		return t;
	}
	
	/**
	 * Adds one sample for a plot and trait-instance cell. A repeated key is reported with the cell
	 * where it was first seen and nothing is added; a negative specimen number is reported and
	 * skipped. An empty value still adds a sample, without a value or measure time.
	 */
	public void addTISample(Sheet sheet, Row row, Plot plot, TraitInstanceAndSpecimenNumber tisn, String value, Consumer<String> addError) {
		String key = makeSampleKey(plot, tisn);
		
		Pair<SampleImpl,String> sampleAndPos = sampleAndPosByPlotTraitInstance.get(key);
		if (sampleAndPos != null) {
			addError.accept(ExcelUtil.asCellReference(sheet, row) 
					+ " : Already seen " + describeSampleKey(plot, tisn)
					+ " at " + sampleAndPos.second);
			return;
		}
		
		if (tisn.specimenNumber < 0) {
			addError.accept(ExcelUtil.asCellReference(sheet, row) 
					+ " : Unsupported Specimen Number " + describeSampleKey(plot, tisn));
			return;
		}
		TraitInstance ti = tisn.traitInstance;
		
		SampleImpl s = new SampleImpl();
		
		s.setTrialId(trialInfo.trial.getTrialId());
		s.setSampleId(baseSampleId + samples.size());
		
		s.setTraitId(ti.getTraitId());
		s.setTraitInstanceNumber(ti.getInstanceNumber());
		s.setPlotId(plot.getPlotId());
		
		s.setSpecimenNumber(tisn.specimenNumber);
		
		if (!Check.isEmpty(value)) {
			s.setMeasureDateTime(today);
			s.setTraitValue(value);
			
			// The value is kept even when the rule rejects it; only an error is reported.
			ValidationRule vrule = getValidationRule(ti.trait, sheet, row, addError);
			if (!vrule.evaluate(value)) {
				addError.accept(ExcelUtil.asCellReference(sheet, row) + 
							" : invalid value for Trait " + ti.trait.getTraitName());
			}
		}

		int snum = s.getSpecimenNumber();
		// When PlotOrSpecimen treats the number as a specimen, the plot's set of numbers is
		// updated and one Specimen per plot and number is created, copying the plot's block,
		// column and row.
		if (PlotOrSpecimen.isSpecimenNumberForSpecimen(snum)) {
			Set<Integer> set = specimenNumbersByPlot.get(plot);
			if (set == null) {
				set = new HashSet<>();
				specimenNumbersByPlot.put(plot, set);
			}
			set.add(snum);
			
			String spKey = plot.getPlotId() + "#" + snum;
			Specimen sp = specimenByPlotIdSnum.get(spKey);
			if (sp == null) {
				sp = new Specimen();
				// Specimen id is base plus specimens held, so ids follow the order in which
				// specimens are first seen.
				sp.setSpecimenId(baseSpecimenId + specimenByPlotIdSnum.size());
				sp.setTrialId(trialInfo.trial.getTrialId());
				sp.setPlotId(plot.getPlotId());
				sp.setSpecimenNumber(snum);
				sp.setPlotBlock(plot.getPlotBlock());
				sp.setPlotColumn(plot.getPlotColumn());
				sp.setPlotRow(plot.getPlotRow());
				
				specimenByPlotIdSnum.put(spKey,  sp);
			}
		}
		
		// Recorded only for samples that are added, so a later duplicate message points to the
		// cell of an added sample.
		sampleAndPosByPlotTraitInstance.put(key, Pair.of(s, ExcelUtil.asCellReference(sheet, row)));
		
		samples.add(s);
	}
	
	/**
	 * Adds a Sample for the weather Plot; unlike addTISample the value is not validated.
	 * 
	 * @param plot
	 * @param tisn
	 * @param value
	 * @param addError
	 */
	public void addWeatherTISample(Plot plot, TraitInstanceAndSpecimenNumber tisn, String value, Consumer<String> addError) {
		String key = makeSampleKey(plot, tisn);
		
		Pair<SampleImpl,String> sampleAndPos = sampleAndPosByPlotTraitInstance.get(key);
		if (sampleAndPos != null) {
			// No sheet or row exists here, so messages carry no cell reference and begin with " :
			// ".
			addError.accept(" : Already seen " + describeSampleKey(plot, tisn)
					+ " at " + sampleAndPos.second);
			return;
		}
		
		if (tisn.specimenNumber < 0) {
			addError.accept(" : Unsupported Specimen Number " + describeSampleKey(plot, tisn));
			return;
		}
		TraitInstance ti = tisn.traitInstance;
		
		SampleImpl s = new SampleImpl();
		s.setTrialId(trialInfo.trial.getTrialId());
		s.setSampleId(baseSampleId + samples.size());
		
		s.setTraitId(ti.getTraitId());
		s.setTraitInstanceNumber(ti.getInstanceNumber());
		s.setPlotId(plot.getPlotId());
		
		s.setSpecimenNumber(tisn.specimenNumber);
		
		if (!Check.isEmpty(value)) {
			s.setMeasureDateTime(today);
			s.setTraitValue(value);
		}

		int snum = s.getSpecimenNumber();
		if (PlotOrSpecimen.isSpecimenNumberForSpecimen(snum)) {
			Set<Integer> set = specimenNumbersByPlot.get(plot);
			if (set == null) {
				set = new HashSet<>();
				specimenNumbersByPlot.put(plot, set);
			}
			set.add(snum);
			
			String spKey = plot.getPlotId() + "#" + snum;
			Specimen sp = specimenByPlotIdSnum.get(spKey);
			if (sp == null) {
				sp = new Specimen();
				sp.setSpecimenId(baseSpecimenId + specimenByPlotIdSnum.size());
				sp.setTrialId(trialInfo.trial.getTrialId());
				sp.setPlotId(plot.getPlotId());
				sp.setSpecimenNumber(snum);
				sp.setPlotBlock(plot.getPlotBlock());
				sp.setPlotColumn(plot.getPlotColumn());
				sp.setPlotRow(plot.getPlotRow());
				
				specimenByPlotIdSnum.put(spKey,  sp);
			}
		}
		
		// A fixed text takes the place of a cell reference in duplicate messages and in the
		// listing.
		sampleAndPosByPlotTraitInstance.put(key, Pair.of(s, "Sample for Weather Plot"));
		
		samples.add(s);
	}

	/**
	 * Prints each recorded sample key and where it was read, sorted on the key's three "/" fields
	 * compared as text, so plot 10 sorts before plot 9.
	 */
	public void showSamplesByPlotTraitInstance(PrintStream ps) {
		
		List<String> list = new ArrayList<>(sampleAndPosByPlotTraitInstance.keySet());
		Collections.sort(list, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				String[] parts1 = s1.split("/");
				String[] parts2 = s2.split("/");
				// Every stored key has exactly three fields, because keys with a fourth "*" field
				// come only from negative specimen numbers, which are rejected before a key is
				// stored.
				for (int i = 0; i < 3; ++i) {
					int diff = parts1[i].compareTo(parts2[i]);
					if (diff != 0) {
						return diff;
					}
				}
				
				return 0;
			}
		});
		ps.println();
		ps.println("PlotId/TraitId/InstanceNo#SpecimenNo : [Worksheet].Row#");
		list.stream().map(s -> {
			Pair<SampleImpl,String> pair = sampleAndPosByPlotTraitInstance.get(s);
			return s + ": " + pair.second;
		})
		.forEach(ps::println);
		ps.println();
	}
	
	private static String makeSampleKey(Plot plot, TraitInstanceAndSpecimenNumber tisn) {
		TraitInstance ti = tisn.traitInstance;
		if (tisn.specimenNumber < 0) {
			return String.format("%d/%d/%d/*", plot.getPlotId(), ti.getTraitId(), ti.getInstanceNumber());
		}
		else if (tisn.specimenNumber == 0) {
			return String.format("%d/%d/%d", plot.getPlotId(), ti.getTraitId(), ti.getInstanceNumber());
		}
		
		return String.format("%d/%d/%d#%d", plot.getPlotId(), ti.getTraitId(), ti.getInstanceNumber(), tisn.specimenNumber);
	}
	
	/**
	 * Readable form of the same key, used in error messages.
	 */
	private static String describeSampleKey(Plot plot, TraitInstanceAndSpecimenNumber tisn) {
		TraitInstance ti = tisn.traitInstance;
		if (tisn.specimenNumber < 0) {
			return String.format("Plot %d/Trait %d/Instance %d/All Specimens", plot.getPlotId(), ti.getTraitId(), ti.getInstanceNumber());
		}
		else if (tisn.specimenNumber == 0) {
			return String.format("Plot %d/Trait %d/Instance %d", plot.getPlotId(), ti.getTraitId(), ti.getInstanceNumber());
		}
		
		return String.format("Plot %d/Trait %d/Instance %d/Specimen %d", plot.getPlotId(), ti.getTraitId(), ti.getInstanceNumber(), tisn.specimenNumber);
	}

	
	/**
	 * One rule per trait, including the fallback for a bad rule, so a rule error is reported only
	 * at the first sample of that trait.
	 */
	private final Map<Trait,ValidationRule> validationRuleByTrait = new HashMap<>();
	private ValidationRule getValidationRule(Trait t, Sheet sheet, Row row, Consumer<String> addError) {
		ValidationRule vrule = validationRuleByTrait.get(t);
		if (vrule == null) {
			final String tvr = t.getTraitValRule();
			try {
				// Text traits with no rule, or with the rule "TEXT" in any case, get a text rule
				// instead of a parsed one.
				if (TraitDataType.TEXT == t.getTraitDataType() && (Check.isEmpty(tvr) || "TEXT".equalsIgnoreCase(tvr))) {
					vrule = new ValidationRule.TextValidationRule();
				}
				else {
					vrule = ValidationRule.create(tvr);
				}
			} catch (InvalidRuleException e) {
				// A rule that cannot be parsed falls back to NoValidationRule, and the error is
				// reported at the current cell.
				vrule = new ValidationRule.NoValidationRule();
				
				addError.accept(ExcelUtil.asCellReference(sheet, row) + " : error in validation rule for Trait '" + t.getTraitName() + "' : " + t.getTraitValRule() + "'");
			}
			validationRuleByTrait.put(t, vrule);
		}
		return vrule;
	}

	
	/**
	 * Case-insensitive get-or-create: "Yield" and "yield" give the same attribute, which keeps the
	 * first spelling. A new attribute gets base plus count as its id and is also added to
	 * trialInfo's list.
	 */
	public PlotAttribute addPlotAttribute(String name) {
		PlotAttribute pa = plotAttributeByLowname.get(name.toLowerCase());
		if (pa == null) {
			pa = new PlotAttribute();
			pa.setTrialId(trialInfo.trial.getTrialId());
			pa.setPlotAttributeId(basePlotAttributeId + plotAttributeById.size());
			pa.setPlotAttributeName(name);
			
			plotAttributeById.put(pa.getPlotAttributeId(), pa);
			plotAttributeByLowname.put(name.toLowerCase(), pa);
			
			this.trialInfo.plotAttributes.add(pa);
		}
		return pa;

	}

}
