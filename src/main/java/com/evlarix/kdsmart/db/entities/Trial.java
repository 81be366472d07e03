/*
 * Maps one trial to the ORMLite table "Trial". The field annotations carry the database columns,
 * the CSV export order and headings, and the labels for CopyOnImport. The static initialiser
 * checks, as the class loads, that the string defaults used in annotations match the enum
 * constants and that the serialised-column widths are large enough. Identity rests on trialId
 * alone, which is used by equals, hashCode and getEntityId. Trials can be ordered by name, by
 * acronym, or by name and then acronym. getPlotColumnRowNames combines the naming fields with
 * plotIdentSummary to build a display label for plot identification.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.evlarix.kdsmart.db.util.CopyOnImport;
import com.evlarix.kdsmart.db.util.PlotIdentSummaryDataPersister;
import com.evlarix.kdsmart.db.util.TrialLayoutDataPersister;
import com.evlarix.kdsmart.scoring.OrganismType;
import com.evlarix.util.Check;
import com.evlarix.util.ObjectUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;
import java.util.Date;

@DatabaseTable(tableName="Trial")
public class Trial extends KDSmartDbEntity implements TrialComponent,Comparable<Trial> {
	
	/**
	 * Orders by trialName, and compares trialAcronym through safeCompareNullFirst only when the
	 * names tie. Two trials with the same name but different acronyms therefore still get a fixed
	 * relative order.
	 */
	public static final Comparator<? super Trial> TRIAL_TITLE_COMPARATOR = new Comparator<Trial>() {
		@Override
		public int compare(Trial lhs, Trial rhs) {
			int result = ObjectUtil.safeCompare(lhs.getTrialName(), rhs.getTrialName());
			if (result == 0) {
				result = ObjectUtil.safeCompareNullFirst(lhs.getTrialAcronym(), rhs.getTrialAcronym());
			}
			return result;
		}
	};
	
	/**
	 * Compares only names, with no tie-break, so trials with equal names compare as 0 here.
	 */
	public static final Comparator<? super Trial> TRIAL_NAME_COMPARATOR = new Comparator<Trial>() {
		@Override
		public int compare(Trial lhs, Trial rhs) {
			return ObjectUtil.safeCompare(lhs.getTrialName(), rhs.getTrialName());
		}
	};

	public static final Comparator<? super Trial> TRIAL_ACRONYM_COMPARATOR = new Comparator<Trial>() {
		@Override
		public int compare(Trial lhs, Trial rhs) {
			return ObjectUtil.safeCompare(lhs.getTrialAcronym(), rhs.getTrialAcronym());
		}
	};

	
	public static final String EXPORT_HDG_TRIAL_NAME = "TrialName";
	public static final String EXPORT_HDG_PLANTING_DATE = "PlantingDate";
	public static final String EXPORT_HDG_TRAIT_NAME_STYLE = "TraitNameStyle";
	public static final String EXPORT_HDG_KDDART_URL = "KddartUrl";
	public static final String EXPORT_HDG_KDDART_USERNAME = "KddartUsername";
	public static final String EXPORT_HDG_TRIAL_TYPE = "TrialType";
	
	public static final String COLNAME_TRIAL_ID = "TrialId";
	public static final String COLNAME_ORGANISM_TYPE = "OrganismType";
	public static final String COLNAME_TRIAL_NAME = "TrialName";
	public static final String COLNAME_TRIAL_ACRONYM = "TrialAcronym";
	public static final String COLNAME_TRIAL_LAYOUT = "TrialLayout";
	public static final String COLNAME_TRAIT_NAME_STYLE = "TraitNameStyle";
	public static final String COLNAME_PLOT_IDENT_SUMMARY = "PlotIdentSummary";
	
	public static final String COLNAME_KDDART_URL = "KddartUrl";
	public static final String COLNAME_KDDART_USERNAME = "KddartUsername";
	public static final String COLNAME_TRIAL_TYPE = "TrialType";
	
	public static final String COLNAME_PLANTING_DATE = "TrialPlantingDate";

	public static final String COLNAME_NAME_FOR_PLOT = "NameForPlot";
	public static final String COLNAME_NAME_FOR_COLUMN = "NameForColumn";
	public static final String COLNAME_NAME_FOR_ROW = "NameForRow";
	public static final String COLNAME_NAME_FOR_BLOCK = "NameForBlock";
	
	public static final String COLNAME_TRIAL_NUMBER="KddartTrialNumber";
	public static final String COLNAME_TRIAL_END_DATE="TrialEndDate";


	/**
	 * These defaults are String constants because annotation defaultValue attributes need
	 * compile-time constants and cannot take an enum. The static block checks that each one still
	 * equals the matching enum constant's name().
	 */
	public static final String DEFAULT_PLOT_IDENT_OPTION = "Y_THEN_X";
	
	public static final String DEFAULT_ORGANISM_TYPE = "GENERIC";
	
	public static final String DEFAULT_TRAIT_NAME_STYLE_NAME = "TRAILING_COLON";
	/**
	 * Evaluated before the static block, so if no TraitNameStyle constant had this name, valueOf
	 * would throw during class initialisation.
	 */
	public static final TraitNameStyle DEFAULT_TRAIT_NAME_STYLE = TraitNameStyle.valueOf(DEFAULT_TRAIT_NAME_STYLE_NAME);
	
	/**
	 * Marker written into several naming fields of the sentinel trial built by createErrorTrial.
	 */
	public static final String ERROR = "ERROR";
	
	/**
	 * Declared widths of the serialised layout and summary columns. The static block rejects
	 * either width if it is smaller than the matching MAX_SERIALISATION_LENGTH.
	 */
	public static final int TRIAL_LAYOUT_WIDTH = 120;
	public static final int PLOT_IDENT_SUMMARY_WIDTH = 120;
	
	/**
	 * Returns a sentinel trial that carries errmsg in its name instead of a real trial;
	 * isErrorTrial recognises it.
	 */
	public static final Trial createErrorTrial(String errmsg) {
		return new Trial(errmsg);
	}

	static {

		// Any mismatch throws a RuntimeException while Trial is initialising, so the class cannot
		// load with defaults that differ from the enums.
		if (! DEFAULT_PLOT_IDENT_OPTION.equals(PlotIdentOption.DEFAULT_IF_NULL.name())) {
			throw new RuntimeException("DEFAULT_PLOT_IDENT_OPTION=" + DEFAULT_PLOT_IDENT_OPTION 
					+ " does not equal '" + 	PlotIdentOption.DEFAULT_IF_NULL.name() + "'");
		}
		
		if (! DEFAULT_ORGANISM_TYPE.equals(OrganismType.GENERIC.name())) {
			throw new RuntimeException("DEFAULT_ORGANISM_TYPE=" + DEFAULT_ORGANISM_TYPE 
					+ " does not equal '" + OrganismType.GENERIC.name() + "'");
		}
		
		if (! DEFAULT_TRAIT_NAME_STYLE_NAME.equals(TraitNameStyle.TRAILING_COLON.name())) {
			throw new RuntimeException("DEFAULT_TRAIT_NAME_STYLE=" + DEFAULT_TRAIT_NAME_STYLE_NAME 
					+ " does not equal '" + TraitNameStyle.TRAILING_COLON.name() + "'");
		}

		// A longest-case serialisation of TrialLayout or PlotIdentSummary must fit the column
		// width declared on its field. For example, a width of 120 passes only if
		// MAX_SERIALISATION_LENGTH is 120 or less.
		if (TRIAL_LAYOUT_WIDTH < TrialLayout.MAX_SERIALISATION_LENGTH) {
			throw new RuntimeException("TRIAL_LAYOUT_WIDTH=" + TRIAL_LAYOUT_WIDTH
					+ " is less than  TrialLayout.MAX_SERIALISATION_LENGTH="
					+ TrialLayout.MAX_SERIALISATION_LENGTH);
		}

		if (PLOT_IDENT_SUMMARY_WIDTH < PlotIdentSummary.MAX_SERIALISATION_LENGTH) {
			throw new RuntimeException("PLOT_IDENT_SUMMARY_WIDTH=" + PLOT_IDENT_SUMMARY_WIDTH
					+ " is less than  PlotIdentSummary.MAX_SERIALISATION_LENGTH="
					+ PlotIdentSummary.MAX_SERIALISATION_LENGTH);
		}
	}
	
	/** Required for ormlite */
	public Trial() {
	}

    /**
     * Uses Integer.MIN_VALUE as the id, with errmsg as the name. nameForBlock is left at its
     * initial value "Block".
     */
    private Trial(String errmsg) {
    	this.trialId = Integer.MIN_VALUE;
		this.trialName = errmsg;
		this.trialAcronym = ERROR;
		this.nameForPlot = ERROR;
		this.nameForColumn = ERROR;
		this.nameForRow = ERROR;
    }
    
    /**
     * Detects the sentinel only by the four ERROR fields; trialId and trialName play no part in
     * the test.
     */
    public boolean isErrorTrial() {
    	return ERROR.equals(trialAcronym)
    		&& ERROR.equals(nameForPlot)
    		&& ERROR.equals(nameForColumn)
    		&& ERROR.equals(nameForRow)
    	;
    }
	
	@Override
	public int hashCode() {
		// Hash comes from trialId only, matching equals. Before the database assigns the generated
		// id, every new Trial has trialId 0, so all unsaved trials are equal and share one hash.
		return Integer.valueOf(trialId).hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (! (o instanceof Trial)) return false;
		return trialId == ((Trial)o).trialId;
	}
	
	@Override
	public String toString() {
		// Returns trialName, which is null on a Trial built with the no-argument constructor until
		// a name is set.
		return trialName;
	}
	
	public String getNameForBlock() {
		return nameForBlock;
	}

	public void setNameForBlock(String nameForBlock) {
		this.nameForBlock = nameForBlock;
	}

	public Integer getTrialNumber() {
		return trialNumber;
	}

	public void setTrialNumber(Integer trialNumber) {
		this.trialNumber = trialNumber;
	}

	public Date getTrialEndDate() {
		return trialEndDate;
	}

	public void setTrialEndDate(Date trialEndDate) {
		this.trialEndDate = trialEndDate;
	}

	/**
	 * Java field names, matching the fields declared below, as distinct from their COLNAME column
	 * names.
	 */
	public static final String FIELD_NAME_TRIAL_NAME = "trialName";
	public static final String FIELD_NAME_TRIAL_NOTE = "trialNote";
	public static final String FIELD_NAME_PLANTING_DATE = "trialPlantingDate";
	
	/**
	 * Pattern for the DATE_STRING columns; trialPlantingDate and trialEndDate are both stored as
	 * text such as "2020-03-15".
	 */
	public static final String PLANTING_DATE_FORMAT = "yyyy-MM-dd";
	
	/**
	 * Assigned by the database when the row is created (generatedId), so it stays 0 on a new
	 * object until then.
	 */
	@DatabaseField(canBeNull=false, generatedId=true, columnName=Trial.COLNAME_TRIAL_ID)
	private int trialId;
	
	@DatabaseField(canBeNull=false, columnName=Trial.COLNAME_TRIAL_NAME)
	@CsvColumn(order=1, exportAs = EXPORT_HDG_TRIAL_NAME)
	private String trialName;
	
	@CopyOnImport(value="Trial Abbreviation")
	@DatabaseField(canBeNull=true, columnName=Trial.COLNAME_TRIAL_ACRONYM, defaultValue="")
	@CsvColumn(order=2, exportAs = "Abbreviation")
	private String trialAcronym;

	@CopyOnImport(value="Trial Planting Date")
	@DatabaseField(canBeNull=true, columnName=Trial.COLNAME_PLANTING_DATE, dataType=DataType.DATE_STRING, format=PLANTING_DATE_FORMAT)
	@CsvColumn(order=3, exportAs = EXPORT_HDG_PLANTING_DATE)
	private Date trialPlantingDate;

	@CopyOnImport(value="Trial Type")
	@DatabaseField(canBeNull=true, columnName=Trial.COLNAME_TRIAL_TYPE, defaultValue="")
	@CsvColumn(order=4, exportAs = EXPORT_HDG_TRIAL_TYPE)
	private String trialType;
	
	@CopyOnImport(value = "KDDart Url")
	@DatabaseField(canBeNull = true, columnName = Trial.COLNAME_KDDART_URL, defaultValue = "")
	@CsvColumn(order = 5, exportAs =EXPORT_HDG_KDDART_URL)
	private String kddartUrl;
	
	@CopyOnImport(value = "KDDart Username")
	@DatabaseField(canBeNull = true, columnName = Trial.COLNAME_KDDART_USERNAME, defaultValue = "")
	@CsvColumn(order = 6, exportAs = EXPORT_HDG_KDDART_USERNAME)
	private String kddartUsername;

	@CopyOnImport(value="Trial Note")
	@DatabaseField(canBeNull=true, columnName="TrialNote", defaultValue="", width=1023)
	@CsvColumn(order=7, exportAs = "Note")
	private String trialNote;
	
	
	/**
	 * Each naming default is given twice: as the Java initialiser for new objects and as the
	 * column defaultValue. The setters for column, row and plot also turn null back into that
	 * default.
	 */
	@CopyOnImport(value="Name for Column")
	@DatabaseField(canBeNull = true, columnName=Trial.COLNAME_NAME_FOR_COLUMN, defaultValue="Column")
	@CsvColumn(order=8, exportAs = "ColumnName")
    private String nameForColumn = "Column";

	@CopyOnImport(value="Name for Row")
	@DatabaseField(canBeNull = true, columnName=Trial.COLNAME_NAME_FOR_ROW, defaultValue="Row")
	@CsvColumn(order=9, exportAs = "RowName")
	private String nameForRow = "Row";

	@CopyOnImport(value="Name for Block")
	@DatabaseField(canBeNull = true, columnName=Trial.COLNAME_NAME_FOR_BLOCK, defaultValue="Block")
	@CsvColumn(order=10, exportAs = "BlockName")
	private String nameForBlock = "Block";

	@CopyOnImport(value="Name for Plot")
	@DatabaseField(canBeNull = true, columnName=Trial.COLNAME_NAME_FOR_PLOT, defaultValue="Plot")
	@CsvColumn(order=11, exportAs = "PlotName")
	private String nameForPlot = "Plot";
	
	
	/**
	 * The column is non-null, but the setter accepts null. getPlotIdentOption hides that case by
	 * returning DEFAULT_IF_NULL.
	 */
	@CopyOnImport(value="Plot Identification")
	@DatabaseField(canBeNull=false, columnName="PlotIdentOption", defaultValue=DEFAULT_PLOT_IDENT_OPTION)
	private PlotIdentOption plotIdentOption = PlotIdentOption.DEFAULT_IF_NULL;

	/**
	 * Saved through TrialLayoutDataPersister into a column of TRIAL_LAYOUT_WIDTH. New objects
	 * start with an empty TrialLayout rather than null.
	 */
	@CopyOnImport(value="Trial Layout")
	@DatabaseField(canBeNull=true, columnName=Trial.COLNAME_TRIAL_LAYOUT, width=TRIAL_LAYOUT_WIDTH, 
			persisterClass=TrialLayoutDataPersister.class)
	private TrialLayout trialLayout = new TrialLayout();

	@CopyOnImport(value="Organism Type")
	@DatabaseField(canBeNull=false, columnName=Trial.COLNAME_ORGANISM_TYPE, defaultValue=DEFAULT_ORGANISM_TYPE)
	@CsvColumn(order=12, exportAs = "Organism")
	private OrganismType organismType = OrganismType.GENERIC;
    
	@DatabaseField(canBeNull=true, columnName=Trial.COLNAME_TRIAL_NUMBER)
	private Integer trialNumber;
	
	@DatabaseField(canBeNull=true, columnName=Trial.COLNAME_TRIAL_END_DATE, dataType=DataType.DATE_STRING, format=PLANTING_DATE_FORMAT)
	private Date trialEndDate;
    

	@CopyOnImport(value="Trait Name Style")
    @DatabaseField(canBeNull=true, columnName=Trial.COLNAME_TRAIT_NAME_STYLE, defaultValue=DEFAULT_TRAIT_NAME_STYLE_NAME)
    @CsvColumn(order=3, exportAs = EXPORT_HDG_TRAIT_NAME_STYLE)
	private TraitNameStyle traitNameStyle = DEFAULT_TRAIT_NAME_STYLE;
	
	/**
	 * Has no initialiser, so it stays null until it is set or loaded. getPlotColumnRowNames treats
	 * null as "plot, column and row all used".
	 */
	@DatabaseField(canBeNull=true, columnName=Trial.COLNAME_PLOT_IDENT_SUMMARY, defaultValue="", width=PLOT_IDENT_SUMMARY_WIDTH, 
			persisterClass=PlotIdentSummaryDataPersister.class)
	private PlotIdentSummary plotIdentSummary;
	
	public String getTrialName() {
		return trialName;
	}

	public void setTrialName(String trialName) {
		this.trialName = trialName;
	}

	@Override
	public int getTrialId() {
		return trialId;
	}

	@Override
	public void setTrialId(int trialId) {
		this.trialId = trialId;
	}

	/**
	 * The generic entity id is the same value as trialId.
	 */
	@Override
	public int getEntityId() {
	    return trialId;
    }

	public String getTrialAcronym() {
		return trialAcronym;
	}

	public void setTrialAcronym(String trialAcronym) {
		this.trialAcronym = trialAcronym;
	}

	public Date getTrialPlantingDate() {
		return trialPlantingDate;
	}

	public void setTrialPlantingDate(Date trialPlantingDate) {
		this.trialPlantingDate = trialPlantingDate;
	}

	public String getTrialNote() {
		return trialNote;
	}

	public void setTrialNote(String trialNote) {
		this.trialNote = trialNote;
	}

	public String getNameForColumn() {
		return nameForColumn;
	}
	
	public void setNameForColumn(String s) {
		nameForColumn = (s == null ? "Column" : s);
	}
	
	public String getNameForRow() {
		return nameForRow;
	}
	
	public void setNameForRow(String s) {
		nameForRow =  (s == null ? "Row" : s);
	}
	
	public String getNameForPlot() {
		return nameForPlot;
	}
	
	public void setNameForPlot(String s) {
		nameForPlot = (s == null ? "Plot" : s);
	}
	
	public PlotIdentOption getPlotIdentOption() {
		// Never returns null: a null field, whether set directly or loaded, maps to
		// DEFAULT_IF_NULL.
		return plotIdentOption != null ? plotIdentOption : PlotIdentOption.DEFAULT_IF_NULL;
	}

	public void setPlotIdentOption(PlotIdentOption plotIdentOption) {
		this.plotIdentOption = plotIdentOption;
	}

	/**
	 * @return the organismType
	 */
	public OrganismType getOrganismType() {
		return organismType;
	}

	/**
	 * @param organismType the organismType to set
	 */
	public void setOrganismType(OrganismType organismType) {
		this.organismType = organismType;
	}
	
	

	/**
	 * @return the trialLayout
	 */
	public TrialLayout getTrialLayout() {
		return trialLayout;
	}

	/**
	 * @param trialLayout the trialLayout to set
	 */
	public void setTrialLayout(TrialLayout trialLayout) {
		this.trialLayout = trialLayout;
	}

	/**
	 * @return the traitNameStyle
	 */
	public TraitNameStyle getTraitNameStyle() {
		return traitNameStyle;
	}

	/**
	 * @param traitNameStyle the traitNameStyle to set
	 */
	public void setTraitNameStyle(TraitNameStyle traitNameStyle) {
		this.traitNameStyle = traitNameStyle;
	}

	
	
	/**
	 * Names for plot, column and row, ordered according to the part(s) of plot identification used;
	 * parts not used appear as "-".
	 * 
	 * @param separator
	 * @return the separator-separated list of names used in plot identification
	 */
	public String getPlotColumnRowNames(String separator) {
		// Example with separator ", " and a summary that has no plot but has X and Y, not used for
		// blocks: the result is "-, Column, Row". With a null summary the result is "Plot, Column,
		// Row".
		StringBuilder sb = new StringBuilder();
		// Stays empty until the first name is actually appended, so the result never starts with a
		// separator.
		String separ = "";
		
		// Without a summary, all three names are listed, and any empty name is skipped entirely
		// instead of being shown as "-".
		if (plotIdentSummary == null) {
			if (appendOne(sb, separ, getNameForPlot())) {
				separ = separator;
			}
			if (appendOne(sb, separ, getNameForColumn())) {
				separ = separator;
			}
			if (appendOne(sb, separ, getNameForRow())) {
				separ = separator;
			}
			
		} else {
			if (appendOne(sb, separ, plotIdentSummary.hasPlot() ? getNameForPlot() : "-")) {
				separ = separator;
			}
			// For block-based identification, column and row are listed whatever hasX and hasY
			// report, and the method returns before the per-axis checks.
			if (plotIdentSummary.getIsUsedForBlocks()) {
				if (appendOne(sb, separ, getNameForColumn())) {
					separ = separator;
				}
				if (appendOne(sb, separ, getNameForRow())) {
					separ = separator;
				}
				return sb.toString();
			}
			if (appendOne(sb, separ, plotIdentSummary.hasX() ? getNameForColumn() : "-")) {
				separ = separator;
			}
			if (appendOne(sb, separ, plotIdentSummary.hasY() ? getNameForRow() : "-")) {
				separ = separator;
			}

		}
		return sb.toString();
	}
	
	/**
	 * Returns whether anything was written, so the caller switches to the real separator only
	 * after a non-empty name. An empty name is dropped with no separator; "-" is never empty, so
	 * it is always written.
	 */
	private boolean appendOne(StringBuilder sb, String separ, String name) {
		if (Check.isEmpty(name)) {
			return false;
		}
		sb.append(separ).append(name);
		return true;
	}

	public void setPlotIdentSummary(PlotIdentSummary plotIdentSummary) {
		this.plotIdentSummary = plotIdentSummary;
	}

	public PlotIdentSummary getPlotIdentSummary() {
		return plotIdentSummary;
	}

	public String getTrialType() {
		return trialType;
	}

	public void setTrialType(String trialType) {
		this.trialType = trialType;
	}

	public String getKddartUrl() {
		return kddartUrl;
	}

	public void setKddartUrl(String kddartUrl) {
		this.kddartUrl = kddartUrl;
	}

	public String getKddartUsername() {
		return kddartUsername;
	}

	public void setKddartUsername(String kddartUsername) {
		this.kddartUsername = kddartUsername;
	}

	/**
	 * compare based on trialName only without case
	 */
	@Override
	public int compareTo(Trial o) {
		// Natural ordering ignores case, unlike the comparators above. String.compareToIgnoreCase
		// throws NullPointerException if either trialName is null.
		return this.trialName.compareToIgnoreCase(o.getTrialName());
	}

}
