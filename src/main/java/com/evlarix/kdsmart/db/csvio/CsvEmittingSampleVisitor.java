/*
 * Turns a stream of samples into CSV rows: one row per plot in the plot writer and, unless only
 * plots are wanted, one row per plot in the specimen writer, with a repeated column group for each
 * specimen number up to the highest one found. The constructor sorts the plot attributes, splits
 * trait instances by level and builds two ordered emitter lists; headings and data cells come from
 * the same lists, so they line up. consumeItem buffers the current plot's samples and writes that
 * plot's rows when the plot id changes. close writes the last plot and closes both writers.
 * Samples of one plot must arrive together, or that plot gets more than one row.
 */
package com.evlarix.kdsmart.db.csvio;

import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.CsvWriter;
import com.evlarix.kdsmart.db.util.OmittedEntities;
import com.evlarix.kdsmart.db.util.Util;

import java.io.Closeable;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CsvEmittingSampleVisitor implements TrialItemVisitor<Sample>, Closeable {
	
	/**
	 * When non-null, consumeItem drops a sample whose sample id, plot id or trait id is in one of
	 * these sets, before any state changes; when null, nothing is filtered.
	 */
	private final OmittedEntities omittedEntities;

	/**
	 * One heading and one cell per plot. The static instances below hold no per-visitor state, so
	 * both row layouts can share them.
	 */
	abstract static class ColumnEmitter {
		private final String heading;
		public ColumnEmitter(String hdg) { heading = hdg; }
		public void addHeading(List<String> output) {
			output.add(heading);
		}
		public void addDataValue(Plot pos, List<String> output) {
			output.add(getDataValue(pos));
		}
		protected abstract String getDataValue(Plot pos);
	}
	abstract class SpecimenInfoEmitter {
		private final String heading;
		SpecimenInfoEmitter(String hdg) { heading = hdg; }
		public void addHeading(List<String> output) {
			output.add(heading);
		}
		public abstract void addInfoValue(Specimen specimen, List<String> output);
	}
	static class PlotAttributeEmitter {
		private final PlotAttribute plotAttribute;
		public PlotAttributeEmitter(PlotAttribute pa) {
			plotAttribute = pa;
		}
		public void addHeading(List<String> output) {
			output.add(plotAttribute.getPlotAttributeName());
		}
		/**
		 * Scans the plot's attribute values and takes the first one with a matching attribute id.
		 * A plot without that attribute gives a null cell rather than an empty string.
		 */
		public void addDataValue(Plot plot, List<String> output) {
			String value = null; // NULL string if not given at all
			for(PlotAttributeValue pav : plot.plotAttributeValues) {
				if(pav.getAttributeId() == plotAttribute.getPlotAttributeId()) {
					value = pav.getAttributeValue();
					break;
				}
			}
			output.add(value);
		}
	}
	/**
	 * Gives two cells per plot-level trait instance: the value and its measurement time. It is an
	 * inner class because it reads the trial, the sample buffer and the date formats of the
	 * enclosing visitor.
	 */
	class PlotTraitInstanceEmitter {
		protected final String traitInstanceName;
		protected final Trait trait;
		protected final TraitInstance traitInstance;
		
		public PlotTraitInstanceEmitter(TraitNameStyle traitNameStyle, Trait trait, TraitInstance ti) {
			this.trait = trait;
			this.traitInstance = ti;
			
			int instanceNumber = traitInstance.getInstanceNumber();
			this.traitInstanceName = traitNameStyle.makeTraitInstanceName(
					trait.getTraitName(), instanceNumber);
		}
		public void addHeadings(List<String> output) {
			output.add(traitInstanceName);
			output.add("Date:" + traitInstanceName);
		}
		
		public void addTraitValueAndTimestamp(Plot plot, List<String> output) {
			String traitValue = null;
			String timeStamp = null;
			
			// Rebuilds the key that consumeItem stored the sample under, so the lookup only finds
			// samples of the plot being written. A missing or unscored sample leaves both cells
			// null.
			String sampleKey = Util.createUniqueSampleKey(
					trial.getTrialId(), plot, traitInstance);
			Sample sample = samplesByUniqueKey.get(sampleKey);
			if(sample!=null && sample.hasBeenScored()) {
				Date measureDateTime = sample.getMeasureDateTime();
				// A sample whose time equals the import marker gets the fixed all-zero stamp
				// instead of a formatted date.
				if(TraitValue.MEASURED_DATE_TIME_FROM_IMPORT.equals(measureDateTime)) {
					timeStamp = "0000-00-00 00:00:00";
				}
				else {
					timeStamp = measuredDateFormat.format(measureDateTime);
				}
				traitValue = TraitValue.transformSampleToExportDisplayValue(null,
						trait, sample, plantingDate, plantingDateFormat);
			}
			output.add(traitValue);
			output.add(timeStamp);
		}
	}
	/**
	 * Base for the specimen-row columns. Data methods receive the sample map as an argument
	 * instead of reading the field.
	 */
	abstract static class SubPlotDataEmitter {
		public abstract void addHeading(List<String> output);
		public abstract void addDataValues(Plot plot, Map<String,Sample> sampleByKey, List<String> output);
	}
	abstract static class SubPlotInfoEmitter extends SubPlotDataEmitter {
		private final String heading;
		/**
		 * Lets the anonymous subclasses in constructSubPlotLevelEmitters know which specimen of
		 * the plot to read.
		 */
		protected int specimenNumber;
		
		SubPlotInfoEmitter(String hdg, int snum) {
			heading = hdg;
			specimenNumber = snum;
		}
		@Override
		public void addHeading(List<String> output) {
			output.add(heading);
		}
	}
	class SubPlotTraitInstanceEmitter extends SubPlotDataEmitter {
		protected final Trait trait;
		protected final TraitInstance traitInstance;
		protected final String traitInstanceName;
		protected final int specimenNumber;

		SubPlotTraitInstanceEmitter(int snum, Trait trait, TraitInstance ti) {
			this.trait = trait;
			this.traitInstance = ti;
			this.specimenNumber = snum;
			
			int instanceNumber = traitInstance.getInstanceNumber();
			this.traitInstanceName = trial.getTraitNameStyle().makeTraitInstanceName(
					trait.getTraitName(), instanceNumber);
		}

		/**
		 * The "#" suffix keeps column names unique across the repeated specimen groups. For
		 * example, specimen 2 gives "<name>#2" and "Date:<name>#2".
		 */
		public void addHeading(List<String> output) {
			output.add(traitInstanceName+"#"+specimenNumber);
			output.add("Date:" + traitInstanceName+"#"+specimenNumber);
		}
		
		public void addDataValues(Plot plot, Map<String,Sample> samplesByUniqueKey, List<String> output) {
			String traitValue = null;
			String timeStamp = null;

			PlotOrSpecimen pos = plot.getPlotOrSpecimen(specimenNumber);
			// When the plot has no specimen with this number, both cells stay null, so the row
			// keeps the header's width.
			if(pos!=null) {
				String sampleKey = Util.createUniqueSampleKey(
						trial.getTrialId(), pos, traitInstance);
				Sample sample = samplesByUniqueKey.get(sampleKey);
				if(sample!=null && sample.hasBeenScored()) {
					Date measureDateTime = sample.getMeasureDateTime();
					if(TraitValue.MEASURED_DATE_TIME_FROM_IMPORT.equals(measureDateTime)) {
						timeStamp = "0000-00-00 00:00:00";
					}
					else {
						timeStamp = measuredDateFormat.format(measureDateTime);
					}
					traitValue = TraitValue.transformSampleToExportDisplayValue(null,
							trait, sample, plantingDate, plantingDateFormat);
				}
			}
			output.add(traitValue);
			output.add(timeStamp);
		}
	}
	
	private final ColumnEmitter PLOT_TAGS_EMITTER = new ColumnEmitter("Tags") {
		@Override
		public String getDataValue(Plot pos) {
			return getTagString(pos);
		}
	};
	
	/**
	 * Looks the plot up again by id instead of using the argument. The argument comes from
	 * plotById in emitCsvDataLine, so the lookup finds the same plot.
	 */
	private final ColumnEmitter PLOT_TYPE_EMITTER = new ColumnEmitter("PlotType") {
		@Override
		public String getDataValue(Plot pos) {
			Plot plot = plotById.get(pos.getPlotId());
			return plot.getPlotType();
		}		
	};

	private static final ColumnEmitter PLOT_BARCODE_EMITTER = new ColumnEmitter("Barcode") {
		@Override
		public String getDataValue(Plot plot) {
			return plot.getBarcode();
		}
	};
	
	
	/**
	 * The three identity columns are formatted with String.valueOf, and
	 * addColumnEmittersForPlotIdent decides which of them appear and in what order.
	 */
	private static final ColumnEmitter PLOT_ID = new ColumnEmitter("PlotId") {
		@Override
		public String getDataValue(Plot plot) {
			return String.valueOf(plot.getUserPlotId());
		}		
	};
	private static final ColumnEmitter PLOT_ROW = new ColumnEmitter("PlotRow") {
		@Override
		public String getDataValue(Plot plot) {
			return String.valueOf(plot.getPlotRow());
		}		
	};
	private static final ColumnEmitter PLOT_COLUMN = new ColumnEmitter("PlotColumn") {
		@Override
		public String getDataValue(Plot plot) {
			return String.valueOf(plot.getPlotColumn());
		}		
	};
	private final CsvWriter plotCsvWriter;
	private final CsvWriter specimenCsvWriter;
	private final Trial trial;
	private final boolean onlyPlots;
	private final Map<Integer,Plot> plotById;
	private final PlotIdentOption plotIdentOption;
	/**
	 * One format per visitor, shared by every trait emitter of both row layouts.
	 */
	private final DateFormat measuredDateFormat = TraitValue.getSampleMeasureDateTimeFormat();
	private final Date plantingDate;
	private final DateFormat plantingDateFormat = TraitValue.getPlantingDateFormat();
	
	/**
	 * -1 until the first kept sample arrives. The flush it triggers finds an empty buffer and
	 * writes nothing.
	 */
	private int currentPlotId = -1;
	
	/**
	 * Set by emitCsvHeaderLine, so the header is written once, whether the first sample triggers
	 * it or close does.
	 */
	private boolean headerLineDone = false;
	
	/**
	 * Holds only the current plot's samples and is cleared after each row. A sample with an
	 * existing key replaces the earlier one.
	 */
	private final Map<String,Sample> samplesByUniqueKey = new HashMap<>();
	
	/**
	 * Insertion order keeps traits in the order first seen in the trait instance list, and that
	 * order fixes the column order.
	 */
	private final Map<Trait,List<TraitInstance>> plotTraitInstancesByTrait = new LinkedHashMap<>();
	private final Map<Trait,List<TraitInstance>> subPlotTraitInstancesByTrait = new LinkedHashMap<>();
	private final List<PlotAttribute> plotAttributes;
	private final Map<Integer,PlotAttribute> plotAttributeById = new HashMap<>();

	/**
	 * Number of specimen column groups in every specimen row. It is 0 when onlyPlots is set or no
	 * plot has specimens, and then specimen rows have only plot and attribute columns.
	 */
	private final int maximumSpecimenNumber;
	
	private final PlotLevelData plotLevelData;
	private final SubPlotData subPlotLevelData;
	

	public CsvEmittingSampleVisitor(
		final CsvWriter plotCsvWriter,
		final CsvWriter specimenCsvWriter,
		final Trial trial,
		final boolean onlyPlots,
		final Map<Integer,Plot> plotById,
		final List<PlotAttribute> plotAttributes,
		final List<TraitInstance> traitInstances) 
	{
		// Passes a null omittedEntities, so no sample is filtered.
		this(plotCsvWriter, specimenCsvWriter, trial,onlyPlots,plotById,plotAttributes,traitInstances,null);
	}
	
	public CsvEmittingSampleVisitor(
			final CsvWriter plotCsvWriter,
			final CsvWriter specimenCsvWriter,
			final Trial trial,
			final boolean onlyPlots,
			final Map<Integer,Plot> plotById,
			final List<PlotAttribute> plotAttributes,
			final List<TraitInstance> traitInstances,
			final OmittedEntities omittedEntities) 
	{
		this.omittedEntities = omittedEntities;
		
		this.plotCsvWriter = plotCsvWriter;
		
		this.specimenCsvWriter = specimenCsvWriter;
		
		this.trial = trial;
		this.onlyPlots = onlyPlots;
		this.plotById = plotById;
		
	    // May be null; the PlantingDate column then holds an empty string.
	    this.plantingDate = trial.getTrialPlantingDate();
	    
	    PlotIdentOption pio = trial.getPlotIdentOption();
	    if(pio==null) {
	    	pio = PlotIdentOption.DEFAULT_IF_NULL;
	    }
		this.plotIdentOption = pio;
		
		if(onlyPlots) {
			maximumSpecimenNumber = 0;
		}
		else {
			// Takes the largest specimen number over all plots. For plots with specimens {1,2} and
			// {1,2,3} this gives 3, so the first plot's third group is all null cells except its
			// Specimen# cell.
			int maxSnum = 0;
			for(Plot plot : plotById.values()) {
				for(Integer snum : plot.getSpecimenNumbers(false)) {
					maxSnum = Math.max(maxSnum, snum.intValue());
				}			
			}
			this.maximumSpecimenNumber = maxSnum;
		}
		// Sorts a copy, so the caller's list is not reordered, and both layouts use this sorted
		// order.
		this.plotAttributes = new ArrayList<>(plotAttributes);
		Collections.sort(this.plotAttributes);
		for(PlotAttribute pa : this.plotAttributes) {
			plotAttributeById.put(pa.getPlotAttributeId(), pa);
		}
		
		for(TraitInstance ti : traitInstances) {
			switch(ti.trait.getTraitLevel()) {
			// UNDECIDABLE falls through to PLOT, so such instances become plot-row columns.
			// SPECIMEN instances are dropped when onlyPlots is set.
			case UNDECIDABLE:;
			case PLOT:
				addTraitInstanceTo(ti, plotTraitInstancesByTrait);
				break;
			case SPECIMEN:
				if(! onlyPlots) {
					addTraitInstanceTo(ti, subPlotTraitInstancesByTrait);
				}
				break;
			}
		}
		// Must run after the trait maps and maximumSpecimenNumber are filled, because both
		// builders read them.
		plotLevelData = constructPlotLevelEmitters();
		subPlotLevelData = constructSubPlotLevelEmitters();		
	}
	
	private void addTraitInstanceTo(
		TraitInstance ti,
		Map<Trait,List<TraitInstance>> tiListByTrait)
	{
		// Creates the trait's list on first sight. Instances keep their input order within a
		// trait.
		List<TraitInstance> list = tiListByTrait.get(ti.trait);
		if (list == null) {
			list = new ArrayList<>();
			tiListByTrait.put(ti.trait, list);
		}
		list.add(ti);
	}

	@Override
	public void close() throws IOException {
		
		IOException closeFailure = null;
		try {
			// Writes the header even when no sample was kept, so the output still has a header
			// line.
			if (!headerLineDone) {
				emitCsvHeaderLine();
			}
			
			// Send the final CSV line.
			emitCsvDataLine();
		} finally {
			if (plotCsvWriter != null) {
				try {
					// Close failures are held so the second writer is still closed.
					plotCsvWriter.close();
				} catch (IOException e) {
					closeFailure = e;
				}
			}
			if (specimenCsvWriter != null) {
				try {
					specimenCsvWriter.close();
				} catch (IOException e) {
					if (closeFailure == null) {
						closeFailure = e;
					}
				}
			}
		}
		if (closeFailure != null) {
			throw closeFailure;
		}
	}
	
	/**
	 * Specimen row layout: the plot identity columns, PlotType, the sorted attributes, then for
	 * each specimen number from 1 to the maximum, Specimen#, Barcode# and Tags# followed by two
	 * columns per specimen-level trait instance.
	 */
	private SubPlotData constructSubPlotLevelEmitters() {
		SubPlotData emitters = new SubPlotData();
		addColumnEmittersForPlotIdent(emitters.plotInfoColumnEmitters);
		
		// Must add PLOT_TYPE_EMITTER
		emitters.plotInfoColumnEmitters.add(PLOT_TYPE_EMITTER);
		
		for(PlotAttribute pa : plotAttributes) {
			emitters.plotAttributeEmitters.add(new PlotAttributeEmitter(pa));
		}
		
		// Each group has 3 + 2 × (number of specimen-level trait instances) columns. With a
		// maximum of 0, the loop adds none.
		for(int snum=1; snum <= maximumSpecimenNumber; ++snum) {
			emitters.dataEmitters.add(
				new SubPlotInfoEmitter(
					"Specimen#"+snum, snum)
				{
					@Override
					public void addDataValues(Plot plot, Map<String,Sample> sampleByKey, List<String> output) {
						// Writes the number even when the plot lacks that specimen.
						output.add(String.valueOf(specimenNumber));
					}
				});
			emitters.dataEmitters.add(
				new SubPlotInfoEmitter(
					"Barcode#"+snum, snum)
				{
					@Override
					public void addDataValues(Plot plot, Map<String,Sample> sampleByKey, List<String> output) {
						PlotOrSpecimen pos = plot.getPlotOrSpecimen(specimenNumber);
						output.add(pos==null ? null : pos.getBarcode());
					}
				});
			// Tag string
			emitters.dataEmitters.add(
					new SubPlotInfoEmitter(
						"Tags#"+snum, snum)
					{
						@Override
						public void addDataValues(Plot plot, Map<String,Sample> sampleByKey, List<String> output) {
							PlotOrSpecimen pos = plot.getPlotOrSpecimen(specimenNumber);
							output.add(getTagString(pos));
						}
					});
			for(Trait trait : subPlotTraitInstancesByTrait.keySet()) {
				List<TraitInstance> traitInstances = subPlotTraitInstancesByTrait.get(trait);
				for(TraitInstance ti : traitInstances) {
					emitters.dataEmitters.add(new SubPlotTraitInstanceEmitter(snum, trait, ti));
				}
			}
		}
		return emitters;
	}

	/**
	 * Plot row layout: TrialName, PlantingDate, the identity columns, PlotType, Barcode and Tags,
	 * then the sorted attributes, then two columns per plot-level trait instance.
	 */
	private PlotLevelData constructPlotLevelEmitters() {
		PlotLevelData result = new PlotLevelData();

		result.plotInfoColumnEmitters.add(
			new ColumnEmitter("TrialName") {
				@Override
				public String getDataValue(Plot pos) {
					return trial.getTrialName();
				}		
		});
		
		result.plotInfoColumnEmitters.add(
			new ColumnEmitter("PlantingDate") {
				@Override
				public String getDataValue(Plot pos) {
					return (plantingDate==null) ? ""
							: plantingDateFormat.format(plantingDate);
				}
			});
		
		addColumnEmittersForPlotIdent(result.plotInfoColumnEmitters);
		
		result.plotInfoColumnEmitters.add(PLOT_TYPE_EMITTER);
		result.plotInfoColumnEmitters.add(PLOT_BARCODE_EMITTER);
		result.plotInfoColumnEmitters.add(PLOT_TAGS_EMITTER);
		
		for(PlotAttribute pa : plotAttributes) {
			result.plotAttributeEmitters.add(new PlotAttributeEmitter(pa));
		}
		
		TraitNameStyle tns = trial.getTraitNameStyle();
		
		for(Trait trait : plotTraitInstancesByTrait.keySet()) {
			List<TraitInstance> traitInstances = plotTraitInstancesByTrait.get(trait);
			for(TraitInstance ti : traitInstances) {
				result.plotTraitInstanceEmitters.add(new PlotTraitInstanceEmitter(tns, trait, ti));
			}
		}

		return result;
	}
	
	public void emitCsvHeaderLine() {
		// Set before writing, so a header written by an outside call is not repeated when samples
		// arrive. A null writer skips its file.
		headerLineDone = true;
		
		if(plotCsvWriter!=null) {
			List<String> output = plotLevelData.collectHeadings();
			plotCsvWriter.writeNext(output.toArray(new String[output.size()]));
		}
		
		if(! onlyPlots && specimenCsvWriter!=null) {
			List<String> output = subPlotLevelData.collectHeadings();
			specimenCsvWriter.writeNext(output.toArray(new String[output.size()]));
		}
	}
	
	private void addColumnEmittersForPlotIdent(List<ColumnEmitter> list) {
		// X maps to PlotColumn and Y to PlotRow. For example, X_THEN_Y gives PlotColumn then
		// PlotRow.
		switch(plotIdentOption) {
		case PLOT_ID:
			list.add(PLOT_ID);
			break;
		case PLOT_ID_THEN_X:
			list.add(PLOT_ID);
			list.add(PLOT_COLUMN);
			break;
		case PLOT_ID_THEN_Y:
			list.add(PLOT_ID);
			list.add(PLOT_ROW);
			break;
		case X_THEN_Y:
			list.add(PLOT_COLUMN);
			list.add(PLOT_ROW);
			break;
		case Y_THEN_X:
			list.add(PLOT_ROW);
			list.add(PLOT_COLUMN);
			break;
		case PLOT_ID_THEN_XY:
			list.add(PLOT_ID);
			list.add(PLOT_COLUMN);
			list.add(PLOT_ROW);
			break;
		case PLOT_ID_THEN_YX:
			list.add(PLOT_ID);
			list.add(PLOT_ROW);
			list.add(PLOT_COLUMN);
			break;
		}
	}

	
	private void emitCsvDataLine() throws IOException {
		
		// Does nothing when the buffer is empty, so repeated calls and the first plot change write
		// no row.
		if (! samplesByUniqueKey.isEmpty()) {
			Plot plot = plotById.get(currentPlotId);
			if (plot == null) {
				// A buffered plot id that is missing from plotById fails the export instead of
				// writing a partial row.
				throw new IOException("Missing Plot for plotId=" + currentPlotId);
			}
			
			if(plotCsvWriter!=null) {
				List<String> output = plotLevelData.collectData(plot);
				plotCsvWriter.writeNext(output.toArray(new String[output.size()]));
			}
			
			if(! onlyPlots && specimenCsvWriter!=null) {
				List<String> output = subPlotLevelData.collectData(plot, maximumSpecimenNumber, samplesByUniqueKey);
				specimenCsvWriter.writeNext(output.toArray(new String[output.size()]));
			}
			
			// Clearing here prepares the buffer for the next plot's samples.
			samplesByUniqueKey.clear();
		}
	}
	
	/**
	 * Joins tag labels with '|', then drops the leading separator. For example, tags a and b build
	 * "|a|b", which becomes "a|b". A null argument or no tags gives "".
	 */
	private static String getTagString(PlotOrSpecimen plotOrSpecimen) {
		StringBuilder tags = new StringBuilder();
		
		if(plotOrSpecimen!=null) {
			for(String tag : plotOrSpecimen.getTagLabels()) {
				tags.append('|').append(tag);
			}
		}

		return (tags.length() <= 0) ? "" : tags.substring(1);
	}

	@Override
	public boolean consumeItem(Sample sample) throws IOException {		
		// A filtered sample returns before the header check, so it neither starts output nor
		// changes the current plot.
		if(omittedEntities!=null && (omittedEntities.suppressedSamples.contains(sample.getSampleId())
				|| omittedEntities.deactivatedPlots.contains(sample.getPlotId())
				|| omittedEntities.omittedTraits.contains(sample.getTraitId())))
		{
			return true;
		}
		
		if (! headerLineDone) {
			emitCsvHeaderLine();
		}
		
		int plotId = sample.getPlotId();
		// The previous plot must be flushed before currentPlotId is updated, because
		// emitCsvDataLine reads the old id.
		if (currentPlotId != plotId) {
			emitCsvDataLine();
		}
		currentPlotId = plotId;
		
		// This key must match the keys the trait emitters rebuild from trial id, plot or specimen,
		// and trait instance, or those emitters will not find the sample.
		String sampleKey = Util.createUniqueSampleKey(sample);
		samplesByUniqueKey.put(sampleKey, sample);
		
		return true; // we are not making any decisions!
	}

	@Override
	public void setExpectedItemCount(int nItems) {
	}
	
	/**
	 * collectHeadings and collectData walk the same three lists in the same order, so each cell
	 * sits under its heading. Trait emitters add two entries each.
	 */
	static class PlotLevelData {
		public final List<ColumnEmitter> plotInfoColumnEmitters = new ArrayList<>();
		public final List<PlotAttributeEmitter> plotAttributeEmitters = new ArrayList<>();
		public final List<PlotTraitInstanceEmitter> plotTraitInstanceEmitters = new ArrayList<>();
		
		public List<String> collectHeadings() {
			List<String> output = new ArrayList<>();
			for(ColumnEmitter ce : plotInfoColumnEmitters) {
				ce.addHeading(output);
			}
			for(PlotAttributeEmitter pae : plotAttributeEmitters) {
				pae.addHeading(output);
			}
			for(PlotTraitInstanceEmitter e : plotTraitInstanceEmitters) {
				e.addHeadings(output);
			}
			return output;
		}
		public List<String> collectData(Plot plot) {
			List<String> output = new ArrayList<>();
			for(ColumnEmitter e : plotInfoColumnEmitters) {
				e.addDataValue(plot, output);
			}
			for(PlotAttributeEmitter e : plotAttributeEmitters) {
				e.addDataValue(plot, output);
			}
			for(PlotTraitInstanceEmitter e : plotTraitInstanceEmitters) {
				e.addTraitValueAndTimestamp(plot, output);
			}
			return output;
		}
	}
	/**
	 * Same pairing as PlotLevelData, with the specimen groups last.
	 */
	static class SubPlotData {
		public final List<ColumnEmitter> plotInfoColumnEmitters = new ArrayList<>();
		public final List<PlotAttributeEmitter> plotAttributeEmitters = new ArrayList<>();
		public final List<SubPlotDataEmitter> dataEmitters = new ArrayList<>();
		public List<String> collectHeadings() {
			List<String> output = new ArrayList<>();
			for(ColumnEmitter e : plotInfoColumnEmitters) {
				e.addHeading(output);
			}
			for(PlotAttributeEmitter e : plotAttributeEmitters) {
				e.addHeading(output);
			}
			for(SubPlotDataEmitter e : dataEmitters) {
				e.addHeading(output);
			}
			return output;
		}
		/**
		 * Passes the given sample map to each data emitter; emitCsvDataLine supplies the visitor's
		 * buffer.
		 */
		public List<String> collectData(Plot plot, int maxSpecimenNumber, Map<String,Sample> sampleByKey) {
			
			List<String> output = new ArrayList<>();
			for(ColumnEmitter e : plotInfoColumnEmitters) {
				e.addDataValue(plot, output);
			}
			for(PlotAttributeEmitter e : plotAttributeEmitters) {
				e.addDataValue(plot, output);
			}
			for(SubPlotDataEmitter e : dataEmitters) {
				e.addDataValues(plot, sampleByKey, output);
			}
			return output;
		}
	}
}
