package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A plot of a trial. Besides its stored columns it holds, when loaded for scoring, its
 * specimens, its samples (one SampleStore for the plot and one per specimen) and its plot
 * attribute values.
 */
@DatabaseTable(tableName="Plot")
public class Plot extends PlotOrSpecimen implements Iterable<Sample> {

	@DatabaseField(columnName="PlotId", generatedId=true) //$NON-NLS-1$
	@CsvColumn(order=0, exportAs=PlotOrSpecimen.EXPORT_HDG_PLOT_ID)
	private int plotId;

	@DatabaseField(columnName="PlotType", canBeNull=true) //$NON-NLS-1$
	@CsvColumn(order=60, exportAs="PlotType") //$NON-NLS-1$
	private String plotType;

	/**
	 * The plot id the user sees (the "Plot" column of an import); null when plots have none.
	 */
	@DatabaseField(columnName="UserPlotId", canBeNull=true) //$NON-NLS-1$
	@CsvColumn(order=1, exportAs="UserPlotId") //$NON-NLS-1$
	private Integer userPlotId;

	@DatabaseField(columnName="PlantedSpecimen", canBeNull=true) //$NON-NLS-1$
	private String plantedSpecimen;

	/**
	 * Not persisted; null until set.
	 */
	public transient List<PlotAttributeValue> plotAttributeValues;

	private final transient TreeMap<Integer,Specimen> specimenByNumber = new TreeMap<Integer,Specimen>();

	/**
	 * Key 0 is the plot's own store; the others are those of its specimens.
	 */
	private final transient Map<Integer,SampleStore> sampleStoreBySpecimenNumber = new TreeMap<Integer,SampleStore>();

	public Plot() {
		sampleStoreBySpecimenNumber.put(ORGANISM_NUMBER_IS_PLOT, new SampleStore());
	}

	@Override
	public int hashCode() {
		return plotId;
	}

	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof Plot && plotId == ((Plot) o).plotId);
	}

	@Override
	public String toString() {
		return "Plot[" + plotId + " @" + plotColumn + "," + plotRow + "]";
	}

	@Override
	public int getPlotId() {
		return plotId;
	}
	@Override
	public void setPlotId(int id) {
		plotId = id;
	}

	@Override
	public int getEntityId() {
		return plotId;
	}

	@Override
	public int getSpecimenNumber() {
		return ORGANISM_NUMBER_IS_PLOT;
	}

	public String getPlotType() {
		return plotType;
	}
	public void setPlotType(String s) {
		plotType = s;
	}

	public Integer getUserPlotId() {
		return userPlotId;
	}
	public void setUserPlotId(Integer id) {
		userPlotId = id;
	}

	public List<PlotAttributeValue> getPlotAttributeValues() {
		return plotAttributeValues;
	}

	/**
	 * With newSpecimen the specimen is given the next free number and this plot's trial, id,
	 * block and position; otherwise it must have them already. A specimen with the number of one
	 * already held replaces it.
	 */
	public void addSpecimen(Specimen specimen, boolean newSpecimen) {
		if (newSpecimen) {
			specimen.setSpecimenNumber(specimenByNumber.isEmpty() ? 1 : specimenByNumber.lastKey() + 1);
			specimen.setTrialId(getTrialId());
			specimen.setPlotId(plotId);
			specimen.setPlotBlock(plotBlock);
			specimen.setPlotColumn(plotColumn);
			specimen.setPlotRow(plotRow);
		}
		specimenByNumber.put(specimen.getSpecimenNumber(), specimen);
		if (! sampleStoreBySpecimenNumber.containsKey(specimen.getSpecimenNumber())) {
			sampleStoreBySpecimenNumber.put(specimen.getSpecimenNumber(), new SampleStore());
		}
	}

	/**
	 * Null when the plot holds no specimen with that number.
	 */
	public Specimen getSpecimen(int specimenNumber) {
		return specimenByNumber.get(specimenNumber);
	}

	/**
	 * The plot itself for a plot number (0 or less), else the specimen (or null).
	 */
	public PlotOrSpecimen getPlotOrSpecimen(int specimenNumber) {
		return isSpecimenNumberForPlot(specimenNumber) ? this : getSpecimen(specimenNumber);
	}

	/**
	 * Adds the file to the plot itself for a plot number, else to the specimen with that number.
	 */
	public void addMediaFile(int specimenNumber, File file) {
		getPlotOrSpecimen(specimenNumber).addMediaFile(file);
	}

	public int getSpecimenCount(boolean includePlot) {
		return specimenByNumber.size() + (includePlot ? 1 : 0);
	}

	/**
	 * In ascending order, with 0 first when includePlot.
	 */
	public List<Integer> getSpecimenNumbers(boolean includePlot) {
		List<Integer> result = new ArrayList<Integer>();
		if (includePlot) {
			result.add(ORGANISM_NUMBER_IS_PLOT);
		}
		result.addAll(specimenByNumber.keySet());
		return result;
	}

	/**
	 * Index 0 is the plot's own store, index i the store of the i-th specimen in number order;
	 * null past the last.
	 */
	public SampleStore getSampleStore(int index) {
		List<SampleStore> stores = new ArrayList<SampleStore>(sampleStoreBySpecimenNumber.values());
		return index < stores.size() ? stores.get(index) : null;
	}

	/**
	 * @throws IllegalArgumentException if the sample is for another plot
	 * @throws IllegalStateException if this plot holds no specimen with the sample's number
	 */
	public void addSample(Sample sample) {
		if (sample.getPlotId() != plotId) {
			throw new IllegalArgumentException("Sample for Plot#" + sample.getPlotId() + " added to Plot#" + plotId);
		}
		int number = normaliseSpecimenNumber(sample.getSpecimenNumber());
		SampleStore store = sampleStoreBySpecimenNumber.get(number);
		if (store == null) {
			throw new IllegalStateException("Plot#" + plotId + " has no Specimen#" + number);
		}
		store.addSample(sample);
	}

	/**
	 * All samples: the plot's own, then each specimen's in number order.
	 */
	@Override
	public Iterator<Sample> iterator() {
		List<Sample> all = new ArrayList<Sample>();
		for (SampleStore store : sampleStoreBySpecimenNumber.values()) {
			all.addAll(store.getAllSamples());
		}
		return all.iterator();
	}

	public void sortSamplesUsing(Comparator<? super Sample> comparator) {
		for (SampleStore store : sampleStoreBySpecimenNumber.values()) {
			store.sortSamplesUsing(comparator);
		}
	}
}
