/*
 * Classifies each column heading of a field-book or weather sheet as a plot identifier, a plot
 * attribute or a trait instance, and registers attributes and trait instances with the shared
 * TrialInfoAndTraits as it goes. analyseColumnHeadings walks the heading row left to right and
 * hands each non-empty heading to classifyColumnHeading. When plot identifiers are required, a
 * small state machine buffers headings until a row or column heading appears, then expects the
 * other one, and then resolves the buffered headings into plot, block or attributes.
 * ColumnTypeStore keeps the classified columns both by kind and by column index. Afterwards the
 * plot identifiers found decide which identification modes are switched on in the PlotIdentColl;
 * problems are reported to the ErrorReporter rather than thrown.
 */
package com.evlarix.agrofims2kdx;

import com.evlarix.agrofims2kdx.ColumnType.FieldBookColumnType;
import com.evlarix.agrofims2kdx.a2k.ErrorReporter;
import com.evlarix.kdsmart.db.entities.ParsedTraitName;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.TraitNameAndInstanceParser;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.util.Check;
import com.evlarix.util.Either;
import com.evlarix.util.ExcelUtil;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ColumnTypeAnalyser {
	
	/**
	 * Scan states: PLOT_IDS_BEFORE_ROW_COL buffers leading headings, LOOKING_FOR_COL and
	 * LOOKING_FOR_ROW wait for the second of the row/column pair, and AFTER_ROW_COL classifies
	 * every remaining heading as a trait or an attribute.
	 */
	enum State {
		PLOT_IDS_BEFORE_ROW_COL,
		LOOKING_FOR_ROW_OR_COL,
		LOOKING_FOR_COL,
		LOOKING_FOR_ROW,
		AFTER_ROW_COL,
	}

	/**
	 * Read from the system property "ColumnTypeAnalyser.DEBUG", so running with
	 * -DColumnTypeAnalyser.DEBUG=true turns on debugPrint after each analysis and the
	 * specimen-count print for specimen-level traits.
	 */
	private static final boolean DEBUG = Boolean.getBoolean(ColumnTypeAnalyser.class.getSimpleName() + ".DEBUG");

	
	/**
	 * Field books require plot identifiers, so their headings go through the row/column state
	 * machine.
	 */
	public static ColumnTypeAnalyser createForFieldbook(TrialInfoAndTraits tiat, String pidAsAttrPrefix, TraitNameAndInstanceParser parser) {		
		return new ColumnTypeAnalyser(tiat, true, pidAsAttrPrefix, parser);
	}
	
	/**
	 * Weather sheets need no plot identifiers, so every heading goes straight to the
	 * trait-or-attribute decision.
	 */
	public static ColumnTypeAnalyser createForWeather(TrialInfoAndTraits tiat, String pidAsAttrPrefix, TraitNameAndInstanceParser parser) {
		return new ColumnTypeAnalyser(tiat, false, pidAsAttrPrefix, parser);
	}

	/**
	 * Two indexes over the same ColumnType objects; every successful add updates both, and a
	 * duplicate updates neither.
	 */
	static class ColumnTypeStore {
		/**
		 * Pre-filled with an empty list for every FieldBookColumnType in the constructor, so get
		 * never returns null for an enum value and callers can add without checking.
		 */
		private Map<FieldBookColumnType, List<ColumnType>> columnTypesByFBCT = new HashMap<>();

		/**
		 * A later put at the same column index replaces the earlier entry.
		 */
		private final Map<Integer,ColumnType> columnTypeByCidx = new HashMap<>();
			
		public ColumnTypeStore() {
			for (FieldBookColumnType fbct : ColumnType.FieldBookColumnType.values()) {
				columnTypesByFBCT.put(fbct, new ArrayList<ColumnType>());
			}
		}
		
		/**
		 * Collects across all columns in HashMap iteration order, so the result is not sorted by
		 * column.
		 */
		private List<PlotIdHeading> getAllPlotIdHeadings() {
			return columnTypeByCidx.values().stream()
				.map(ColumnType::getPlotIdHeading)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toList());
		}
		
		public Map<Integer,ColumnType> getColumnTypeByCidx() {
			return Collections.unmodifiableMap(columnTypeByCidx);
		}

		public boolean hasFieldBookColumns(FieldBookColumnType fbct) {
			return ! Check.isEmpty(columnTypesByFBCT.get(fbct));
		}
		
		public Stream<ColumnType> plotIdentifiersStream() {
			return columnTypesByFBCT.get(FieldBookColumnType.PLOT_IDENTIFIER).stream();
		}
		
		/**
		 * Keeps insertion order, not column order: for headings Block, Plot, Row, Col the row
		 * column is stored first, then block and plot when the pair completes, then col, because
		 * the col column is stored only after the buffered headings have been resolved.
		 */
		public List<PlotIdHeading> getPlotIdHeadings() {
			List<ColumnType> list = columnTypesByFBCT.get(FieldBookColumnType.PLOT_IDENTIFIER);
			return list.stream()
					.map(ColumnType::getPlotIdHeading)
					.filter(Optional::isPresent)
					.map(Optional::get)
					.collect(Collectors.toList());
		}
		
		public List<ColumnType> getPlotAttributeColumnTypes() {
			List<ColumnType> list = columnTypesByFBCT.get(FieldBookColumnType.PLOT_ATTRIBUTE);
			return Collections.unmodifiableList(list);
		}
		

		/**
		 * Returns the first match in that insertion order, or empty when none matches.
		 */
		public Optional<String> getPlotIdColumnHeading(Predicate<ColumnType> pred) {
			/*
			 * Note: may be "block".
			 */
			List<ColumnType> list = columnTypesByFBCT.get(FieldBookColumnType.PLOT_IDENTIFIER);
			
			return list.stream()
					.filter(pred)
					.map(ct -> ct.heading)
					.findFirst();
		}

		/**
		 * Duplicates are matched case-insensitively against identifier headings already stored; on
		 * a duplicate nothing is added and the message names the earlier column.
		 */
		public Optional<String> addPlotIdentOrErrorIfDup(PlotIdHeading blockOrPlot, int colidx, String hdgBeforeRow) {
			List<ColumnType> list = columnTypesByFBCT.get(FieldBookColumnType.PLOT_IDENTIFIER);
			
			Optional<ColumnType> dup = list.stream().filter(ctx -> ctx.heading.equalsIgnoreCase(hdgBeforeRow)).findFirst();
			if (dup.isPresent()) {
				return Optional.of("Duplicate heading '" + hdgBeforeRow + "' previously at column " 
							+ ExcelUtil.asColumnName(dup.get().columnIndex));
			}

			ColumnType ctype = ColumnType.createForPlotIdentifier(colidx, blockOrPlot);
			list.add(ctype);
			columnTypeByCidx.put(colidx, ctype);
			return Optional.empty();
		}
		
		/**
		 * Same duplicate rule but within the list for this column's own kind, so an attribute and
		 * a trait may share a heading; returns empty when the column was stored.
		 */
		public Optional<String> addColumnTypeOrErrorIfDup(ColumnType columnType, int colidx, String hdg) {
			
			String error = null;
			
			FieldBookColumnType fbct = columnType.getFieldBookColumnType();
			List<ColumnType> list = columnTypesByFBCT.get(fbct);
			
			Optional<ColumnType> dup = list.stream().filter(ctx -> ctx.heading.equalsIgnoreCase(hdg)).findFirst();
			if (dup.isPresent()) {
				error = "Duplicate heading '" + hdg + "' previously at column " 
							+ ExcelUtil.asColumnName(dup.get().columnIndex);
			}
			else {
				list.add(columnType);
				columnTypeByCidx.put(colidx, columnType);
			}
			return Optional.ofNullable(error);
		}
	}
	
	/**
	 * Starts by buffering headings; it is never reset, so a second analysis on the same instance
	 * continues from the state the first one left.
	 */
	private State state = State.PLOT_IDS_BEFORE_ROW_COL;
	
	private final ColumnTypeStore columnTypesStore = new ColumnTypeStore();

	/**
	 * Lowercased trait names of the trial, used by looksLikeTrait for exact matches.
	 */
	private final Set<String> traitLownames;
	/**
	 * Trait names with the style suffix, e.g. "height:" for TRAILING_COLON, used for prefix
	 * matches; stays empty when the style has no suffix.
	 */
	private final List<String> traitLowPrefixes = new ArrayList<>();
	
	/**
	 * Left holds a plot attribute and right a trait instance with its specimen number;
	 * plot-identifier columns appear here only when their heading is also kept as a renamed
	 * attribute.
	 */
	private final Map<Integer, Either<PlotAttribute,TraitInstanceAndSpecimenNumber>> paOrTiByCidx = new HashMap<>();

	private final TrialInfoAndTraits tiat;
	
	private final TraitNameAndInstanceParser parser;
	
	private final boolean mustHavePlotIdentifiers;
	
	/**
	 * Prepended to headings before the row/column pair that are stored as attributes, e.g. "Site"
	 * becomes "PID:Site" with the default prefix.
	 */
	private final String renamedPlotIdentAsAttributePrefix;
	
	public static final String DEFAULT_PLOTIDENT_AS_ATTR_PREFIX = "PID:";

	private ColumnTypeAnalyser(TrialInfoAndTraits tiat, boolean mustHavePlotIdentifiers, String pidAsAttrPrefix, TraitNameAndInstanceParser parser) {
		this.tiat = tiat;
		this.mustHavePlotIdentifiers = mustHavePlotIdentifiers;
		this.renamedPlotIdentAsAttributePrefix = pidAsAttrPrefix;
		this.parser = parser;
		
		// A copy, so the lookup set does not change if traitByLowname gains entries later.
		traitLownames = new HashSet<>(tiat.traitByLowname.keySet());
		
		TraitNameStyle tns = tiat.trialInfo.trial.getTraitNameStyle();
		Function<String,String> prefixGenerator = getTraitNamePrefixGenerator(tns);
		// With no suffix for the trait-name style only exact trait names count as traits.
		if (prefixGenerator != null) {
			traitLownames.forEach(s -> traitLowPrefixes.add(prefixGenerator.apply(s.toLowerCase())));
		}
	}

	/**
	 * Prints three sections, plot identifiers, attributes and trait instances, each sorted by
	 * column index.
	 */
	public void report(String heading,PrintStream ps) {
		Map<Integer,ColumnType> columnTypeByCidx = columnTypesStore.getColumnTypeByCidx();
		
		// Identifier columns come from the store, while the attribute and trait sections come from
		// paOrTiByCidx.
		List<Integer> piColumnIndices = 
				columnTypeByCidx.entrySet().stream()
						.filter(e -> e.getValue().isPlotIdentifier())
						.map(Map.Entry::getKey)
						.collect(Collectors.toList());
		Collections.sort(piColumnIndices);
		ps.println(heading + ": " + piColumnIndices.size() + " Plot Identifiers");
		if (! piColumnIndices.isEmpty()) {
			piColumnIndices.stream()
					.map(idx -> ("\t" + ExcelUtil.asColumnName(idx.intValue()) + " : " + columnTypeByCidx.get(idx).heading))
					.forEach(ps::println);
		}
		
		List<Integer> paColumnIndices = 
				paOrTiByCidx.entrySet().stream()
						.filter(e -> e.getValue().isLeft())
						.map(e -> e.getKey())
						.collect(Collectors.toList());
		Collections.sort(paColumnIndices);
		ps.println(heading + ": " + paColumnIndices.size() + " Plot Attributes");
		paColumnIndices.stream()
				.map(idx -> ("\t" + ExcelUtil.asColumnName(idx.intValue()) + " : " + paOrTiByCidx.get(idx).left().getPlotAttributeName()))
				.forEach(ps::println);
		
		List<Integer> tiColumnIndices = 
				paOrTiByCidx.entrySet().stream()
						.filter(e -> e.getValue().isRight())
						.map(e -> e.getKey())
						.collect(Collectors.toList());
		Collections.sort(tiColumnIndices);
		ps.println(heading + ": " + tiColumnIndices.size() + " Trait Instances");
		tiColumnIndices.stream()
				.map(idx -> ("\t" + ExcelUtil.asColumnName(idx.intValue()) + " : " + paOrTiByCidx.get(idx).right().toString()))
				.forEach(ps::println);
	}
	
	/**
	 * Only the two suffixed styles give a generator; every other style gives null.
	 */
	private Function<String,String> getTraitNamePrefixGenerator(TraitNameStyle tns) {
		Function<String,String> result = null;
		if (tns == TraitNameStyle.TRAILING_COLON) {
			result = s -> (s + ":");
		}
		else if (tns == TraitNameStyle.TWO_USCORE_DIGITS) {
			result = s -> (s + "__");
		}
		return result;
	}
	
	/**
	 * Positions in this list are later passed as column indexes, so the buffered headings are
	 * taken to sit in columns 0 onward.
	 */
	private List<String> headingsBeforeRowCol = new ArrayList<>();
	
	/**
	 * Returns an error message, or empty when the column was accepted; it updates the scan state,
	 * the store and paOrTiByCidx.
	 */
	private Optional<String> classifyColumnHeading(String sheetName, boolean isWeatherSheet, int colidx, String hdg,PrintStream verbose) {
		
		// Deferred so the trait-or-attribute choice runs only in the branches that need it.
		Supplier<ColumnType> afterRowCol = () -> {
			ColumnType result;
			if (looksLikeTrait(hdg, traitLownames, traitLowPrefixes)) {
				result = ColumnType.createForTrait(colidx, hdg);
			}
			else {
				result = ColumnType.createForPlotAttribute(colidx, hdg);
			}
			return result;
		};

		
		Optional<PlotIdHeading> pih = PlotIdHeading.lookup(hdg);
		
		ColumnType columnType;
		switch(state) {
		case PLOT_IDS_BEFORE_ROW_COL: {
			if (mustHavePlotIdentifiers) {
				// A trait may not appear before the row/column pair, because leading columns are
				// reserved for plot identifiers and their attributes.
				if (looksLikeTrait(hdg, traitLownames, traitLowPrefixes)) {
					return Optional.of(String.format("Found Trait before '%s' at %s", PlotIdHeading.ROW.headingValue, ExcelUtil.asColumnName(colidx)));
				}
				
				// Any heading other than row or col, including plot and block, is only buffered
				// here and classified once the pair is complete.
				if (! PlotIdHeading.isRowOrCol(hdg)) {
					// Keep track of headings so we can analyse when we encounter "row" and know it is the first column.
					headingsBeforeRowCol.add(hdg);
					return Optional.empty();  // no error
				}
				// isRowOrCol succeeding implies lookup finds the heading; these exceptions guard
				// that assumption.
				if (!pih.isPresent()) {
					throw new RuntimeException("SNH_002: Internal Logic Error");
				}
				
				// Whichever of row or col comes first fixes which one is expected next.
				if (pih.get().isRow()) {
					state = State.LOOKING_FOR_COL;
					columnType = ColumnType.createForPlotIdentifier(colidx, pih.get());
				}
				else if (pih.get().isCol()) {
					state = State.LOOKING_FOR_ROW;
					columnType = ColumnType.createForPlotIdentifier(colidx, pih.get());
				}
				else {
					throw new RuntimeException("SNH_003: Internal Logic Error");
				}
			}
			else {
				// Without required identifiers the state never changes, so this branch handles
				// every heading.
				columnType = afterRowCol.get();
			}
			break;
		}
		case LOOKING_FOR_COL: {
			// The state advances before the checks below, so headings after this one are
			// classified as traits or attributes even if this column reports an error.
			if (pih.isPresent() && pih.get().isCol()) {
				columnType = ColumnType.createForPlotIdentifier(colidx, pih.get());
				state = State.AFTER_ROW_COL;

				// At least one heading, the plot, must come before the pair.
				if (headingsBeforeRowCol.isEmpty()) {
					return Optional.of("Expecting '" + PlotIdHeading.PLOT.headingValue + "' before '" + hdg + "'");
				}

				Optional<String> pre_err = processHeadingsBeforeROW_COL();
				if (pre_err.isPresent()) {
					return pre_err;
				}
			}
			else {
				// The state stays the same, so the next heading is also checked for the missing
				// col.
				return Optional.of(String.format("Expected '%s' but got '%s'",PlotIdHeading.COL.headingValue,hdg));
			}				
			break;
		}
		case LOOKING_FOR_ROW: {
			if (pih.isPresent() && pih.get().isRow()) {
				columnType = ColumnType.createForPlotIdentifier(colidx, pih.get());
				state = State.AFTER_ROW_COL;
				
				if (headingsBeforeRowCol.isEmpty()) {
					return Optional.of("Expecting '" + PlotIdHeading.PLOT.headingValue + "' before '" + hdg + "'");
				}

				Optional<String> pre_err = processHeadingsBeforeROW_COL();
				if (pre_err.isPresent()) {
					return pre_err;
				}

			}
			else {
				return Optional.of(String.format("Expected '%s' but got '%s'",PlotIdHeading.ROW.headingValue,hdg));
			}				
			break;
		}
		case AFTER_ROW_COL: {
			columnType = afterRowCol.get();
			break;
		}
		default: {
			return Optional.of("Unhandled: " + state);
		}
		}
		
		FieldBookColumnType fbct = columnType.getFieldBookColumnType();
		// On a duplicate nothing is registered with tiat for this column.
		Optional<String> dup = columnTypesStore.addColumnTypeOrErrorIfDup(columnType, colidx, hdg);
		if (dup.isPresent()) {
			return dup;
		}
		
		switch(fbct) {
		case IGNORED: {
			// Nothing to do here.
			break;
		}
		// Renamed identifier headings are turned into attributes in addPlotIdentAndMaybeAttr, not
		// here.
		case PLOT_IDENTIFIER: {
			break;
		}
		case PLOT_ATTRIBUTE: {
			PlotAttribute pa = tiat.addPlotAttribute(hdg);
			paOrTiByCidx.put(colidx, Either.left(pa));
			break;
		}
		case TRAIT: {
			// A heading can pass looksLikeTrait through a prefix yet parse to a name missing from
			// the trait list, which is caught just below.
			ParsedTraitName ptn = parser.parseNameAndInstanceNumber(hdg);
			
			Trait trait = tiat.traitByLowname.get(ptn.traitName.toLowerCase());
			if (trait == null) {
				return Optional.of("Trait name not in TraitList: '" + hdg + "'");
			}

			tiat.addTraitToBundle(sheetName, trait);
			
			/* NB addTraitInstance will sanity check */
			Either<String, TraitInstance> either = tiat.addTraitInstance(trait, ptn, hdg, verbose);
			if (either.isLeft()) {
				return Optional.of(either.left());
			}
			
			TraitInstance traitInstance = either.right();

			// Specimen number zero means a plot-level reading; any other number means a
			// specimen-level one.
			TraitLevel required = (ptn.specimenNumber==0) ? TraitLevel.PLOT : TraitLevel.SPECIMEN;
			
			if (DEBUG && TraitLevel.SPECIMEN == required) {
				int dbg = tiat.specimenNumbersByPlot.size();
				System.out.println("ColumnTypeStore: tiat.specimenNumbersByPlot.size()=" + dbg);
			}
			
			TraitLevel current  = trait.getTraitLevel();
			// An UNDECIDABLE trait takes its level from its first column; after that, e.g. a plain
			// column followed by one with a specimen number, the mismatch is an error.
			if ((TraitLevel.UNDECIDABLE != trait.getTraitLevel()) && (current != required)) {
				String traitLevel = "Trait Level";
				
				String err;
				// Weather sheets report occurrence data, so their message asks for the trait to be
				// plot-level.
				if (isWeatherSheet) {
					err = String.format("%s must be defined as '%s' (remove #%d from column heading): %s\n\t[%s] is supposed to use TraitInstance for Occurrences",
							traitLevel,
							"Plot",
							ptn.specimenNumber,
							hdg,
							sheetName);

				}
				else {
					err = String.format("Trait cannot be both '%s' and '%s' (remove #%d or change %s): %s%s",
							"Plot",
							"SubPlot",
							ptn.specimenNumber,
							traitLevel,
							hdg,
							"\n\tTrait definition does not match this usage");
				}
				
				return Optional.of(err);
			}
			
			// Fixes the level after the first use, so later columns of this trait must agree with
			// it.
			trait.setTraitLevel(required);
			
			paOrTiByCidx.put(colidx, Either.right( new TraitInstanceAndSpecimenNumber(traitInstance, ptn.specimenNumber)));
			break;
		}
		default: {
			return Optional.of("Unhandled ColumnType: " + columnType.getFieldBookColumnType().name());
		}
		}
		return Optional.empty();
	}

	// A heading is a trait if it is a known trait name or starts with
	// a known trait name plus the style-specific suffix.
	private boolean looksLikeTrait(String hdg, Set<String> traitLownames, List<String> traitLowPrefixes) {

		// Comparison is on lowercase, so "Height__2" matches the prefix "height__".
		boolean result = false;
		String h_low = hdg.toLowerCase();
		if (traitLownames.contains(h_low)) {
			result = true;
		}
		else {
			result = traitLowPrefixes.stream().anyMatch(pfx -> h_low.startsWith(pfx));
		}
			
		return result;
	}
	
	public Map<Integer,ColumnType> getColumnTypeByCidx() {
		return columnTypesStore.getColumnTypeByCidx();
	}
	
	public boolean hasFieldBookColumns(FieldBookColumnType fbct) {
		return columnTypesStore.hasFieldBookColumns(fbct);
	}
	
	public List<PlotIdHeading> getPlotIdHeadings() {
		return columnTypesStore.getPlotIdHeadings();
	}

	public List<ColumnType> getPlotAttributeColumnTypes() {
		return columnTypesStore.getPlotAttributeColumnTypes();
	}
	
	/**
	 * Read-only view of the live map, so later analysis stays visible through it.
	 */
	public Map<Integer, Either<PlotAttribute, TraitInstanceAndSpecimenNumber>> getPaOrTiByCidx() {
		return Collections.unmodifiableMap(paOrTiByCidx);
	}
	
	
	public Optional<String> getPlotIdColumnHeading(Predicate<ColumnType> pred) {
		return columnTypesStore.getPlotIdColumnHeading(pred);
	}
	

	/**
	 * Stores the identifier and, when the heading differs case-insensitively from the identifier's
	 * own heading value, also keeps it as a prefixed attribute, e.g. "PlotNo" used as plot becomes
	 * attribute "PID:PlotNo".
	 */
	private Optional<String> addPlotIdentAndMaybeAttr(PlotIdHeading blockOrPlot, int colidx, String hdgBeforeRow) {
		Optional<String> dup = columnTypesStore.addPlotIdentOrErrorIfDup(blockOrPlot, colidx, hdgBeforeRow);
		if (dup.isPresent()) {
			return dup;
		}
		else {
			if (! blockOrPlot.headingValue.equalsIgnoreCase(hdgBeforeRow)) {
				PlotAttribute plotAttr = tiat.addPlotAttribute(renamedPlotIdentAsAttributePrefix + hdgBeforeRow);
				paOrTiByCidx.put(colidx, Either.left(plotAttr));
			}
			return Optional.empty();
		}
	}

	/**
	 * Resolves the buffered headings by how many there are: one must be the plot, two are each
	 * looked up, and with more the last two become plot and block.
	 */
	private Optional<String> processHeadingsBeforeROW_COL() {
		int n2process = headingsBeforeRowCol.size();
		switch (n2process) {
		// Callers check for an empty list first, so this is only a guard.
		case 0: {
			return Optional.of("Internal Logic Error: headingsBeforeRowCol.size()==0");
		}
		// A single heading must be the plot heading and is stored at column 0; its value matches,
		// so no attribute is added.
		case 1: {
			// Then this had better be "Plot"
			String hdgBeforeRow = headingsBeforeRowCol.get(0);
			if (! PlotIdHeading.PLOT.headingValue.equalsIgnoreCase(hdgBeforeRow)) {
				return Optional.of("Expecting '" + PlotIdHeading.PLOT.headingValue + "' (got " + hdgBeforeRow + ")");
			}
			
			Optional<String> opt_err = addPlotIdentAndMaybeAttr(PlotIdHeading.PLOT, 0, hdgBeforeRow);
			if (opt_err.isPresent()) {
				return Optional.ofNullable(opt_err.get());
			}
			break;
		}
		// Each of the two headings must be recognised by lookup in its own right; an unknown one
		// stops processing at that point.
		case 2: {
			int idx = 0;
			for (String hdgb4row : headingsBeforeRowCol) {
				Optional<PlotIdHeading> found = PlotIdHeading.lookup(hdgb4row);
				final Optional<String> opt_err;

				if (! found.isPresent()) {
					 opt_err = Optional.of("Unsupported heading: '" + hdgb4row + "'");
				}
				else {
					opt_err = addPlotIdentAndMaybeAttr(found.get(), idx, hdgb4row);
				}
				if (opt_err.isPresent()) {
					return Optional.ofNullable(opt_err.get());
				}
				++idx;
			}
			break;
		}
		default: {
			// Last heading before row/col is the plot, the one before it the block; the rest become attributes.
			int cidxForPlot = n2process -1;
			int cidxForBlock = n2process -2;

			// E.g. ["Site","Rep","Block","Plot"]: n2process is 4, so "Plot" at 3 is the plot,
			// "Block" at 2 the block, and "Site" and "Rep" become attributes "PID:Site" and
			// "PID:Rep" at columns 0 and 1.
			for (int cidx =0; cidx < n2process; ++cidx) {
				String hdgb4row = headingsBeforeRowCol.get(cidx);
				if (cidxForPlot == cidx) {
					Optional<String> opt_err = addPlotIdentAndMaybeAttr(PlotIdHeading.PLOT, cidx, hdgb4row);
					if (opt_err.isPresent()) {
						return Optional.of(opt_err.get());
					}
				}
				else if (cidxForBlock == cidx) {
					Optional<String> opt_err = addPlotIdentAndMaybeAttr(PlotIdHeading.BLOCK, cidx, hdgb4row);
					if (opt_err.isPresent()) {
						return Optional.of(opt_err.get());
					}
				}
				else {
					// These attributes go straight into paOrTiByCidx without a duplicate check in
					// the store.
					PlotAttribute plotAttr = tiat.addPlotAttribute(renamedPlotIdentAsAttributePrefix + hdgb4row);
					paOrTiByCidx.put(cidx, Either.left(plotAttr));
				}
			}
			break;
		}}
		return Optional.empty();
	}
	
	/**
	 * Prints to standard output, with attributes and traits sorted by column index.
	 */
	public void debugPrint() {
		System.out.println("== PlotIdColumnTypes:");
		columnTypesStore.plotIdentifiersStream().forEach(ct -> System.out.println("\t" + ct));
		List<Integer> paOrTiColumnIndices = new ArrayList<>(paOrTiByCidx.keySet());
		Collections.sort(paOrTiColumnIndices);
		System.out.println();
		System.out.println("== PlotAttributes");
		for (Integer colidx : paOrTiColumnIndices) {
			Either<PlotAttribute, TraitInstanceAndSpecimenNumber> either = paOrTiByCidx.get(colidx);
			if (either.isLeft()) {
				System.out.println("\t" + colidx + ": " + either.left().getPlotAttributeName());
			}
		}
		System.out.println("== TraitInstances");
		// Labels each trait instance as name__instance and appends #specimen when the specimen
		// number is not zero.
		Function<TraitInstance, String> ti2s = (ti) -> ti.trait.getTraitName() + "__" + ti.getInstanceNumber();
		for (Integer colidx : paOrTiColumnIndices) {
			Either<PlotAttribute, TraitInstanceAndSpecimenNumber> either = paOrTiByCidx.get(colidx);
			if (either.isRight()) {
				TraitInstanceAndSpecimenNumber tiasn = either.right();
				String s = ti2s.apply(tiasn.traitInstance);
				if (tiasn.specimenNumber==0) {
					System.out.println("\t" + colidx + ": " + s);
				}
				else {
					System.out.println("\t" + colidx + ": " + s + "#" + tiasn.specimenNumber);
				}
			}
		}
		System.out.println("-----------");
	}

	public void analyseColumnHeadings(Sheet fieldBook, boolean isWeatherSheet, Row row, Set<Integer> emptyHeadingColIdx,
									  PlotIdentColl plotIdentCollector, ErrorReporter errors, PrintStream verbose) {
		
		// POI gives one past the last cell index, or -1 for a row with no cells, in which case the
		// loop does not run.
		int nCells = row.getLastCellNum();
		String sheetName = fieldBook.getSheetName();
		
		for (int cidx = 0 ; cidx < nCells ; ++cidx) {
			String hdg = ExcelUtil.getCellStringValue(row, cidx);
			// Empty headings are recorded for the caller and never reach the classifier or the
			// scan state.
			if (Check.isEmpty(hdg)) {
				emptyHeadingColIdx.add(cidx);
				continue;
			}
			
			// Each error is attached to its cell and the scan continues, so one pass reports every
			// bad heading.
			Optional<String> opt_err = classifyColumnHeading(sheetName, isWeatherSheet, cidx, hdg, verbose);
			if (opt_err.isPresent()) {
				errors.addError(row, cidx, opt_err.get());
			}
		}
		
		if (DEBUG) {
			debugPrint();
		}
		// Without a collector only the classification is done and the identifier checks are
		// skipped.
		if (plotIdentCollector == null) {
			return;
		}
		
		List<PlotIdHeading> identColumnTypes = getPlotIdHeadings();
		if (identColumnTypes.isEmpty()) {
			errors.addError(row, "No Plot identifiers encountered");
			return;
		}
		Predicate<Predicate<PlotIdHeading>> identColumnTypesHas = 
				pred -> identColumnTypes.stream().anyMatch(pred);

		boolean hasRow = identColumnTypesHas.test(PlotIdHeading::isRow);
		boolean hasCol = identColumnTypesHas.test(PlotIdHeading::isCol);
		boolean hasPlotId = identColumnTypesHas.test(PlotIdHeading::isPlotId);

		// Checked in the order plot, row, col, and each missing one ends the method, so only the
		// first gap is reported.
		if (! hasPlotId)  {
			errors.addError(row, "Missing required heading: " + PlotIdHeading.PLOT.headingValue);
			return;
		}
		if (! hasRow) {
			errors.addError(row, "Missing required heading: " + PlotIdHeading.ROW.headingValue);
			return;
		}
		if (! hasCol) {
			errors.addError(row, "Missing required heading: " + PlotIdHeading.COL.headingValue);
			return;
		}
		
		// Let's see if we can use the block.
		Optional<String> blockHeading = identColumnTypes.stream()
				.filter(PlotIdHeading::isBlockId)
				.map(ct -> ct.headingValue)
				.findFirst();
		
		// The block mode is enabled only when none of PLOT_ROW_COL is missing; otherwise a warning
		// naming the missing headings is given and the block column is not used.
		if (blockHeading.isPresent()) {
			String blockWord = blockHeading.get();
			
			Set<PlotIdHeading> idColRow = new HashSet<>(Arrays.asList(PlotIdHeading.PLOT_ROW_COL));
			if (hasPlotId) { idColRow.remove(PlotIdHeading.PLOT); }
			if (hasCol) { idColRow.remove(PlotIdHeading.COL); }
			if (hasRow) { idColRow.remove(PlotIdHeading.ROW); }
			
			if (idColRow.isEmpty()) {
				plotIdentCollector.setUsingPlotBlock();
			}
			else {
				String msg = idColRow.stream().map(pih -> pih.headingValue)
						.collect(Collectors.joining("', '", "Not using column '" + blockWord + "', missing: '", ""));
				errors.addWarning(row, msg);
			}
		}
		
		// Plot-id and row/column modes are switched on in addition to any block mode already set.
		if (hasPlotId) {
			plotIdentCollector.setUsingPlotId();
		}
		
		if (hasCol) {
			if (! hasRow) {
				errors.addError(row, String.format("'%s' requires '%s'", PlotIdHeading.COL.headingValue, PlotIdHeading.ROW.headingValue));	
			}
			else {
				plotIdentCollector.setUsingPlotXY();
			}
		}
		else {
			if (hasRow) {
				errors.addError(row, String.format("'%s' requires '%s'", PlotIdHeading.ROW.headingValue, PlotIdHeading.COL.headingValue));	
			}
		}
	}
	

}
