/*
 * Defines the CSV import layouts. Each layout maps heading names, ignoring case, to ImportAs
 * targets and keeps reflective field maps for its primary entity class and its secondary classes.
 * A builder collects Sections, and each Section lists headings per ImportAs. build() runs every
 * section's check() before the definition constructor merges the headings and registers the result
 * in ALL. readUptoAndScanHeading finds the heading line and the first data line, then passes the
 * open reader and the lookup maps to ParsedHeadingInfo. The static block builds the four layouts
 * that values() returns.
 */
package com.evlarix.kdsmart.db.csvio;

import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import com.evlarix.kdsmart.db.FileUtility;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;
import com.evlarix.kdsmart.db.entities.KDSmartDbEntity;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class CsvImportDefinition<T extends KDSmartDbEntity>  {

	/**
	 * Collects Sections for one target entity class, plus trait-heading patterns to ignore;
	 * build() validates them and produces the definition.
	 */
	static class ImportSpecBuilder<T extends KDSmartDbEntity> {
		private final Class<T> targetItemClass;
		private final List<Section> sections = new ArrayList<Section>();
		/**
		 * The built definition keeps this same list object, not a copy.
		 */
		public List<Pattern> traitHeadingPatternsToIgnore = new ArrayList<>();
		
		public ImportSpecBuilder(Class<T> targetClass) {
			this.targetItemClass = targetClass;
		}
		
		/**
		 * Runs check() on every section, not only until the target is found, because check() is
		 * what fills each section's fieldsByName before the constructor copies it. A builder with
		 * no section for the target class fails here.
		 */
		public CsvImportDefinition<T> build(String displayName) throws CsvDefinitionException {
			boolean found = false;
			for (Section s : sections) {
				if (s.sectionClass == targetItemClass) {
					found = true;
				}
				s.check();
			}
			if (!found) {
				throw new CsvDefinitionException("No Section for " + targetItemClass.getName() + " defined in setup");
			}
			return new CsvImportDefinition<T>(displayName, this);
		}
		
		/**
		 * Each pattern is compiled case-insensitively, so a pattern "^Date:" also ignores
		 * "DATE:Height".
		 */
		public ImportSpecBuilder<T> ignoreTraitHeadings(String...patterns) {
			for (String p : patterns) {
				Pattern pattern = Pattern.compile(p, Pattern.CASE_INSENSITIVE);
				this.traitHeadingPatternsToIgnore.add(pattern);
			}
			return this;
		}
		
		/**
		 * Sections keep call order; if two sections register the same ImportAs, the later heading
		 * list wins in the constructor's putAll.
		 */
		public Section startSection(Class<?> sclass) {
			Section s = new Section(sclass, targetItemClass);
			sections.add(s);
			return s;
		}
	}

	/**
	 * Heading names for one entity class, grouped by ImportAs target, plus that class's reflective
	 * fields, which check() collects.
	 */
	static class Section {
		public final Map<String,Field> fieldByLowcaseHeadingName = new HashMap<String, Field>();
		public Map<String,Field> fieldsByName = new HashMap<String, Field>();
		public Map<ImportAs,List<String>> headingsByImportAs = new HashMap<ImportAs, List<String>>();
		public final Class<?> sectionClass;
		
		private final Class<?> primaryEntityClass;

		Section(Class<?> c, Class<?> pc) {
			this.sectionClass = c;
			this.primaryEntityClass = pc;
		}
		
		@Override
		public String toString() {
			return "Section[sec=" + sectionClass.getSimpleName() + 
					" primary=" + primaryEntityClass.getSimpleName() + 
					"]";
		}
		
		/**
		 * Repeated calls for the same ImportAs append to one list; a call with no names still
		 * creates an empty list, so the key is present.
		 */
		public Section importAs(ImportAs importAs, String...names) {
			List<String> list = headingsByImportAs.get(importAs);
			if (list == null) {
				list = new ArrayList<String>();
				headingsByImportAs.put(importAs, list);
			}
			
			if (names != null) {
				Collections.addAll(list, names);
			}
			
			return this;
		}
		
		
		/**
		 * Fills fieldsByName and then verifies each ImportAs that names a field; it must run
		 * before that map is used.
		 */
		public void check() throws CsvDefinitionException {
			
			// Pick up our fields, including inherited ones.
			{
				Class<?> clz = this.sectionClass;
				// Walks from the section class up through its superclasses, stopping after
				// KDSmartDbEntity or before Object, whichever comes first; transient and static
				// fields are skipped and the rest are made accessible.
				while (null != clz) {
					for (Field f : clz.getDeclaredFields()) {
						int mods = f.getModifiers();
						if (Modifier.isTransient(mods)) continue;
						if (Modifier.isStatic(mods)) continue;
						
						f.setAccessible(true);
						fieldsByName.put(f.getName(), f);
					}
					
					if (clz == KDSmartDbEntity.class) break;
					clz = clz.getSuperclass();
					if (clz == Object.class) break;
				}
			}
			
			
			// Only ImportAs values with a fieldName whose implClass is this section class or a
			// subclass of it are checked; a missing field throws.
			for (ImportAs ias : headingsByImportAs.keySet()) 
			{
				if (ias.fieldName == null) {
					continue;
				}
				
				if (this.sectionClass.isAssignableFrom(ias.implClass)) {
					Field f = fieldsByName.get(ias.fieldName);
					if (f == null) {
						throw new CsvDefinitionException(ias.name() +
								": missing " + sectionClass.getName() + "." + ias.fieldName);
					}
				}
			}
		}
	}
	
	private static final String TAG = "CsvImportDefn";
	
	/**
	 * Trait-heading prefixes; the colon forms, "Date:" and "Specimen#:", feed the ignore patterns
	 * of the trial import.
	 */
	public static final String LINK_PREFIX = "Link:";
	public static final String TRAIT_NAME_DATE_PREFIX_BARE  = "Date";
	public static final String SPECIMEN_NUMBER_DELIMINATOR = "#";
	public static final String TRAIT_NAME_SPECIMEN_PREFIX_BARE   = "Specimen#";
	public static final String TRAIT_NAME_DATE_PREFIX_COLON = TRAIT_NAME_DATE_PREFIX_BARE + ":";
	public static final String TRAIT_NAME_SPECIMEN_PREFIX_COLON = TRAIT_NAME_SPECIMEN_PREFIX_BARE + ":";
	
	public static final String HEADING_PLOTTYPE = "PlotType";
	public static final String HEADING_PLOTID = "PlotId";
	public static final String HEADING_TRIAL_NAME = "TrialName";
	public static final String HEADING_COLUMNX = "ColumnX";
	public static final String HEADING_ROWY = "RowY";
	
	private final String displayName;
	private final List<Pattern> traitHeadingPatternsToIgnore;
	private final Class<T> itemClass;
	
	/**
	 * Section class to its field map, as filled by that section's check().
	 */
	private final Map<Class<?>,Map<String,Field>> allFieldsByName = new HashMap<Class<?>, Map<String,Field>>();
	private final Map<ImportAs,List<String>> headingsByImportAs = new HashMap<ImportAs, List<String>>();
	/**
	 * Insertion-ordered: the item class first, then each section class in builder order, with no
	 * repeats.
	 */
	private Set<Class<?>> allClasses = new LinkedHashSet<Class<?>>();
	/**
	 * Section classes other than the item class, in builder order.
	 */
	private Set<Class<?>> secondaryClasses = new LinkedHashSet<Class<?>>();
	private final Map<String,ImportAs> importAsByLowcase;
	
	/**
	 * Expects a builder already validated by build(), since it reads each section's fieldsByName,
	 * which only check() fills.
	 */
	public CsvImportDefinition(String dname, ImportSpecBuilder<T> builder) {
		this.displayName = dname;
		
		this.itemClass = builder.targetItemClass;
		allClasses.add(itemClass);
		this.traitHeadingPatternsToIgnore = builder.traitHeadingPatternsToIgnore;
		
		for (Section section :  builder.sections) {
			headingsByImportAs.putAll(section.headingsByImportAs);
		}
		
		// Lowercases every heading so lookup ignores case; a heading found twice, under two
		// ImportAs values or in one list, throws. For example, "PlotId" and "plotid" collide.
		Map<String,ImportAs> tmp = new HashMap<String, ImportAs>();
		for (ImportAs ias : headingsByImportAs.keySet()) {
			for (String h : headingsByImportAs.get(ias)) {
				String lowh = h.toLowerCase();
				ImportAs check = tmp.get(lowh);
				if (check != null) {
					throw new RuntimeException("heading[" + h + "] for " + ias + " already found for " + check);
				}
				tmp.put(lowh, ias);
			}
		}
		this.importAsByLowcase = Collections.unmodifiableMap(tmp);
		
		for (Section section : builder.sections) {
			
			allClasses.add(section.sectionClass);
			allFieldsByName.put(section.sectionClass, section.fieldsByName);
			
			if (section.sectionClass != itemClass) {
				secondaryClasses.add(section.sectionClass);
			}
		}
		
		// Throws unless some section covers the item class.
		if (allFieldsByName.containsKey(itemClass)) {
			
		} else {
			throw new RuntimeException("No Section found for " + itemClass.getSimpleName());
		}

		// Registers every constructed definition for values().
		ALL.add(this);
	}
	
	@Override
	public String toString() {
		return displayName;
	}
	
	public Class<T> getItemClass() { return itemClass; }

	public Set<Class<?>> getAllClasses() { return allClasses; }
	
	/**
	 * For example, Plot gives "plot".
	 */
	public String getOptionName() {
		return itemClass.getSimpleName().toLowerCase();
	}
	
	/**
	 * Takes the first non-blank line as headings and the next line as the first data line, then
	 * hands the still-open reader to ParsedHeadingInfo, so later reads start after the first data
	 * line. Returns null when every line is blank.
	 */
	public ParsedHeadingInfo<T> readUptoAndScanHeading(ImportDataProvider importDataProvider) 
			throws CsvImportException, MissingHeadersException	
	{
		ParsedHeadingInfo<T> result = null;
		
		CSVReader csvReader = null;
		try {
			String[] values;
			
			Log.d(TAG, "readUptoAndScanHeading: counting lines in " + importDataProvider.getFileName());
			// Counts lines on one stream, then asks the provider for another stream to parse;
			// fewer than 2 lines cannot hold headings plus data, so a heading-only file fails with
			// "Only 1 lines".
			int csvLineCount = FileUtility.getCsvLineCount(importDataProvider.getInputStream());
			Log.d(TAG, "readUptoAndScanHeading: line count=" + csvLineCount);
			if (csvLineCount < 2) {
				throw new CsvImportException("Only " + csvLineCount + " lines");
			}
			
			csvReader = new CSVReader(new InputStreamReader(importDataProvider.getInputStream()));
			int lineCount = 0;
			// lineCount includes skipped blank lines, so it is the 1-based line number of the
			// heading; with two blank lines first, lineCountAtHeadings is 3.
			while (null != (values = csvReader.readNext())) {
				++lineCount;
				if (lineIsEmpty(values)) continue;
				
				int lineCountAtHeadings = lineCount;
				String[] headingLineValues = values;
				Log.d(TAG, "readUptoAndScanHeading: creating ParsedHeadingInfo");
				// The line after the headings is taken as it is, even if blank; end of input here
				// means headings with no data.
				String[] firstDataLineValues = csvReader.readNext();
				if (firstDataLineValues == null) {
					throw new CsvImportException("EOF after headings on line#" + lineCountAtHeadings);
				}
				result = new ParsedHeadingInfo<T>(itemClass, secondaryClasses, csvLineCount, 
						traitHeadingPatternsToIgnore,
						importAsByLowcase,
						allFieldsByName, lineCountAtHeadings, 
						headingLineValues, firstDataLineValues, 
						csvReader);
				// the reader now belongs to the ParsedHeadingInfo
				csvReader = null;
				break;
			}
		}
		catch (IOException e) {
			// Any IOException from counting or reading is wrapped as a CsvImportException.
			throw new CsvImportException(e);
		}
		finally {
			// Closes the reader only when it was not handed over: after an IOException, after a
			// failure in ParsedHeadingInfo's constructor, or when no heading line was found.
			if (csvReader != null) {
				try {
					csvReader.close();
				}
				catch (IOException ignore) {}
			}
		}
		
		return result;
	}
	

	/**
	 * A line is blank when every cell is null or whitespace; scanning from the last cell stops at
	 * the first non-blank one. A zero-length row counts as blank.
	 */
	private boolean lineIsEmpty(String[] values) {
		boolean empty = true;
		for (int i=values.length; --i >= 0; ) {
			String s = values[i];
			if (s == null) continue;
			
			if (s.trim().length() > 0) {
				empty = false;
				break;
			}
		}
		return empty;
	}


	/**
	 * Must stay declared above the static block: static initializers run in text order, and the
	 * constructor adds to this list.
	 */
	private static final List<CsvImportDefinition<?>> ALL = new ArrayList<CsvImportDefinition<?>>();
	
	public static final CsvImportDefinition<Plot> IMPORT_TRIAL_AND_PLOTS;
	public static final CsvImportDefinition<Tag> IMPORT_TAGS;
	public static final CsvImportDefinition<Specimen> IMPORT_TRIAL_SPECIMENS;

	public static final CsvImportDefinition<Trait> IMPORT_TRAITS;
	
	static {
		{
			// The trial import targets Plot but also maps Trial, Trait, PlotAttribute and
			// TrialAttribute headings, and headings must be unique, ignoring case, across all
			// these sections.
			ImportSpecBuilder<Plot> trialPlotsBuilder = new ImportSpecBuilder<Plot>(Plot.class);
			trialPlotsBuilder
				.startSection(Trial.class)
				
					.importAs(ImportAs.TRIAL_NAME,	
							 "TrialName"
							)	
								
					.importAs(ImportAs.TRIAL_ACRONYM,
								"TrialAbbreviation", "Abbreviation", "TrialAcronym", "Acronym"
							)
					.importAs(ImportAs.TRIAL_PLANTING_DATE,	
							  "TrialPlantingDate", "PlantingDate", "DatePlanted", "Planted", 
							  "DateSown", "Sown", "SownDate"
						)
					.importAs(ImportAs.TRIAL_COLUMN_NAME,	"NameForColumn", "ColumnName")
					.importAs(ImportAs.TRIAL_ROW_NAME,		"NameForRow", "RowName")
					.importAs(ImportAs.TRIAL_CELL_NAME,		"NameForPlot", "PlotName", "CellName")
					.importAs(ImportAs.TRIAL_DATABASE_ID,	"DatabaseTrialId", "TrialNumber", "TrialNo")
					.importAs(ImportAs.SPECIMEN_COUNT,		"SpecimenCount", "#Specimens")
					;
			
			trialPlotsBuilder
				.startSection(Plot.class)
				
					.importAs(ImportAs.PLOT_ID,	
								"CellId", "PlotId", "EntryId", "Plot"
							  )								
					.importAs(ImportAs.PLOT_COLUMN,		
							  "PlotColumn", "Column", "Col", "X", "X-Column", "ColumnX", "Column_No"
							)	// For placing the Plot in the Grid
					.importAs(ImportAs.PLOT_ROW,		
								"PlotRow", "Row", "Y", "Y-Row", "RowY", "Range_No", "Range"
							)	// For placing the Plot in the Grid
					.importAs(ImportAs.PLOT_NOTE, 	
								"PlotNote", "Note", "TrialUnitComment"
							)
					.importAs(ImportAs.PLOT_TYPE, 
								HEADING_PLOTTYPE 
							)
					.importAs(ImportAs.PLOT_BARCODE, 
								"PlotBarcode", "Barcode", "TrialUnitBarcode"
							)
					.importAs(ImportAs.PLOT_DATABASE_ID,	
								"DatabasePlotId", "TrialUnitId", "TrialUnitNumber"
							)			
					.importAs(ImportAs.PLOT_COMMENTS,	
								"Tags", "Comments", "PlotComments"
							)
					;
			
			
			// Registers both trait ImportAs keys with no fixed headings, so they add nothing to
			// the heading lookup.
			trialPlotsBuilder
				.startSection(Trait.class)
					.importAs(
							ImportAs.TRAIT_FOR_PLOT	
										 )
					.importAs(
							ImportAs.TRAIT_FOR_SPECIMEN
										  );
			
			
			
			// Attrs for Plot and related Trial 
			
			trialPlotsBuilder
				.startSection(PlotAttribute.class)
					.importAs(ImportAs.PLOT_ATTR, 
							"Treatment", 
							"SelectionHistory", "Selection_History", "ReplicateNumber", "Replicate", "Rep", "Repeticion", "REP_NO",
							"GenotypeName", "Genotype", "GID", "Origin", "0rigin", "Designation", "CID", "SID", 
							"CROSS", "SOURCE", "ENTRY_NO", "SUB_BLOCK", "PLOT_NO",
							"PedigreeName", "Pedigree", "BreedersPedigree",
							"Type")
					;
			
			trialPlotsBuilder
				.startSection(TrialAttribute.class)
					.importAs(ImportAs.TRIAL_ATTR, 
							"SiteName", "Site", "Location",
							"SiteYear", "Year",
							"TrialType", "TrialTypeName",
							"TrialStartDate", "StartDate"
							)
					;
			
			// Quoted and anchored so prefixes such as "Specimen#:" match literally at the start of
			// a heading, in any case; for example, "date:Yield" matches the first pattern.
			trialPlotsBuilder.ignoreTraitHeadings(
					"^" + Pattern.quote(TRAIT_NAME_DATE_PREFIX_COLON),
					"^" + Pattern.quote("Date_"),
					"^" + Pattern.quote(TRAIT_NAME_SPECIMEN_PREFIX_COLON),
					"^" + Pattern.quote("Specimen#_"),
					"^" + Pattern.quote(LINK_PREFIX)
					);
			IMPORT_TRIAL_AND_PLOTS = trialPlotsBuilder.build("Trial");
		}
		
		{
			// Each definition has its own heading lookup, so "Barcode" means PLOT_BARCODE in the
			// trial import and TRAITS_BARCODE here.
			ImportSpecBuilder<Trait> traitBuilder = new ImportSpecBuilder<Trait>(Trait.class);
			traitBuilder.startSection(Trait.class)
				.importAs(ImportAs.TRAITS_DATABASE_ID,
							"TraitId", "DatabaseTraitId")
				.importAs(ImportAs.TRAITS_TRAIT_NAME, 
							"TraitName", "Name")
				.importAs(ImportAs.TRAITS_TRAIT_ALIAS, 
							"TraitAlias", "Alias")
				.importAs(ImportAs.TRAITS_TRAIT_LEVEL, 
							"TraitLevel", "Level")
				.importAs(ImportAs.TRAITS_DESCRIPTION, 
							"TraitDescription", "Description", "Desc")
				.importAs(ImportAs.TRAITS_DATA_TYPE, 
							"TraitDataType", "Datatype")
				.importAs(ImportAs.TRAITS_TRAIT_UNIT, 
							"TraitUnit", "Unit", "UnitName", "TraitUnitName")
				.importAs(ImportAs.TRAITS_VALIDATION, 
							"TraitValidation", "TraitValRule", "Validation", "ValidationRule")
				.importAs(ImportAs.TRAITS_BARCODE,	
							"Barcode", "TraitBarcode")
				;				
			IMPORT_TRAITS = traitBuilder.build("Traits");
		}
		
		{
			ImportSpecBuilder<Tag> tagBuilder = new ImportSpecBuilder<Tag>(Tag.class);
			tagBuilder.startSection(Tag.class)
				.importAs(ImportAs.TAGS_DATABASE_ID,
						"DatabaseLabelId", "LabelId", "Id")
				
				.importAs(ImportAs.TAGS_LABEL, 
							"Label", "TagLabel", "Comment")
				.importAs(ImportAs.TAGS_DESCRIPTION, 
							"Description", "TagDescription", "Desc", "CommentDescription");
			
			IMPORT_TAGS = tagBuilder.build("Tags");
		}
		
		{
			// SPECIMEN_COUNT also appears in the trial import; here it takes extra headings such
			// as "count".
			ImportSpecBuilder<Specimen> specimenBuilder = new ImportSpecBuilder<Specimen>(Specimen.class);
			specimenBuilder.startSection(Specimen.class)
				
				.importAs(ImportAs.SPECIMENS_COLUMN, 
						"PlotColumn", "X", "column", "col")
				.importAs(ImportAs.SPECIMENS_ROW, 
						"PlotRow", "Y", "row")
				.importAs(ImportAs.SPECIMENS_NOTE, 
						"SpecimenNote", "Note", "Comment", "SpecimenComment")
				.importAs(ImportAs.SPECIMEN_COUNT, 
						"SpecimenCount", "#Specimens", "nSpecimens", "count")
				;
			IMPORT_TRIAL_SPECIMENS = specimenBuilder.build("Trial Specimens");
		}

	}

	/**
	 * Returns a new array in construction order: trial, traits, tags, then trial specimens.
	 */
	public static CsvImportDefinition<?>[] values() {
		CsvImportDefinition<?>[] result = new CsvImportDefinition<?>[ALL.size()];
		return ALL.toArray(result);
	}

}
