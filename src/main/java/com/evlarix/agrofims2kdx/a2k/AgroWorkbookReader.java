/*
 * Reads an Excel workbook into trial data for KDX construction: the static factories parse the
 * file, group its sheets by worksheet type and check the per-type counts, and the constructor only
 * stores that grouping. readWorkbook then works in two phases over one WorkbookLoadResult that
 * collects every error and warning. It first builds trial settings, trial attributes and traits
 * from the metadata, protocol and traits-list sheets, and stops there if any error was recorded.
 * It then processes the fieldbook, tags and weather sheets with one WorkSheetProcessor. When no
 * errors remain, it creates the fieldbook work package and, if a weather sheet exists, a weather
 * work package.
 */
package com.evlarix.agrofims2kdx.a2k;

import com.evlarix.agrofims2kdx.HeadingMapping;
import com.evlarix.agrofims2kdx.PlotIdentColl;
import com.evlarix.agrofims2kdx.SheetNameMapping;
import com.evlarix.agrofims2kdx.TrialInfoAndTraits;
import com.evlarix.agrofims2kdx.WorkPackageFactory;
import com.evlarix.agrofims2kdx.WorkbookLoadResult;
import com.evlarix.agrofims2kdx.WorksheetType;
import com.evlarix.agrofims2kdx.scale.ScaleToValidation;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.util.Either;
import com.evlarix.util.ExcelUtil;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.privozo.util.Check;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class AgroWorkbookReader {

	protected static final String TRAIT_ELT_SEP = "_";
	
	/**
	 * Boolean.getBoolean is true only when this system property is set to "true", ignoring case;
	 * it switches on the sample dump made after the first fieldbook sheet.
	 */
	static private final boolean SHOW_TIAT_SAMPLES = Boolean.getBoolean("SHOW_TIAT_SAMPLES");

	/**
	 * Used by the trait row consumer to turn a trait row's scale into a data type and a validation
	 * rule.
	 */
	private final ScaleToValidation scale2validationMapping;

	/**
	 * May be null, in which case the sheet listing is not printed; it is also passed on unchanged
	 * to the worksheet processor.
	 */
	private final PrintStream verbose;

	
	/**
	 * The caller keeps ownership of the stream, which is not closed here; the parsed workbook is
	 * closed in the finally block whether or not the sheet checks pass.
	 */
	static public AgroWorkbookReader createfromInputStream(
			InputStream is,
			OldOrNew oldOrNew,
			ScaleToValidation scaleMapping,
			SheetNameMapping sheetMapping,
			PrintStream verbose
			) 
	throws IOException, InvalidWorkbookException {
		Workbook workbook = null;
		try {
			// oldOrNew must not be null, since a Java switch on a null enum throws
			// NullPointerException.
			switch(oldOrNew) {
			case XLS:
				workbook = new HSSFWorkbook(is);
				break;
				
			case XLSX:
				workbook = new XSSFWorkbook(is);
				break;
			}
			// Throws InvalidWorkbookException before any reader exists if required sheets are
			// missing or a type has too many sheets.
			Map<WorksheetType,List<SheetInfo>> worksheetMap = 
					collectWorksheetMap(workbook, sheetMapping);
			
			if (verbose!=null) {
				verbose.println("Collected Worksheets by type:");
				// Walks the types in enum order so the listing is grouped by type; types with no
				// sheets are left out.
				for (WorksheetType wst : WorksheetType.values()) {
					List<SheetInfo> list = worksheetMap.get(wst);
					if (!Check.isEmpty(list)) {
						verbose.println(sheetMapping.getInputNameFor(wst) + ":");
						list.forEach(si -> verbose.println("\t"+si.sheetName));
					}
				}
			}
			
			return new AgroWorkbookReader(scaleMapping, worksheetMap,verbose);
		}
		finally {
			if (workbook != null) {
				workbook.close();
			}
		}
	}

	static public AgroWorkbookReader createfromFile(
			File file,
			ScaleToValidation scaleMapping,
			SheetNameMapping sheetMapping,
			PrintStream verbose
			) 
	throws IOException, InvalidWorkbookException {
		
		// A null result means the file name was not recognised as either Excel format.
		OldOrNew oldOrNew = OldOrNew.from(file.getName());
		if (oldOrNew==null) {
			throw new InvalidWorkbookException("Unsupported Excel File: " + file.getName());
		}
		// try-with-resources closes the file stream once the workbook has been parsed, including
		// on failure.
		try (InputStream is = new FileInputStream(file)) {
			return createfromInputStream(
					is,
					oldOrNew, 
					scaleMapping, 
					sheetMapping,
					verbose);
		}
	}


	/**
	 * Types with no sheets have no key, so get returns null for them; this is why callers test the
	 * list with Check.isEmpty.
	 */
	private final Map<WorksheetType,List<SheetInfo>> worksheetMap;
	
	/**
	 * One entry per workbook sheet; rowCount is the last 0-based row index plus one, so a last row
	 * index of 9 gives 10.
	 */
	static public class SheetInfo {
		public final Sheet sheet;
		public final WorksheetType worksheetType;
		public final String sheetName;
		public final int rowCount;
		
		public SheetInfo(WorksheetType wsType, Sheet sheet, String name, int nRows) {
			this.worksheetType = wsType;
			this.sheet = sheet;
			this.sheetName = name;
			this.rowCount = nRows;
		}
		
		public String toString() { 
			return "[" + sheetName + "] nRows=" + rowCount;
		}
	}
	
	private AgroWorkbookReader(ScaleToValidation mapping, 
			Map<WorksheetType,List<SheetInfo>> map,
			PrintStream verbose) {
		this.scale2validationMapping = mapping;
		this.worksheetMap = map;
		this.verbose = verbose;
	}
	
	/**
	 * Every sheet is added with whatever type the name mapping returns, then the list is grouped
	 * by type and checked against each type's rules.
	 */
	private static Map<WorksheetType, List<SheetInfo>> collectWorksheetMap(Workbook workbook,
			SheetNameMapping sheetMapping) 
	throws InvalidWorkbookException {

		int nSheets = workbook.getNumberOfSheets();
		List<SheetInfo> list = new ArrayList<>();
		
		for (int wsidx=0; wsidx < nSheets; ++wsidx) {
			Sheet worksheet = workbook.getSheetAt(wsidx); 
			String sheetName = worksheet.getSheetName();
			
			WorksheetType wsType = sheetMapping.lookup(sheetName);
			
			list.add(new SheetInfo(
					wsType, 
					workbook.getSheetAt(wsidx), 
					sheetName,
					worksheet.getLastRowNum()+1));
		}
		
		// Since every sheet is added to the list, this only happens when the workbook has no
		// sheets at all.
		if (list.isEmpty()) {
			// Nothing supported in this workbook
			throw new InvalidWorkbookException("No Sheets match requirements for KDX construction");
		}
		
		Map<WorksheetType, List<SheetInfo>> map 
				= list.stream().collect(Collectors.groupingBy(si -> si.worksheetType));
		
		// Required types must be present and none may exceed its maximum
		List<String> errors = new ArrayList<>();
		
		// All problems are collected first so that a single exception reports every missing or
		// over-full type, joined by newlines.
		for (WorksheetType wst : WorksheetType.values()) {
			if (!map.containsKey(wst)) {
				if (wst.isRequired()) {
					errors.add("Missing worksheet: '" + sheetMapping.getInputNameFor(wst) + "'");
				}
			}
			else {
				List<SheetInfo> tmp = map.get(wst);
				if (tmp.size() > wst.maximumSheetsAllowed) {
					errors.add("Too many worksheets for: '" + sheetMapping.getInputNameFor(wst) + "'");
				}
			}
		}
		
		if (!errors.isEmpty()) {
			throw new InvalidWorkbookException(errors.stream().collect(Collectors.joining("\n")));
		}
		return map;
	}
	
	/**
	 * Binds the load result to one sheet so that row-level messages name that sheet; getErrorCount
	 * returns the size of the load result's shared error list, not a count for this sheet alone.
	 */
	static class WorksheetErrorReporter implements ErrorReporter {
		private final Sheet sheet;
		private final WorkbookLoadResult wbl;
		
		public WorksheetErrorReporter(WorkbookLoadResult w, Sheet s) {
			this.wbl = w;
			this.sheet = s;
		}
		
		@Override
		public int getErrorCount() {
			return wbl.errors.size();
		}
		
		@Override
		public void addWarning(Row row, String msg) {
			wbl.addWarning(sheet, row, msg);
		}
		
		@Override
		public void addError(String err) {
			wbl.errors.add(err);
		}
		
		@Override
		public void addError(Row row, String err) {
			wbl.addError(sheet, row, err);
		}
		
		@Override
		public void addError(Row row, int colidx, String err) {
			wbl.addError(sheet, row, colidx, err);
		}
	}
	
	/**
	 * Called once for each data row of the metadata and protocol sheets, with the combined name
	 * and value text and the row's 0-based index.
	 */
	public interface MetaRowConsumer {
		public void handleRow(
				TrialAttributePrefix prefix, 
				Sheet sheet,
				int rowIdx,
				String name,
				String value);
	}
		
	/**
	 * In processTraitSheetRows one TraitRowInfo is refilled by populateFrom for every row and
	 * passed here each time.
	 */
	public interface TraitRowConsumer {
		public void handleRow(int rowIdx, TraitRowInfo ri);
	}
	
	static public class InvalidWorkbookException extends Exception {
		public InvalidWorkbookException(String msg) {
			super(msg);
		}
		public InvalidWorkbookException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * @param warnUnusedTraits - if true then report any unused traits as warnings.
	 */
	public Pair<WorkbookLoadResult, TrialInfoAndTraits> readWorkbook(
			String inputName,
			String pidAsAttrPrefix,
			SheetNameMapping sheetNameMapping,
			HeadingMapping headingMapping,
			boolean warnUnusedTraits) 
	throws IOException {
		
		// A fresh load result for each call, so messages from an earlier call are not carried
		// over.
		WorkbookLoadResult wbl = new WorkbookLoadResult(inputName, worksheetMap);
		
		// Heading and row errors from the first phase go straight into wbl.errors.
		TrialInfoAndTraits fieldbooksTiat = collectTrialInfoFromMetadataProtocolAndTraitsList(
				wbl,
				headingMapping,
				wbl.errors::add);
		
		// Any error in the first phase skips all sheet processing; the partly built trial info is
		// still returned with the errors.
		if (!wbl.errors.isEmpty()) {
			return Pair.of(wbl, fieldbooksTiat);
		}
		
		// The trait name style comes from the trial, which the metadata rows can set in the first
		// phase.
		WorkSheetProcessor wsProcessor = new WorkSheetProcessor(
				fieldbooksTiat.trialInfo.trial.getTraitNameStyle(),
				pidAsAttrPrefix);
		
		// Fieldbook sheets are processed first because they fill fieldbooksTiat, including its
		// plot identifier collection, and the tags and weather steps are then given that object.
		processFieldbookWorksheets(fieldbooksTiat, wsProcessor, wbl);

		processTagsWorksheet(headingMapping, wsProcessor, wbl, fieldbooksTiat);
		
		TrialInfoAndTraits weatherTiat = processWeatherWorksheet(sheetNameMapping, fieldbooksTiat, wsProcessor, wbl);
		
		{	
			// Starts with every trait and removes each one that has a trait instance; for traits
			// A, B and C with instances (A,1), (A,2) and (C,1), only B is left and reported.
			Set<Trait> allTraits = new HashSet<>(fieldbooksTiat.traitById.values());
			fieldbooksTiat.traitInstanceByTraitIdAndInstanceNumber
					.keySet()
					.forEach(pair -> allTraits.remove(pair.first));
			
			if (warnUnusedTraits && !allTraits.isEmpty()) {
				allTraits.forEach(t -> {
					wbl.warnings.add(String.format("Trait '%s' not used in any Fieldbook", t.getTraitName()));
				});
			}
		}
		
		// Work packages are built only when no errors exist; warnings alone do not block them.
		// Attribute-name prefixes are added first, and any exception becomes an error message.
		if (wbl.errors.isEmpty()) {
			try {
				fieldbooksTiat.addPrefixesToTrialAttributeNames();
				wbl.fieldBookWorkPackage = WorkPackageFactory.create(fieldbooksTiat, inputName);
				wbl.fieldbooksTiat = fieldbooksTiat;
				
				// weatherTiat is null when the workbook has no weather sheet.
				if (weatherTiat!=null) {
					weatherTiat.addPrefixesToTrialAttributeNames();
					wbl.weatherWorkPackage = WorkPackageFactory.create(weatherTiat, inputName + "-Weather");
					wbl.weatherTiat = weatherTiat;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				wbl.errors.add("Exception: " + e.getMessage());
			}
		}
		// The fieldbook trial info is returned even when errors were recorded, so callers should
		// check the load result's errors first.
		return Pair.of(wbl, fieldbooksTiat);
	}

	
	private void processTagsWorksheet(HeadingMapping headingMapping, WorkSheetProcessor wsProcessor,
			WorkbookLoadResult wbl, TrialInfoAndTraits fieldbooksTiat) {
		// Only the first tags sheet is processed; any extra ones just produce a warning.
		List<SheetInfo> siTags = worksheetMap.get(WorksheetType.TAGS);
		if (!Check.isEmpty(siTags)) {
			Sheet wsTags = siTags.get(0).sheet;
			if (siTags.size() > 1) {
				String msg ="!!!!  Multiple 'Tag' worksheets, using only '"+wsTags.getSheetName() + "'";
				wbl.warnings.add(msg);
			}
			wsProcessor.processTagsWorksheet(headingMapping, wsTags, wbl, fieldbooksTiat, verbose);
		}
	}

	private TrialInfoAndTraits processWeatherWorksheet(SheetNameMapping sheetNameMapping,
			TrialInfoAndTraits fieldbooksTiat, WorkSheetProcessor wsProcessor, WorkbookLoadResult wbl) {
		// Stays null when there is no weather sheet, which tells readWorkbook to skip the weather
		// work package.
		TrialInfoAndTraits weatherTiat = null;
		List<SheetInfo> siWeathers = worksheetMap.get(WorksheetType.WEATHER);
		if (!Check.isEmpty(siWeathers)) {
			Sheet wsWeather = siWeathers.get(0).sheet;
			if (siWeathers.size() > 1) {
				String msg ="!!!!  Multiple 'Weather' worksheets, using only '"+wsWeather.getSheetName() + "'";
				wbl.warnings.add(msg);
			}
			
			// The weather trial info is derived from the fieldbook one, and errors are reported
			// against the weather sheet.
			weatherTiat = TrialInfoAndTraits.createForWeather(fieldbooksTiat);
			ErrorReporter errors = new WorksheetErrorReporter(wbl, wsWeather);
			wsProcessor.processWeatherWorksheet(
					sheetNameMapping,fieldbooksTiat,weatherTiat, wsWeather,
					errors,
					verbose);
		}
		return weatherTiat;
	}

	private void processFieldbookWorksheets(TrialInfoAndTraits fieldbooksTiat, WorkSheetProcessor wsProcessor,
			WorkbookLoadResult wbl) {

		// The first fieldbook sheet's plot identifiers become the reference that every later
		// fieldbook sheet must match.
		Sheet firstFieldbook = null;
		
		List<SheetInfo> fieldBooks = worksheetMap.get(WorksheetType.CROP_MEASUREMENTS);
		for (SheetInfo si : fieldBooks) {
			Sheet sheet = si.sheet;
			
			ErrorReporter errors = new WorksheetErrorReporter(wbl, sheet);
			
			PlotIdentColl plotIdentCollector = wsProcessor.processFieldBookWorksheet(
					fieldbooksTiat, 
					sheet,
					errors,
					verbose);
			
			// Sheets are taken in workbook order, so the earliest fieldbook sheet sets the plot
			// identifier collection kept on fieldbooksTiat.
			if (firstFieldbook == null) {
				firstFieldbook = sheet;
				fieldbooksTiat.setPlotIdentColl(plotIdentCollector);
	
				if (SHOW_TIAT_SAMPLES) {
					fieldbooksTiat.showSamplesByPlotTraitInstance(System.err);
				}
			}
			else if (0 != fieldbooksTiat.getPlotIdentColl().compareTo(plotIdentCollector)) {
				wbl.errors.add(String.format("In Sheet '%s' : the Plot identifiers are different to Sheet '%s'", 
						sheet.getSheetName(),
						firstFieldbook.getSheetName()));
			}
		}
	}

	/**
	 * Returns the first sheet of the type, or null when the workbook has none.
	 */
	private Sheet getSingleSheet(WorksheetType wsType) {
		Sheet result = null;
		
		List<SheetInfo> list = worksheetMap.get(wsType);
		if (!Check.isEmpty(list)) {
			result = list.get(0).sheet;
		}
		return result;
	}

	private TrialInfoAndTraits collectTrialInfoFromMetadataProtocolAndTraitsList(
			WorkbookLoadResult wbl,
			HeadingMapping headingMapping,
			Consumer<String> errors) 
	throws IOException {
		
		// Two passes follow: first the heading checks on the three descriptive sheets, then
		// reading their rows into the trial and traits.
		TrialInfoAndTraits tiat = TrialInfoAndTraits.createForFieldbook();
		
		// Only the metadata, protocol and traits-list types are checked for headings here, and a
		// type with no sheet is skipped without error at this point.
		for (WorksheetType wst : WorksheetType.values()) {
			switch(wst) {
			case METADATA:
			case PROTOCOL:
			case TRAITS_LIST:
				Sheet sheet = getSingleSheet(wst);
				if (sheet!=null) {
					switch(wst) {
					case METADATA:
						ensureSheetHeadings(sheet, headingMapping.getAllMetadataHeadingHeadings(), headingMapping::lookupMetadataHeading, errors);
						break;
					case PROTOCOL:
						ensureSheetHeadings(sheet, headingMapping.getAllProtocolHeadings(), headingMapping::lookupProtocolHeading, errors);
						break;
					case TRAITS_LIST:
						ensureSheetHeadings(sheet, headingMapping.getAllTraitListHeadingHeadings(), headingMapping::lookupTraitListHeading, errors);
						break;
					default:
						break;
					}
				}
				break;
			default:
				break;
			}
		}
				
		
		final Trial trial = tiat.trialInfo.trial;
		
		// Keyed by lower-case name, so "Site" and "SITE" count as the same attribute; the metadata
		// and protocol sheets share this map through one consumer.
		Map<String,TrialAttribute> taMap = new HashMap<>();
		
		MetaRowConsumer rowConsumer = new MetaRowConsumer() {
			
			@Override
			public void handleRow(TrialAttributePrefix prefix, Sheet sheet, int rowIndex, String name, String value) {
				// A name that matches a known meta parameter sets a field on the trial and is not
				// stored as an attribute or checked for duplicates here.
				MetaParameter mp = headingMapping.lookupMetaParameter(name);
				if (mp != null) {
					mp.setTrialValue(trial, value, sheet, rowIndex, wbl.errors);
				}
				else {
					TrialAttribute ta = taMap.get(name.toLowerCase());
					if (ta == null) {
						// rowIndex is 0-based, so rowIndex+1 passes the 1-based row number.
						ta = tiat.addTrialAttribute(rowIndex+1,prefix, name, value);
						taMap.put(name.toLowerCase(), ta);
					}
					else {
						wbl.addError(sheet, rowIndex, "duplicate metaData '" + name + "'");
					}
				}
			}
		};

		// Metadata rows are read before protocol rows, so a name found in both is kept from the
		// metadata sheet and reported as a duplicate on the protocol row.
		processMetaSheetRows(
				getSingleSheet(WorksheetType.METADATA), 
				headingMapping,
				rowConsumer, 
				wbl);
		
		Sheet protocol = getSingleSheet(WorksheetType.PROTOCOL);
		if (protocol != null) {
			processProtocolSheetRows(
					TrialAttributePrefix.PROTOCOL,
					protocol, 
					headingMapping, 
					rowConsumer, 
					wbl);
		}

		Sheet traits = getSingleSheet(WorksheetType.TRAITS_LIST);
		DefaultTraitRowConsumer trc = new DefaultTraitRowConsumer(headingMapping, traits, tiat,wbl);

		processTraitSheetRows(traits, trc, headingMapping, wbl);
		// The trial's trait id list is filled only when no errors exist; it includes each numbered
		// per-season copy of a trait.
		if (wbl.errors.isEmpty()) {
			tiat.trialInfo.trialTraitIds = trc.traitByLowname.values().stream()
					.map(Trait::getTraitId).collect(Collectors.toList());
		}
		return tiat;
	}
	
	/**
	 * For each traits-list row it runs checks in order: blank name (warning, row skipped),
	 * case-insensitive duplicate, a name matching the trait-name-style pattern, variable id, trait
	 * level and scale mapping, and only then creates the traits.
	 */
	class DefaultTraitRowConsumer implements TraitRowConsumer {
		
		/**
		 * Lower-case names of all created traits, including per-season names such as "1:height".
		 */
		public final Map<String,Trait> traitByLowname = new HashMap<>();
		/**
		 * 0-based row where each trait was created, used in duplicate messages.
		 */
		Map<Trait, Integer> firstTraitRowIndex = new HashMap<>();
		/**
		 * Makes each distinct bad level value be reported only once; later rows with the same
		 * value still fail, but without a further message.
		 */
		private final Set<String> badTraitLevelSeen = new HashSet<>();
		private final Sheet traits;
		private final WorkbookLoadResult wbl;
		private final HeadingMapping headingMapping;
		private final TrialInfoAndTraits tiat;
		/**
		 * A trait name that fully matches this pattern is taken to already carry a trait instance
		 * number and is rejected.
		 */
		private final Pattern tnsPattern;
		
		DefaultTraitRowConsumer(HeadingMapping headingMapping, Sheet traits, TrialInfoAndTraits tiat, WorkbookLoadResult wbl) {
			this.headingMapping = headingMapping;
			this.traits = traits;
			this.tiat = tiat;
			this.wbl = wbl;
			Trial trial = tiat.trialInfo.trial;
			this.tnsPattern = trial.getTraitNameStyle().getPattern();
		}
		
		@Override
		public void handleRow(int rowIndex, TraitRowInfo ri) {
			
			if (Check.isEmpty(ri.traitName)) {
				wbl.warnings.add(
						"Line ignored due to blank " 
							+ headingMapping.getTraitListHeadingFor(TraitListHeading.TRAIT_NAME));
				return;
			}
			
			Trait foundTrait = traitByLowname.get(ri.traitName.toLowerCase());
			if (foundTrait!=null) {
				// The message shows a 1-based row, so a first sighting at row index 4 is reported
				// as "Row#5".
				int firstSeenRowIndex = firstTraitRowIndex.get(foundTrait);
				wbl.addError(traits, rowIndex, "duplicate Trait '" + ri.traitName + "' first seen on Row#" + (firstSeenRowIndex+1));
			}
			else {
				boolean error = false;
				if (tnsPattern.matcher(ri.traitName).matches()) {
					error = true;
					String msg = headingMapping.invalidTraitListHeadingValue(
							TraitListHeading.TRAIT_NAME,
							ri.traitName,
							" (includes TraitInstance number)");
					wbl.addError(traits, rowIndex, msg);
				}
				
				// Stays null when the variable id cell is blank.
				Integer variableId = null;
				if (!error) {
					Either<Exception,Integer> v_either = parseVariableId(ri);
					if (v_either.isLeft()) {
						error = true;
						addInvalidVariableIdError(wbl, traits, rowIndex, ri);
					}
					else {
						variableId = v_either.right();
					}
				}
				

				
				// A recognised level is used, a blank level becomes PLOT, and any other text gives
				// null and an error.
				Optional<TraitLevel> optLevel = TraitListHeading.getTraitLevel(ri.traitLevel);
				TraitLevel traitLevel;
				
				if (optLevel.isPresent()) {
					traitLevel = optLevel.get();
				}
				else {
					traitLevel = Check.isEmpty(ri.traitLevel) ? TraitLevel.PLOT : null;
				}
				
				if (traitLevel==null) {
					error = true; // Could just ignore and set to Plot Level
					if (badTraitLevelSeen.add(ri.traitLevel)) {
						StringBuilder sb = new StringBuilder();
						sb.append(headingMapping.invalidTraitListHeadingValue(TraitListHeading.TRAIT_LEVEL, ri.traitLevel));
						sb.append(String.format("\n\tValid options are: '%s' or '%s'", 
								"Plot",
								"SubPlot"));
						
						String msg = sb.toString();
						wbl.addError(traits, rowIndex, msg);
					}
				}
				
				// The scale is looked up only when all earlier checks passed; an unmapped scale
				// gives a warning and no trait, not an error.
				if (!error) {
					Either<String,Pair<TraitDataType,String>> either = 
							scale2validationMapping.getTraitDataTypeAndValRule(ri);

					if (either.isRight()) {
						Pair<TraitDataType,String> pair = either.right();
						possiblyAddTrait(rowIndex, ri, traitLevel, variableId, pair.first, pair.second);
					}
					else {
						wbl.addWarning(traits, rowIndex, either.left());
					}
				}
			}
		}

		/**
		 * Create the Trait(s) if nMeasurementsPerSeason is OK.
		 * 
		 * If more than one Season then add a "1:", "2:" etc prefix to the TraitName
		 */
		private void possiblyAddTrait(
				int rowIndex, TraitRowInfo ri, TraitLevel traitLevel,
				Integer variableId, TraitDataType traitDataType, String valRule) {
			// Blank text gives 0 and non-integer text gives -1, so both fail the positive check:
			// "2" gives 2, "" gives 0 and "two" gives -1.
			ToIntFunction<String> intValueOrNeg1 = (s) -> {
				int result = -1;
				if (Check.isEmpty(s)) {
					result = 0;
				}
				else {
					try {
						result = Integer.parseInt(s);
					}
					catch (NumberFormatException nfe) {}
				}
				return result;
			};
			
			boolean error = false;
			
			int nMeasuresPerSeason = intValueOrNeg1.applyAsInt(ri.nMeasurementsPerSeason);
			
			// A blank season count is an error, while a blank per-plot count below defaults to 1
			// with only a warning.
			if (nMeasuresPerSeason <= 0) {
				error = true;
				wbl.addError(traits, rowIndex, 
						headingMapping.invalidTraitListHeadingValue(
								TraitListHeading.MEASURES_PER_SEASON,
								ri.nMeasurementsPerSeason));
			}
			
			int nMeasuresPerPlot;
			if (Check.isEmpty(ri.nMeasuresPerPlot)) {
				nMeasuresPerPlot = 1;
				String hdg = headingMapping.getTraitListHeadingFor(TraitListHeading.MEASURES_PER_PLOT);
				wbl.addWarning(traits, rowIndex, "No value for '"+hdg+"' - assuming 1");
			}
			else {
				nMeasuresPerPlot = intValueOrNeg1.applyAsInt(ri.nMeasuresPerPlot);
				if (nMeasuresPerPlot <= 0) {
					error = true;
					wbl.addError(traits, rowIndex, 
							headingMapping.invalidTraitListHeadingValue(
									TraitListHeading.MEASURES_PER_PLOT,
									ri.nMeasuresPerPlot));
				}
			}
			
			// Both counts are checked before any trait is created, so one row can report both
			// errors.
			if (!error) {
				final int _nMeasuresPerPlot = nMeasuresPerPlot;
				final int _nMeasuresPerSeason = nMeasuresPerSeason;
				
				// Registers each new trait for duplicate checks and row lookup, and records the
				// per-plot count as the number of instances the trait requires.
				Function<String,Trait> createTrait = (traitName) -> {
					Trait trait = tiat.addTraitForPlot(traitName, variableId, tiat.today, traitLevel,
							ri, traitDataType, valRule);
					
					traitByLowname.put(traitName.toLowerCase(), trait);
					firstTraitRowIndex.put(trait, rowIndex);
					tiat.instanceCountsRequiredByTrait.put(trait, _nMeasuresPerPlot);
					return trait;
				};
				
				Trait firstTraitCreated = null;
				
				// With a season count of 3, "Height" creates "1:Height", "2:Height" and
				// "3:Height", all with the same level, data type, rule and per-plot count.
				if (_nMeasuresPerSeason==1) {
					firstTraitCreated = createTrait.apply(ri.traitName);
				}
				else {
					for (int prefix = 1; prefix <= _nMeasuresPerSeason; ++prefix) {
						String prefixedTraitName = String.format("%d:%s", prefix, ri.traitName);
						Trait t = createTrait.apply(prefixedTraitName);
						if (firstTraitCreated==null) {
							firstTraitCreated = t;
						}
					}
				}
				
				// Only the first created trait is checked, since all copies were created from the
				// same data type and validation rule.
				if (TraitDataType.CATEGORICAL == firstTraitCreated.getTraitDataType()) {
					String vrule = firstTraitCreated.getTraitValRule();
					if (vrule.endsWith("|*Other)")) {
						wbl.addWarning(traits, rowIndex, 
								"'" + ri.traitName + "' has incorrect syntax for CATEGORICAL-other (using CATEGORICAL)");
					}
				}
			}
		}


		/**
		 * Report an invalid variableId, showing any non-printable characters by their code.
		 */
		protected void addInvalidVariableIdError(WorkbookLoadResult wbl, Sheet traits, int rowIndex, TraitRowInfo ri) {
			// Printable ASCII from space to '~' is kept and any other character is shown as its
			// decimal code, so a no-break space inside "12 3" appears as "12[160]3".
			StringBuilder sb = new StringBuilder();
			boolean anyNonVis = false;
			for (char ch : ri.variableId.toCharArray()) {
				if (' ' <= ch && ch < 127) {
					sb.append(ch);
				}
				else {
					anyNonVis = true;
					sb.append("[").append((int)ch).append("]");
				}
			}
			
			// The escaped form is used only when a non-printable character was found; otherwise
			// the raw value is shown.
			String msg = anyNonVis ? sb.toString() : ri.variableId;
			
			wbl.addError(traits, rowIndex, 
					"invalid variableId '" + msg + "'");
				
		}

		/**
		 * A blank id gives Right(null); Integer.valueOf does not trim, so " 12" fails while "+12"
		 * parses as 12.
		 */
		protected Either<Exception, Integer> parseVariableId(TraitRowInfo ri) {
			Integer result = null;
			if (!Check.isEmpty(ri.variableId)) {
				try {
					result = Integer.valueOf(ri.variableId);
				}
				catch (NumberFormatException nfe) {
					return Either.left(nfe);
				}
			}
			return Either.right(result);
		}

	}

	/**
	 * Get the values from the cells within a row for specific columns and 
	 * join them with the separator.
	 */
	private String collectCellValues(
			Row row,
			Map<? extends HeadingOrParam,Integer> colidxByHeading,
			String separator,
			HeadingOrParam... headings) {
		// Each value is prefixed with the separator and the first character is dropped afterwards,
		// so this relies on one-character separators; each heading passed must have a column in
		// the map.
		StringBuilder sb = new StringBuilder();
		
		for (HeadingOrParam gh : headings) {
			int colidx = colidxByHeading.get(gh);
			String cv = ExcelUtil.getCellStringValue(row, colidx);
			sb.append(separator).append(cv);
		}
		
		String result = sb.substring(1).trim();
		// A result made only of slashes counts as blank, so a metadata cell holding just "/" is
		// treated as empty.
		if (result.replaceAll("/", "").isEmpty()) {
			return "";
		}
		return result;
	}
	
	/**
	 * Very similar structure to processMetaSheetRows
	 */
	private void processProtocolSheetRows(
			TrialAttributePrefix prefix, 
			Sheet sheet, 
			HeadingMapping headingMapping,
			MetaRowConsumer rowConsumer, 
			WorkbookLoadResult wbl) {
		
		// The first non-null row is taken as the heading row; every protocol heading must be found
		// there, or one error is added and the sheet is abandoned.
		Map<ProtocolHeading, Integer> colidxByHeading = null;
		int nRows = sheet.getLastRowNum()+1;
		for (int rowidx=0; rowidx < nRows; ++rowidx) {
			Row row = sheet.getRow(rowidx);
			if (row!=null) {
				int nCells = row.getLastCellNum()+1;
				
				if (colidxByHeading == null) {
					colidxByHeading = new HashMap<>();
					for (int colidx=0; colidx<nCells; ++colidx) {
						String cv = ExcelUtil.getCellStringValue(row, colidx);
						ProtocolHeading h = headingMapping.lookupProtocolHeading(cv);
						if (h!=null) {
							colidxByHeading.put(h, colidx);
						}
					}
					Set<ProtocolHeading> missing = new HashSet<>(Arrays.asList(ProtocolHeading.values()));
					missing.removeAll(colidxByHeading.keySet());
					if (!missing.isEmpty()) {
						wbl.addError(sheet, rowidx, headingMapping.missingAsMessage(missing,", ","Missing ","")); 
						return;
					}
				}
				else {
					// Name joins crop and trait with "_", and value joins value and unit with a
					// space; for example "Maize", "Yield", "5" and "t/ha" give "Maize_Yield" and
					// "5 t/ha".
					String name = collectCellValues(row, colidxByHeading, "_", ProtocolHeading.CROP, ProtocolHeading.TRAIT_NAME);
					String value = collectCellValues(row, colidxByHeading, " ", ProtocolHeading.VALUE, ProtocolHeading.TRAIT_UNIT);
					if (name.isEmpty()) {
						if (!value.isEmpty()) {
							StringBuilder sb = new StringBuilder(": No values for ");
							sb.append(ProtocolHeading.TRAIT_NAME.getName());
							wbl.addError(sheet, rowidx, sb.toString());
						}
					}
					else {
						rowConsumer.handleRow(prefix,sheet,rowidx, name, value);
					}
				}
			}
		}
	}
	
	/**
	 * Very similar structure to processProtocolSheetRows
	 */
	private void processMetaSheetRows(
			Sheet sheet,
			HeadingMapping headingMapping,
			MetaRowConsumer rowConsumer,
			WorkbookLoadResult wbl) {
		
		// Same heading-row rule as the protocol sheet: the first non-null row must hold every
		// metadata heading, or reading stops after one error.
		Map<MetadataHeading, Integer> colidxByHeading = null;
		int nRows = sheet.getLastRowNum()+1;
		for (int rowidx=0; rowidx < nRows; ++rowidx) {
			Row row = sheet.getRow(rowidx);
			if (row!=null) {
				int nCells = row.getLastCellNum()+1;
				
				if (colidxByHeading == null) {
					colidxByHeading = new HashMap<>();
					for (int colidx=0; colidx<nCells; ++colidx) {
						String cv = ExcelUtil.getCellStringValue(row, colidx);
						MetadataHeading h = headingMapping.lookupMetadataHeading(cv);
						if (h!=null) {
							colidxByHeading.put(h, colidx);
						}
					}
					Set<MetadataHeading> missing = new HashSet<>(Arrays.asList(MetadataHeading.values()));
					missing.removeAll(colidxByHeading.keySet());
					if (!missing.isEmpty()) {
						wbl.addError(sheet, rowidx, headingMapping.missingAsMessage(missing, ", ", "Missing ", "")); 
						return;
					}
				}
				else {
					String name = collectCellValues(row, colidxByHeading, "/",MetadataHeading.PARAMETER);
					// Rows whose parameter is blank are skipped without any message, even if a
					// value is present.
					if (!Check.isEmpty(name)) {
						String value = collectCellValues(row, colidxByHeading, "/", MetadataHeading.VALUE);
						rowConsumer.handleRow(TrialAttributePrefix.METADATA, sheet, rowidx, name, value);
					}
				}
			}
		}
	}

	private void processTraitSheetRows(
			Sheet sheet,
			TraitRowConsumer rowConsumer,
			HeadingMapping headingMapping,
			WorkbookLoadResult wbl) {
		
		// Only required headings cause an error; a missing trait-level column only warns, because
		// a blank level later resolves to PLOT.
		int nRows = sheet.getLastRowNum() + 1;

		// One TraitRowInfo is reused and refilled for every data row.
		TraitRowInfo tri = new TraitRowInfo();
		Map<TraitListHeading,Integer> colidxByHeading = null;
		
		for (int rowidx=0; rowidx < nRows; ++rowidx) {
			Row row = sheet.getRow(rowidx);
			if (row!=null) {
				int nCells = row.getLastCellNum()+1;
				
				if (colidxByHeading == null) {
					colidxByHeading = new HashMap<>();
					for (int colidx=0; colidx<nCells; ++colidx) {
						String cv = ExcelUtil.getCellStringValue(row, colidx);
						TraitListHeading h = headingMapping.lookupTraitListHeading(cv);
						if (h!=null) {
							colidxByHeading.put(h, colidx);
						}
					}
					if (!colidxByHeading.containsKey(TraitListHeading.TRAIT_LEVEL)) {
						String traitLevelHeading = headingMapping.getTraitListHeadingFor(TraitListHeading.TRAIT_LEVEL);
						wbl.addWarning(sheet, row, 
								String.format("Heading '%s' not found; all Traits will be designated as %s", 
										traitLevelHeading, TraitLevel.PLOT.name()));
					}
					
					Set<TraitListHeading> missing = new HashSet<>();
					
					for (TraitListHeading tlh : TraitListHeading.values()) {
						if (tlh.isRequired()) {
							missing.add(tlh);
						}
					}
					missing.removeAll(colidxByHeading.keySet());

					if (!missing.isEmpty()) {
						wbl.addError(sheet, rowidx, headingMapping.missingAsMessage(missing, ", ", "Missing ", "")); 
						return;
					}
				}
				else {
					tri.populateFrom(row, colidxByHeading);

					rowConsumer.handleRow(rowidx, tri);
				}
			}
		}
	}

	private void ensureSheetHeadings(
			Sheet sheet, 
			Map<HeadingOrParam,String[]> map, 
			Function<String,HeadingOrParam> headingToHom,
			Consumer<String> reportError) {

		// Every cell of every row is scanned, so a heading counts as present wherever it appears
		// on the sheet, not only in the heading row.
		Set<HeadingOrParam> remaining = new HashSet<>(map.keySet());
		
		int nRows = sheet.getLastRowNum()+1;
		for (int ridx=0; ridx < nRows; ++ridx) {
			Row row = sheet.getRow(ridx);
			if (row != null) {
				int nCells = row.getLastCellNum()+1;
				for (int cidx=0; cidx < nCells; ++cidx) {
					String cv = ExcelUtil.getCellStringValue(row, cidx);
					HeadingOrParam hom = headingToHom.apply(cv);
					if (hom != null) {
						remaining.remove(hom);
					}
				}
			}
		}

		List<HeadingOrParam> missing = remaining.stream()
				.filter(HeadingOrParam::isRequired)
				.collect(Collectors.toList());
		// All required headings that were never found are reported in one message; this does not
		// stop the row processing that follows in the caller.
		if (!missing.isEmpty()) {
			String msg = HeadingMapping.missingAsMessage(
					missing, 
					map,
					", ", 
					sheet.getSheetName()+" - missing Headings: ",
					"");
			
			reportError.accept(msg);
		}
	}

}
