/*
 * Maps one row of the Trial table through ORMLite, while the CsvColumn and CopyOnImport
 * annotations mark the fields used for CSV export and the fields copied on import. The layout and
 * plot-ident summary are stored as text through custom persisters, and the static block checks at
 * class load that the default strings in annotations match their enum constants and that both
 * column widths fit the serialised forms. Equality and hashing rest on trialId alone, while the
 * comparators and compareTo order by name. createErrorTrial builds an error-marked instance that
 * isErrorTrial recognises.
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
public class Trial extends KDSmartDbEntity 
	implements TrialComponent, Comparable<Trial> {
		
	/**
	 * Sorts by name, then by acronym with null acronyms first; ObjectUtil.safeCompare decides how
	 * null names order.
	 */
	public static final Comparator<? super Trial> TRIAL_TITLE_COMPARATOR = new Comparator<Trial>() {
		@Override
		public int compare(Trial lhs, Trial rhs) {
			int rv = ObjectUtil.safeCompare(lhs.getTrialName(), rhs.getTrialName());
			if (rv == 0) {
				rv = ObjectUtil.safeCompareNullFirst(lhs.getTrialAcronym(), rhs.getTrialAcronym());
			}
			return rv;
		}
	};

	/**
	 * Name only, so trials with the same name tie whatever their acronyms.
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

    /**
     * Kept as a string because an annotation's defaultValue must be a compile-time constant, and
     * an enum's name() is not one; the static block checks it against
     * PlotIdentOption.DEFAULT_IF_NULL.
     */
    private static final String DEFAULT_PLOT_IDENT_OPTION = "Y_THEN_X";

    public static final String DEFAULT_ORGANISM_TYPE = "GENERIC";
	
	public static final String DEFAULT_TRAIT_NAME_STYLE_NAME = "TRAILING_COLON";
	/**
	 * Runs at class initialisation; an unknown name would make valueOf throw and stop the class
	 * from loading.
	 */
	public static final TraitNameStyle DEFAULT_TRAIT_NAME_STYLE = TraitNameStyle.valueOf(DEFAULT_TRAIT_NAME_STYLE_NAME);

    /**
     * The message goes into trialName, so toString shows it wherever the trial is displayed.
     */
    public static final Trial createErrorTrial(String errmsg) {
        return new Trial(errmsg);
    }
    private static final String ERROR = "ERROR";


    /**
     * All four fields must hold ERROR, so a real trial whose acronym alone is ERROR is not taken
     * for an error trial.
     */
    public boolean isErrorTrial() {
        return ERROR.equals(trialAcronym)
                && ERROR.equals(nameForPlot)
                && ERROR.equals(nameForColumn)
                && ERROR.equals(nameForRow);
    }

	/**
	 * Column widths for the two persisted text forms; the static block rejects either width if a
	 * serialised value could be longer.
	 */
	private static final int TRIAL_LAYOUT_WIDTH = 120;
	private static final int PLOT_IDENT_SUMMARY_WIDTH = 120;

	static {
		// Throwing at class load turns a mismatch between a string default and its enum into an
		// immediate failure instead of a column default with no matching constant.
		if (! DEFAULT_PLOT_IDENT_OPTION.equals(PlotIdentOption.DEFAULT_IF_NULL.name())) {
			throw new RuntimeException(
					"DEFAULT_PLOT_IDENT_OPTION=" + DEFAULT_PLOT_IDENT_OPTION + 
					" does not equal '" + PlotIdentOption.DEFAULT_IF_NULL.name() + "'");
		}
		if (! DEFAULT_ORGANISM_TYPE.equals(OrganismType.GENERIC.name())) {
			throw new RuntimeException(
					"DEFAULT_ORGANISM_TYPE=" + DEFAULT_ORGANISM_TYPE + 
					" does not equal '" + OrganismType.GENERIC.name() + "'");
		}
		if (! DEFAULT_TRAIT_NAME_STYLE_NAME.equals(TraitNameStyle.TRAILING_COLON.name())) {
			throw new RuntimeException(
					"DEFAULT_TRAIT_NAME_STYLE=" + DEFAULT_TRAIT_NAME_STYLE_NAME + 
					" does not equal '" + TraitNameStyle.TRAILING_COLON.name() + "'");
		}
		// Depends on TrialLayout's static block having run, which referencing its constant
		// triggers.
		if (TRIAL_LAYOUT_WIDTH < TrialLayout.MAX_SERIALISATION_LENGTH) {
			throw new RuntimeException("TRIAL_LAYOUT_WIDTH=" + TRIAL_LAYOUT_WIDTH + 
					" is less than  TrialLayout.MAX_SERIALISATION_LENGTH="
					+ TrialLayout.MAX_SERIALISATION_LENGTH);
		}
		if (PLOT_IDENT_SUMMARY_WIDTH < PlotIdentSummary.MAX_SERIALISATION_LENGTH) {
			throw new RuntimeException("PLOT_IDENT_SUMMARY_WIDTH=" + PLOT_IDENT_SUMMARY_WIDTH + 
					" is less than  PlotIdentSummary.MAX_SERIALISATION_LENGTH="
					+ PlotIdentSummary.MAX_SERIALISATION_LENGTH);
		}
	}
	
	public static final String FIELD_NAME_TRIAL_NAME = "trialName";

    public static final String FIELD_NAME_TRIAL_NOTE = "trialNote";

    public static final String FIELD_NAME_PLANTING_DATE = "trialPlantingDate";

    /**
     * Pattern that the DATE_STRING data type uses to store trialPlantingDate as text, e.g.
     * 2020-03-15.
     */
    public static final String PLANTING_DATE_FORMAT = "yyyy-MM-dd";

    public Trial() {
		// required by ORMlite
	}

    // You can't make an entity which actually exists
    private Trial(String errmsg) {
        this.trialId = Integer.MIN_VALUE;
        trialName = errmsg;
        this.trialAcronym = ERROR;
        nameForPlot = ERROR;
        nameForColumn = ERROR;
        nameForRow = ERROR;
    }

    /**
     * Hashes trialId alone to stay consistent with equals; two unsaved trials both holding id 0
     * are therefore equal.
     */
    @Override
    public int hashCode() {
        return Integer.valueOf(trialId).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (! (o instanceof Trial))  return false;
        Trial other = (Trial) o;
        return this.trialId == other.trialId;
    }

    @Override
    public String toString() {
        return trialName;
    }

    @Override
	public int getTrialId() {
		return trialId;
	}
	/* (non-Javadoc)
     * @see com.evlarix.kdsmart.db.entities.TrialComponent#setTrialId(int)
     */
    @Override
	public void setTrialId(int trialId) {
		this.trialId = trialId;
	}
    /* (non-Javadoc)
     * @see com.evlarix.kdsmart.db.entities.TrialComponent#getEntityId()
     */
    @Override
    public int getEntityId() {
    	return trialId;
    }

    /**
     * Generated by the database when the row is created, and the value used by equals, hashCode
     * and getEntityId.
     */
    @DatabaseField(columnName=COLNAME_TRIAL_ID,generatedId=true,canBeNull=false)
	private int trialId;
	
	@DatabaseField(columnName=COLNAME_TRIAL_NAME,canBeNull=false)
    @CsvColumn(order=1,exportAs=EXPORT_HDG_TRIAL_NAME)
	private String trialName;
	
    /**
     * Nullable, with an empty-string column default for rows inserted without an acronym.
     */
    @DatabaseField(columnName=COLNAME_TRIAL_ACRONYM,canBeNull=true,defaultValue="")
    @CopyOnImport("Trial Abbreviation")
    @CsvColumn(order=2,exportAs="Abbreviation")
	private String trialAcronym;

    /**
     * Stored as text in PLANTING_DATE_FORMAT rather than as a numeric timestamp.
     */
    @CopyOnImport("Trial Planting Date")
    @DatabaseField(columnName=Trial.COLNAME_PLANTING_DATE,canBeNull=true,dataType=DataType.DATE_STRING,format=PLANTING_DATE_FORMAT)
    @CsvColumn(order=3,exportAs=EXPORT_HDG_PLANTING_DATE)
	private Date trialPlantingDate;

    @DatabaseField(columnName=COLNAME_TRIAL_TYPE,canBeNull=true,defaultValue="")
    @CopyOnImport("Trial Type")
    @CsvColumn(order=4,exportAs=EXPORT_HDG_TRIAL_TYPE)
    private String trialType;

    @DatabaseField(columnName=COLNAME_KDDART_URL,canBeNull=true,defaultValue="")
    @CopyOnImport("KDDart Url")
    @CsvColumn(order=5,exportAs=EXPORT_HDG_KDDART_URL)
    private String kddartUrl;

    @DatabaseField(columnName=COLNAME_KDDART_USERNAME,canBeNull=true,defaultValue="")
    @CopyOnImport("KDDart Username")
    @CsvColumn(order=6,exportAs=EXPORT_HDG_KDDART_USERNAME)
    private String kddartUsername;

    @DatabaseField(columnName="TrialNote",canBeNull=true,defaultValue="",width=1023)
    @CopyOnImport("Trial Note")
    @CsvColumn(order=7,exportAs="Note")
    private String trialNote;
	
    /**
     * The Java initialiser and the column default both give "Column", and setNameForColumn maps
     * null back to it; the row and plot names below follow the same pattern.
     */
    @DatabaseField(columnName=COLNAME_NAME_FOR_COLUMN,canBeNull=true,defaultValue="Column")
    @CopyOnImport("Name for Column")
    @CsvColumn(order=8,exportAs="ColumnName")
    private String nameForColumn = "Column";

    @DatabaseField(columnName=COLNAME_NAME_FOR_ROW,canBeNull=true,defaultValue="Row")
    @CopyOnImport("Name for Row")
    @CsvColumn(order=9,exportAs="RowName")
	private String nameForRow = "Row";
    
    @DatabaseField(columnName=COLNAME_NAME_FOR_PLOT,canBeNull=true,defaultValue="Plot")
    @CopyOnImport("Name for Plot")
    @CsvColumn(order=10,exportAs="PlotName")
	private String nameForPlot = "Plot";

    /**
     * The column may not be null, yet the field can still be set to null, so getPlotIdentOption
     * supplies the default.
     */
    @DatabaseField(columnName="PlotIdentOption",canBeNull=false,defaultValue=DEFAULT_PLOT_IDENT_OPTION)
    @CopyOnImport("Plot Identification")
    private PlotIdentOption plotIdentOption = PlotIdentOption.DEFAULT_IF_NULL;

    /**
     * TrialLayoutDataPersister converts between the object and a text column TRIAL_LAYOUT_WIDTH
     * wide; a new Trial starts with a default layout.
     */
    @DatabaseField(columnName=COLNAME_TRIAL_LAYOUT,canBeNull=true,width=TRIAL_LAYOUT_WIDTH,persisterClass=TrialLayoutDataPersister.class)
    @CopyOnImport("Trial Layout")
    private TrialLayout trialLayout = new TrialLayout();

    @DatabaseField(columnName=COLNAME_ORGANISM_TYPE,canBeNull=false,defaultValue=DEFAULT_ORGANISM_TYPE)
    @CopyOnImport("Organism Type")
    @CsvColumn(order=11,exportAs="Organism")
    private OrganismType organismType = OrganismType.GENERIC;
 
    @DatabaseField(columnName=COLNAME_TRAIT_NAME_STYLE,canBeNull=true,defaultValue=DEFAULT_TRAIT_NAME_STYLE_NAME)
    @CopyOnImport("Trait Name Style")
    @CsvColumn(order=3,exportAs=EXPORT_HDG_TRAIT_NAME_STYLE)
    private TraitNameStyle traitNameStyle = DEFAULT_TRAIT_NAME_STYLE;

    /**
     * Null in a new Trial until setPlotIdentSummary is called; getPlotColumnRowNames handles both
     * cases.
     */
    @DatabaseField(columnName=COLNAME_PLOT_IDENT_SUMMARY,canBeNull=true,defaultValue="",width=PLOT_IDENT_SUMMARY_WIDTH,
    	persisterClass=PlotIdentSummaryDataPersister.class)
    private PlotIdentSummary plotIdentSummary;

    public OrganismType getOrganismType() {
        return organismType;
    }
    public void setOrganismType(OrganismType organismType) {
        this.organismType = organismType;
    }
	public String getTrialName() {
		return trialName;
	}
	public void setTrialName(String v) {
		this.trialName = v;
	}
	public String getTrialAcronym() {
		return trialAcronym;
	}
	public void setTrialAcronym(String v) {
		this.trialAcronym = v;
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
	public void setTrialNote(String v) {
		this.trialNote = v;
	}
	public String getNameForColumn() {
		return nameForColumn;
	}
	public void setNameForColumn(String s) {
		// null restores the default "Column" instead of being stored.
		this.nameForColumn = s == null ? "Column" : s;
	}
	public String getNameForRow() {
		return nameForRow;
	}
	public void setNameForRow(String s) {
		this.nameForRow = s == null ? "Row" : s;
	}
	public String getNameForPlot() {
		return nameForPlot;
	}
	public void setNameForPlot(String s) {
		this.nameForPlot = s == null ? "Plot" : s;
	}
	/**
	 * Falls back to DEFAULT_IF_NULL when the field is null, e.g. after setPlotIdentOption(null).
	 */
	public PlotIdentOption getPlotIdentOption() {
		return plotIdentOption != null ? plotIdentOption : PlotIdentOption.DEFAULT_IF_NULL;
	}
	public void setPlotIdentOption(PlotIdentOption v) {
		this.plotIdentOption = v;
	}
	public TrialLayout getTrialLayout() {
		return trialLayout;
	}
	public void setTrialLayout(TrialLayout v) {
		this.trialLayout = v;
	}
    
    public TraitNameStyle getTraitNameStyle() {
    	return traitNameStyle;
    }

    public void setTraitNameStyle(TraitNameStyle v) {
    	this.traitNameStyle = v;
    }

	/**
	 * Joins the plot, column and row names with separator, skipping empty names so no separator
	 * dangles. With a summary, a name whose range is empty shows as "-", e.g. plot and X ranges
	 * present but no Y range, with "/" as separator, give Plot/Column/-.
	 */
	public String getPlotColumnRowNames(String separator) {
		StringBuilder sb = new StringBuilder();
		
		String sep = "";
		
		if (plotIdentSummary == null) {
			if (appendOne(sb,sep,getNameForPlot())) 	sep = separator;
			if (appendOne(sb,sep,getNameForColumn())) 	sep = separator;
			if (appendOne(sb,sep,getNameForRow())) 	sep = separator;
		}
		else {
			if (appendOne(sb, sep, plotIdentSummary.plotIdentRange.isEmpty() ? "-" : getNameForPlot())) 	sep = separator;
			if (appendOne(sb, sep, plotIdentSummary.xColumnRange.isEmpty() ? "-" : getNameForColumn())) 	sep = separator;
			if (appendOne(sb, sep, plotIdentSummary.yRowRange.isEmpty() ? "-" : getNameForRow())) 	sep = separator;
		}
		
		return sb.toString();
	}
	
	/**
	 * Appends only when Check.isEmpty rejects the name, and returns whether it appended, which
	 * tells the caller to put the separator before the next name.
	 */
	private boolean appendOne(StringBuilder sb, String sep, String name) {
		if (Check.isEmpty(name)) {
			return false;
		}
		sb.append(sep)
		  .append(name);
		return true;
	}
	
	public void setPlotIdentSummary(PlotIdentSummary v) {
		this.plotIdentSummary = v;
	}
	
	public PlotIdentSummary getPlotIdentSummary() { return plotIdentSummary; }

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
     * Case-insensitive by name through toLowerCase; unlike the ObjectUtil comparators above, a
     * null name on either side throws NullPointerException.
     */
    @Override
    public int compareTo(Trial o) {
        return trialName.toLowerCase().compareTo(o.getTrialName().toLowerCase());
    }

}
