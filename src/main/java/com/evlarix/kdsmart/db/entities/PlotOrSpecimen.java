/*
 * Base ORMLite entity for the columns a plot and a specimen share: trial id, note, barcode,
 * planting date, grid row and column, deactivation time and location, with CsvColumn export
 * settings on most of them. A subclass supplies the plot id and the specimen number. A specimen
 * number of zero or less, or null, marks the plot itself, and a positive number marks one of its
 * specimens. Tags are kept as a sorted set of labels, optionally alongside a map of tags by sample
 * group, and media files are held in memory only.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The common fields between a Plot and a Specimen.
 */
public abstract class PlotOrSpecimen extends KDSmartDbEntity 
implements Comparable<PlotOrSpecimen>,  TrialComponent
{

    public static final String COLNAME_TRIAL_ID = "TrialId"; //$NON-NLS-1$
	
	public static final String COLNAME_PLOT_COLUMN = "PlotRow";         //$NON-NLS-1$
	public static final String COLNAME_PLOT_ROW = "PlotColumn";         //$NON-NLS-1$
	
	public static final String COLNAME_BARCODE        = "Barcode";         //$NON-NLS-1$
	
	public static final String COLNAME_PLANTING_DATE  = "PlantingDate";    //$NON-NLS-1$
	
    public static final String COLNAME_PLOT_LOCATION = "PlotLocation";    //$NON-NLS-1$

	public static final String EXPORT_HDG_PLOT_ID = "PlotId"; //$NON-NLS-1$
	public static final String EXPORT_HDG_PLOT_COLUMN = "PlotColumn"; //$NON-NLS-1$
	public static final String EXPORT_HDG_PLOT_ROW = "PlotRow"; //$NON-NLS-1$
	
	public static final String EXPORT_HDG_BARCODE = "Barcode"; //$NON-NLS-1$

	public static final String EXPORT_HDG_PLOT_LOCATION = "PlotLocation";    //$NON-NLS-1$

    
	public static final String EXPORT_HDG_TAGS = "Tags"; //$NON-NLS-1$
	
	
    public static final String EXPORT_HDG_NOTE        = "Note";           //$NON-NLS-1$

    public static final String EXPORT_HDG_PLANTING_DATE = "PlantingDate";    //$NON-NLS-1$

    public static final String FIELD_NAME_COMMENT_IDS = "commentIds";	//$NON-NLS-1$
	
	public static final boolean INCLUDE_PLOT = true;
	public static final boolean EXCLUDE_PLOT = false;
	
    public static final Integer ORGANISM_NUMBER_IS_PLOT = Integer.valueOf(0);
    
    /**
     * Null and any number up to 0 mean the plot: -1, 0 and null give true, while 3 gives false.
     */
    public static boolean isSpecimenNumberForPlot(Integer specimenNumber) {
    		return specimenNumber == null || specimenNumber.intValue() <= ORGANISM_NUMBER_IS_PLOT.intValue();
    }
    
    /**
     * The exact complement of isSpecimenNumberForPlot for non-null values, so every int is either
     * a plot number or a specimen number.
     */
    public static boolean isSpecimenNumberForSpecimen(int specimenNumber) {
    		return specimenNumber > 0;
    }
    
    /**
     * Folds every plot number to 0 and leaves specimen numbers alone: -4 becomes 0, 0 stays 0 and
     * 7 stays 7.
     */
    public static int normaliseSpecimenNumber(int organismNumber) {
    		return isSpecimenNumberForPlot(Integer.valueOf(organismNumber)) 
    				?
    						ORGANISM_NUMBER_IS_PLOT.intValue()
    						: 	organismNumber;
    }
    
    /**
     * index=true asks ORMLite to index this column.
     */
    @DatabaseField(columnName=PlotOrSpecimen.COLNAME_TRIAL_ID, canBeNull=false, index=true)
    private int trialId;
    
    @Override
	public int getTrialId() {
		return trialId;
	}
	@Override
	public void setTrialId(int v) {
		trialId = v;
	}
    
    /**
     * Purely numeric.
     */
    public abstract int getPlotId();
    public abstract void setPlotId(int plotId);
    
	@DatabaseField(columnName="Note", canBeNull=true, width=1023) //$NON-NLS-1$
    @CsvColumn(order=70, exportAs=PlotOrSpecimen.EXPORT_HDG_NOTE)
    private String note;
    
	@DatabaseField(columnName=PlotOrSpecimen.COLNAME_BARCODE, canBeNull=true, index=true, width=255)
    @CsvColumn(order=50, exportAs=PlotOrSpecimen.EXPORT_HDG_BARCODE) 
	private String barcode;
    
    /**
     * DATE_STRING stores the date as text in yyyy-MM-dd form, so any time of day is not kept in
     * the database.
     */
    @DatabaseField(columnName=PlotOrSpecimen.COLNAME_PLANTING_DATE, canBeNull=true, 
    		dataType=DataType.DATE_STRING, format="yyyy-MM-dd") // $NON-NLS-1$
    @CsvColumn(order=55, exportAs=PlotOrSpecimen.EXPORT_HDG_PLANTING_DATE)
    private Date plantingDate;

    @DatabaseField(columnName=PlotOrSpecimen.COLNAME_PLOT_ROW, canBeNull=false)
    @CsvColumn(order=2, exportAs=PlotOrSpecimen.EXPORT_HDG_PLOT_ROW)
    protected int plotRow;
    /**
     * The FIELDNAME constants hold the Java field names, so renaming a field means changing its
     * constant to match.
     */
    public static final String FIELDNAME_PLOT_ROW = "plotRow"; //$NON-NLS-1$
    
    @DatabaseField(columnName=PlotOrSpecimen.COLNAME_PLOT_COLUMN, canBeNull=false)
    @CsvColumn(order=3,exportAs=PlotOrSpecimen.EXPORT_HDG_PLOT_COLUMN)
    protected int plotColumn;
    public static final String FIELDNAME_PLOT_COLUMN = "plotColumn"; //$NON-NLS-1$
    
    /**
     * A null date means active, as isActivated checks; setting any date marks the row deactivated.
     */
    @DatabaseField(columnName="WhenDeactivated", canBeNull=true) //$NON-NLS-1$
    @CsvColumn(order=4, exportAs="WhenDeactivated") //$NON-NLS-1$
    protected Date whenDeactivated;

    @DatabaseField(columnName=PlotOrSpecimen.COLNAME_PLOT_LOCATION, canBeNull=true)
    @CsvColumn(order=75, exportAs=PlotOrSpecimen.EXPORT_HDG_PLOT_LOCATION)
    protected String plotOrSpecimenLocation;
    
    /**
     * The block the plot lies in, for trials identified by block, X and Y. Not stored in the
     * database; it travels in work packages.
     */
    @CsvColumn(order=1, exportAs="PlotBlock") //$NON-NLS-1$
    protected int plotBlock;

    /**
     * Reads 0 when never set, since the field has no database column to load from.
     */
    public int getPlotBlock() {
        return plotBlock;
    }

    public void setPlotBlock(int v) {
        plotBlock = v;
    }

    public boolean isActivated() {
    	return null == whenDeactivated;
    }

    public Date getWhenDeactivated() {
    	return whenDeactivated;
    }
    
    public void setWhenDeactivated(Date date) {
		this.whenDeactivated = date;
    }
    
    public String getNote() {
		return this.note;
	}
	
	public void setNote(String v) {
		this.note = v;
	}
    
    public Date getPlantingDate() {
    		return plantingDate;
    }
    
    public void setPlantingDate(Date d) {
    		plantingDate = d;
    }
    
    public void setPlotOrSpecimenLocation(String specimenLocation) {
        this.plotOrSpecimenLocation = specimenLocation;
    }
    
    public String getPlotOrSpecimenLocation() {
        return plotOrSpecimenLocation;
    }

	/**
	 * The tag labels for this Plot or Specimen.
	 */
	@CsvColumn(order=90, exportAs=PlotOrSpecimen.EXPORT_HDG_TAGS)
	private final SortedSet<String> commentLabels = new TreeSet<String>(); 
    
	/**
	 * Parses tag labels separated by '|', trimming each and skipping empty ones.
	 */
	public static SortedSet<String> parseCommentLabelsFrom(String input) {
	    // Splitting ' b | a || b ' gives ' b ', ' a ', '' and ' b '. Each is trimmed, the empty
	    // piece is skipped, and the TreeSet drops the duplicate, returning {a, b}. Null or blank
	    // input returns an empty set, never null.
	    SortedSet<String> result = new TreeSet<String>();
        if (input != null && ! input.trim().isEmpty()) {
            for (String p : input.split("\\|")) { // '|' is escaped because split takes a regex
                p = p.trim();
                if (! p.isEmpty()) {
                    result.add(p);
                }
            }
        }
        return result;
	}
	
	/**
	 * Starts as an immutable empty map so getTagsBySampleGroup works before setTagsUsing is
	 * called.
	 */
	private transient Map<Integer,List<Tag>> tagsBySampleGroupId = Collections.emptyMap();
	
    /**
     * Replaces every label; null leaves the set empty, and the TreeSet collapses duplicates.
     */
    public void setTagLabels(Collection<String> tagLabels) {
        commentLabels.clear();
        if (tagLabels != null) {
            commentLabels.addAll(tagLabels);
        }
    }
    
    /**
     * Keeps only each tag's label, so two tags with the same label become one entry.
     */
    public void setTags(List<Tag> tags) {
        commentLabels.clear();
        if (tags != null) {
            for (Tag tag : tags) {
                commentLabels.add(tag.getLabel());
            }
        }
    }
    
    /**
     * Stores the map as given and takes the labels from the list under key 0; lists under other
     * keys stay only in the map. With no key 0, get returns null and setTags empties the labels.
     */
    public void setTagsUsing(Map<Integer,List<Tag>> tagsBySampleGroupId) {
        this.tagsBySampleGroupId = tagsBySampleGroupId;
        setTags(tagsBySampleGroupId.get(0));
    }
    
    /**
     * Read-only view over the stored map, so later changes the caller makes to that map show
     * through.
     */
    public Map<Integer,List<Tag>> getTagsBySampleGroup() {
        return Collections.unmodifiableMap(tagsBySampleGroupId);
    }
    
    public Collection<String> getTagLabels() {
        return Collections.unmodifiableCollection(commentLabels);
    }
    
    public static final String COMMENT_LABELS_FIELD_NAME = "commentLabels"; //$NON-NLS-1$

	/**
	 * Marked transient and without a database column, so these files live only in memory; the
	 * TreeSet orders them by path and ignores a second add of the same path.
	 */
	protected final transient Set<File> mediaFiles = new TreeSet<File>();
    
    public void addMediaFile(File imageFile) {
        mediaFiles.add(imageFile);
    }
    
    /**
     * Returns false when the file was not in the set.
     */
    public boolean removeMediaFile(File imageFile) {
        return mediaFiles.remove(imageFile);
    }
    
    public Set<File> getMediaFiles() {
        return Collections.unmodifiableSet(mediaFiles);
    }
    
    public int getMediaFileCount() {
    		return mediaFiles.size();
    }
    
    public abstract int getSpecimenNumber();

    /**
     * Orders by plot id, then specimen number, so a plot comes before its specimens.
     */
    @Override
    public int compareTo(PlotOrSpecimen other) {
        // Integer.compare avoids the overflow a subtraction could cause. Plot 5 with specimen 0
        // sorts before plot 5 with specimen 2, and both sort before plot 6 with specimen 0.
        int diff = Integer.compare(getPlotId(), other.getPlotId());
        return diff != 0 ? diff : Integer.compare(getSpecimenNumber(), other.getSpecimenNumber());
    }
    
    /**
     * For any int specimen number exactly one of isPlot and isSpecimen is true.
     */
    public boolean isPlot() {
    		return isSpecimenNumberForPlot(getSpecimenNumber());
    }
    
    public boolean isSpecimen() {
    		return isSpecimenNumberForSpecimen(getSpecimenNumber());
    }
    
	public int getPlotColumn() {
		return plotColumn;
	}
	public void setPlotColumn(int v) {
	    plotColumn = v;
	}

	public int getPlotRow() {
		return plotRow;
	}
	public void setPlotRow(int v) {
		plotRow = v;
	}
	
	public String getBarcode()        { return barcode;       }
	public void setBarcode(String s)  { this.barcode = s;     }
    
	public PlotOrSpecimen() {}

}
