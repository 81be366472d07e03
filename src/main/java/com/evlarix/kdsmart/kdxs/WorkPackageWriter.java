/*
 * Packs one work package into a zip archive in which every entry sits under a single trial folder,
 * written as either CSV or JSON. write is the only entry point: it opens one ZipOutputStream and
 * hands it to a helper for each kind of record. Each helper opens its own entry, streams the items
 * into it and closes the entry before the next helper runs. Version numbers become folder and file
 * name pairs, and attachment files are copied into subfolders per plot and specimen. The trait
 * instance step returns a map that decides which traits are written when onlyUsedTraits is set.
 */
package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.FileUtility;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.evlarix.kdsmart.db.csvio.CsvDumper;
import com.evlarix.kdsmart.db.csvio.CsvHeadings;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.util.CsvWriter;
import com.evlarix.kdsmart.db.util.CsvWriterImpl;
import com.evlarix.kdsmart.db.util.JsonArrayDumper;
import com.evlarix.kdsmart.db.util.JsonUtil;
import com.evlarix.kdsmart.db.util.TrialDetailsExporter.CsvOrJson;
import com.evlarix.kdsmart.db.util.WhyMissing;
import com.evlarix.util.LogProvider;
import com.evlarix.util.Pair;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Transformer;

/**
 * Saves a WorkPackage to a .kdx file (that is a .zip file of CSV/JSON files).
 */

public class WorkPackageWriter {
	
	/**
	 * Line terminator for the plain-text entries: the single line in each version file and each
	 * name line in an attachment listing.
	 */
	private final static byte[] CRLF_BYTES = "\r\n".getBytes();
	
	/**
	 * Source of every record written; it is read but never changed here.
	 */
	private final WorkPackage work;

	/**
	 * Used only to fill the AttributeName column of the CSV plot attribute values.
	 */
	private final Map<Integer,PlotAttribute> plotAttributeById;
	/**
	 * Handed to the sample CSV dumper; the trait instance step builds its own local map of the
	 * same name instead of using this one.
	 */
	private final Map<Integer,Trait> traitById;

	/**
	 * When false (the default), every trait in the work package is written; when true, only traits
	 * gathered from trait instances and trait bundles are written.
	 */
	private boolean onlyUsedTraits = false;

	/**
	 * The maps are stored as passed in, with no copy, so later changes by the caller are seen by
	 * write.
	 */
	public WorkPackageWriter(WorkPackage wp, Map<Integer,Trait> traitById, Map<Integer,PlotAttribute> paById) {
		this.work = wp;
		this.traitById = traitById;
		this.plotAttributeById = paById;
	}

	public void setOnlyUsedTraits(boolean b) {
		this.onlyUsedTraits = b;
	}
	
	public boolean getOnlyUsedTraits() {
		return onlyUsedTraits;
	}

	/**
	 * A null map counts as empty, so callers can test optional bundle maps without a separate null
	 * check.
	 */
	private boolean hasMap(Map<?,?>map) {
		return map != null && !map.isEmpty();
	}
	
	/**
	 * Entries are written in a fixed order: trial folder, version files, trial info, trait
	 * instances, traits, tags, plots, plot attribute values, specimens, samples, then attachments.
	 * Trait instances must come before traits because their returned map feeds the onlyUsedTraits
	 * choice. emitDownloadedId is passed to every CSV dumper. The ISO 8601 flag affects only the
	 * CSV date columns, because the JSON output always uses its own fixed pattern.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void write(final CsvOrJson csvOrJson,
			final LogProvider logProvider,
			boolean emitDownloadedId, 
			final boolean useISO8601dateFormatForCSV,
			String trialFolderName, 
			File outputFile) throws IOException {
		
		// FileOutputStream creates or truncates outputFile. The one zip stream is shared by every
		// helper, and it is closed only at the end of this method.
		final ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(outputFile));
	
		// A zip entry whose name ends in "/" is a directory entry; it has no content, so it is
		// closed at once.
		ZipEntry zipEntry = new ZipEntry(trialFolderName + "/");
		
		zipOutputStream.putNextEntry(zipEntry);
		zipOutputStream.closeEntry(); // empty - it's just the folder name.
		
		//write version info
		outputVersionFile(trialFolderName, zipOutputStream, "exportVersion", 
				Integer.toString(work.exportVersion)); 
		outputVersionFile(trialFolderName, zipOutputStream, "databaseVersion", 
				Integer.toString(work.databaseVersion));
		outputVersionFile(trialFolderName, zipOutputStream, "kdsmartVersion", 
				Integer.toString(work.kdsmartVersion)); 
		
		// The creator entry is optional and is skipped when the value is null or empty. The three
		// numeric versions are always written.
		if (work.packageCreator != null && !work.packageCreator.isEmpty()) {
			outputVersionFile(trialFolderName, zipOutputStream,
					"packageCreator", work.packageCreator);
		}
		
		TrialInfo trialInfo = work.trialInfo;
		if (trialInfo != null) {
			outputTrialInfo(trialFolderName, trialInfo, zipOutputStream, csvOrJson, useISO8601dateFormatForCSV);
		}

		// The returned map is mutable and is extended below. In JSON mode nothing in this class
		// adds to it, so only bundle traits can end up in it.
		Map<Integer,Trait> usedTraitById = outputTraitInstances(trialFolderName, work.traitInstances, logProvider, zipOutputStream, csvOrJson, emitDownloadedId);
		
		boolean hasTraitBundles = hasMap(work.traitBundleMap);

		// Adding bundle traits by id means a trait found both in an instance and in a bundle is
		// stored once, and the later put replaces the earlier one.
		if (onlyUsedTraits) {
			if (hasTraitBundles) {
				for (List<Trait> list : work.traitBundleMap.values()){
					for (Trait t : list) {
						usedTraitById.put(t.getTraitId(), t);
					}
				}
			}
			outputTraits(trialFolderName, logProvider, usedTraitById.values(), zipOutputStream, csvOrJson, emitDownloadedId);
		}
		else {
			outputTraits(trialFolderName, logProvider, work.traits, zipOutputStream, csvOrJson, emitDownloadedId);
		}
	
		if (hasMap(work.tagBundleMap)) {
			
		}

		if (hasMap(work.trialBundleMap)) {
			String bundleNameForTrial = null;
			String trialName = work.trialInfo.trial.getTrialName();
						
			for (String bundleName : work.trialBundleMap.keySet()) {
				if (trialName.equals(work.trialBundleMap.get(bundleName))) {
					bundleNameForTrial = bundleName;
					break;
				}
			}

			if (bundleNameForTrial != null) {
				Map<String,String> tbm = new HashMap<String,String>();
				tbm.put(bundleNameForTrial, trialName);
			}
		}

		outputTags(trialFolderName, logProvider, work.tags, zipOutputStream, csvOrJson, emitDownloadedId);
		
		outputPlots(trialFolderName, logProvider, work.plots, zipOutputStream, csvOrJson, emitDownloadedId);

		outputPlotAttributeValues(trialFolderName, work.plotAttributeValues, zipOutputStream, csvOrJson);

		outputSpecimens(trialFolderName, logProvider, work.specimens, zipOutputStream, csvOrJson, emitDownloadedId);
		
		outputSamples(trialFolderName, logProvider, work.samples, useISO8601dateFormatForCSV, zipOutputStream, csvOrJson, emitDownloadedId);

		// Attachment subfolders are named by database plot id; for example, plot id 42 gives
		// "attachments/42".
		Transformer<Plot,String> subfolderGenerator = new Transformer<Plot,String>() {
			@Override
			public String transform(Plot plot) {
				return String.valueOf(plot.getPlotId());
			}
		};
		
		final Transformer<Plot,String> plotIdentProvider;
		// The attachment lookup key depends on how the trial identifies plots. With X and Y it is
		// "column,row", for example column 5 and row 12 give "5,12"; otherwise it is the user plot
		// id as text.
		PlotIdentSummary pis = trialInfo.trial.getPlotIdentSummary();
		if (pis.hasXandY()) {
			plotIdentProvider = new Transformer<Plot,String>() {
				@Override
				public String transform(Plot plot) {
					// Passing a null Locale to String.format applies no localization, so the
					// digits stay plain ASCII and match the keys of the attachment map.
					return String.format((Locale)null, "%d,%d", plot.getPlotColumn(), plot.getPlotRow());
				}
			};
		} else {
			plotIdentProvider = new Transformer<Plot,String>() {
				@Override
				public String transform(Plot plot) {
					return plot.getUserPlotId().toString();
				}
			};
		}
		// Attachments go last. Their folder tree is nested under the trial folder after all the
		// record entries.
		outputAttachments(trialFolderName,
				logProvider, 
				plotIdentProvider, 
				zipOutputStream, 
				subfolderGenerator, 
				csvOrJson);

		
		// Closing the zip stream writes the archive's central directory; without this call the
		// file cannot be read as a zip.
		zipOutputStream.close();
	}

	/**
	 * Writes an empty attachments directory entry and then, for each plot in work.plots order,
	 * copies that plot's attachment files. The files are looked up by the plot ident string but
	 * filed under a folder named by subfolderGenerator.
	 */
	private void outputAttachments(final String trialFolderName,
			final LogProvider logProvider,
			final Transformer<Plot,String> plotIdentProvider,
			final ZipOutputStream zipOutputStream,
			final Transformer<Plot, String> subfolderGenerator,
			final CsvOrJson csvOrJson) throws IOException 
	{
		List<Pair<WhyMissing,String>> missing = new ArrayList<Pair<WhyMissing,String>>();
		
		new Closure<Pair<WhyMissing,String>>() {
			@Override
			public void execute(Pair<WhyMissing,String> pair) {
				logProvider.e("WorkPackageWriter", pair.first + ": " + pair.second);
				missing.add(pair);
			}
		};

		// The attachments directory entry is always written, even when no plot has any
		// attachments.
		final String attachmentsFolder = trialFolderName + "/attachments";
		ZipEntry zipEntry = new ZipEntry(attachmentsFolder + "/");
		zipOutputStream.putNextEntry(zipEntry);
		zipOutputStream.closeEntry(); // empty - it's just the folder name.

		
		TrialItemVisitor<Plot> attachmentsOutputVisitor = new TrialItemVisitor<Plot>() {
			@Override
			public void setExpectedItemCount(int n) {
			}

			@Override
			public boolean consumeItem(Plot plot) throws IOException {
				
				String plotIdent = plotIdentProvider.transform(plot);
				
				// A missing key gives null; writeAttachmentFiles then returns without writing
				// anything, so plots without files get no subfolder.
				Map<Integer,List<File>> specimenNumberFiles = work.specimenNumberAttachmentsByPlotIdent.get(plotIdent);
				writeAttachmentFiles(zipOutputStream,
						subfolderGenerator, 
						csvOrJson, 
						attachmentsFolder, 
						plot, 
						specimenNumberFiles);
				
				return true;
			}
		};
		
		// The visitor is called directly, one plot at a time, and its result is ignored.
		for (Plot plot : work.plots) {
			attachmentsOutputVisitor.consumeItem(plot);
		}
	}

	/**
	 * Writes samples as one CSV or JSON entry. The entry is closed in finally, so the stream is
	 * ready for the next entry even when dumping fails.
	 */
	private void outputSamples(final String trialFolderName, final LogProvider logProvider,
			List<? extends Sample> samples, 
			final boolean useISO8601dateFormatForCSV,
			final ZipOutputStream zipOutputStream, 
			final CsvOrJson csvOrJson, 
			final boolean emitDownloadedId) throws IOException 
	{
		try {
			ZipEntry zipEntry = new ZipEntry(trialFolderName + "/samples" + csvOrJson.getSuffix());
			zipOutputStream.putNextEntry(zipEntry);
			
			switch(csvOrJson) {
			case CSV:
				// The sample dumper receives the writer's traitById map, unlike the other dumpers,
				// which get only the class and logger.
				CsvDumper<SampleImpl> sampleDumper = new CsvDumper<SampleImpl>(SampleImpl.class, traitById, logProvider);
				sampleDumper.setShouldEmitDownloadedId(emitDownloadedId);
				// With the flag set, sample dates use the ISO 8601 form; otherwise they use the
				// sample measure format.
				DateFormat df = useISO8601dateFormatForCSV
						? TraitValue.getISO_8601_DateTimeFormat()
								: TraitValue.getSampleMeasureDateTimeFormat();
				sampleDumper.setMeasureDateTimeFormat(df);
				try {
					sampleDumper.setCsvWriter(new CsvWriterImpl(new OutputStreamWriter(zipOutputStream)));
					sampleDumper.emitHeaderLine();
					for (Sample sample : samples) {
						// Each sample must be a SampleImpl; any other Sample implementation fails
						// this cast with a ClassCastException.
						sampleDumper.emitDataLine((SampleImpl)sample);
					}
				}
				finally {
					sampleDumper.close();
				}
				
				break;
				
			case JSON:
				// The JSON date pattern is fixed: SimpleDateFormat "ZZ" prints the zone as a
				// numeric offset such as +1000, whatever the CSV flag says.
				JsonArrayDumper<Sample> dumper = new JsonArrayDumper<Sample>(SampleImpl.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
				try {
					for (Sample sample : samples) {
						dumper.emitItem(sample);
					}
				}
				finally {
					dumper.close();
				}
				break;
				
			default:
				break;
			} // end switch
		}
		finally {
			zipOutputStream.closeEntry();
		}
	}

	/**
	 * Follows the same pattern as samples, but opens the entry before the try, so a failure in
	 * putNextEntry skips the closeEntry in finally.
	 */
	private void outputSpecimens(final String trialFolderName, final LogProvider logProvider,
			List<Specimen> specimens, 
			final ZipOutputStream zipOutputStream, 
			final CsvOrJson csvOrJson, 
			boolean emitDownloadedId) throws IOException 
	{
		ZipEntry zipEntry = new ZipEntry(trialFolderName + "/specimens" + csvOrJson.getSuffix());
		zipOutputStream.putNextEntry(zipEntry);

		try {
			
			switch(csvOrJson) {
			case CSV:
				CsvDumper<Specimen> specimenDumper = new CsvDumper<Specimen>(Specimen.class, logProvider);
				specimenDumper.setShouldEmitDownloadedId(emitDownloadedId);
				try {
					specimenDumper.setCsvWriter(new CsvWriterImpl(new OutputStreamWriter(zipOutputStream)));
					specimenDumper.emitHeaderLine();
					for (Specimen specimen : specimens) {
						specimenDumper.emitDataLine(specimen);
					}
				}
				finally {
					specimenDumper.close();
				}
				break;
			case JSON:
				JsonArrayDumper<Specimen> dumper = new JsonArrayDumper<Specimen>(Specimen.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
				try {
					for (Specimen specimen : specimens) {
						dumper.emitItem(specimen);
					}
				}
				finally {
					dumper.close();
				}
				break;
			default:
				break;
			}  // end switch
		}
		finally {
			zipOutputStream.closeEntry();
		}

	}

	/**
	 * Writes tags as one CSV or JSON entry named "tags", with the entry always closed in finally.
	 */
	private void outputTags(final String trialFolderName, final LogProvider logProvider,
			List<Tag> tags, 
			final ZipOutputStream zipOutputStream, 
			final CsvOrJson csvOrJson, 
			boolean emitDownloadedId) throws IOException 
	{
		try {
			ZipEntry zipEntry = new ZipEntry(trialFolderName + "/tags" + csvOrJson.getSuffix());
			zipOutputStream.putNextEntry(zipEntry);
	
			
			switch(csvOrJson) {
			case CSV:
				CsvDumper<Tag> commentDumper = new CsvDumper<Tag>(Tag.class, logProvider);
				commentDumper.setShouldEmitDownloadedId(emitDownloadedId);
				try {
					commentDumper.setCsvWriter(new CsvWriterImpl(new OutputStreamWriter(zipOutputStream)));
					commentDumper.emitHeaderLine();
					for (Tag tag : tags) {
						commentDumper.emitDataLine(tag);
					}
				}
				finally {
					commentDumper.close();
				}
				break;
	
			case JSON:
				JsonArrayDumper<Tag> dumper = new JsonArrayDumper<Tag>(Tag.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
				try {
					for (Tag tag : tags) {
						dumper.emitItem(tag);
					}
				}
				finally {
					dumper.close();
				}
				break;
			default:
				break;
			} // end switch
		}
		finally {
			zipOutputStream.closeEntry();
		}
	}

	/**
	 * In CSV mode, writes one row per value with a hand-built header. For example, plot 7,
	 * attribute 2 named "Soil" and value "sandy" give the row 7,2,Soil,sandy. In JSON mode the
	 * values are serialized as they are.
	 */
	private void outputPlotAttributeValues(String trialFolderName, 
			List<PlotAttributeValue> plotAttributeValues, 
			ZipOutputStream zipOutputStream, CsvOrJson csvOrJson) throws IOException 
	{
		ZipEntry zipEntry = new ZipEntry(trialFolderName + "/plotAttributeValues" + csvOrJson.getSuffix());
		zipOutputStream.putNextEntry(zipEntry);

		try {
			switch(csvOrJson) {
			case CSV:
				CsvWriter csvWriter = new CsvWriterImpl(new OutputStreamWriter(zipOutputStream));
				try {
					// One array is reused for the header and for every data row, and each field is
					// overwritten before each writeNext.
					String[] line = new String[4];
					line[0] = "Link:PlotId";
					line[1] = "Link:PlotAttributeId";
					line[2] = "AttributeName";
					line[3] = "AttributeValue";
					csvWriter.writeNext(line);
					
					for (PlotAttributeValue pav : plotAttributeValues) {
						PlotAttribute pa = plotAttributeById.get(pav.getAttributeId());
						line[0] = String.valueOf(pav.getPlotId());
						line[1] = String.valueOf(pav.getAttributeId());
						// An attribute id missing from plotAttributeById leaves the name column
						// empty, for example 7,9,,value, so the row is still written.
						line[2] = (pa == null) ? "" : pa.getPlotAttributeName();
						line[3] = pav.getAttributeValue();
						csvWriter.writeNext(line);
					}
				}
				finally {
					// The writer is flushed rather than closed. Its buffered text must reach the
					// entry before closeEntry runs, and the shared zip stream must stay open for
					// later entries.
					csvWriter.flush();
				}
				break;
				
			case JSON:
				JsonArrayDumper<PlotAttributeValue> dumper = new JsonArrayDumper<PlotAttributeValue>(PlotAttributeValue.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
				try {
					for (PlotAttributeValue pav : plotAttributeValues) {
						dumper.emitItem(pav);
					}
				}
				finally {
					dumper.close();
				}
				break;
			default:
				break;
			} // end switch
		}
		finally {
			zipOutputStream.closeEntry();
		}
	}

	/**
	 * Writes plots as one CSV or JSON entry named "plots", with the entry closed in finally.
	 */
	private void outputPlots(final String trialFolderName, final LogProvider logProvider,
			List<Plot> plots, 
			final ZipOutputStream zipOutputStream, 
			final CsvOrJson csvOrJson, 
			boolean shouldEmitDownloadedId) throws IOException {
		
		
		ZipEntry zipEntry = new ZipEntry(trialFolderName + "/plots" + csvOrJson.getSuffix());
		zipOutputStream.putNextEntry(zipEntry);
	
		try {
			
			switch(csvOrJson) {
			case CSV:
				CsvDumper<Plot> plotDumper = new CsvDumper<Plot>(Plot.class, logProvider);
				plotDumper.setShouldEmitDownloadedId(shouldEmitDownloadedId);
				
				try {
					plotDumper.setCsvWriter(new CsvWriterImpl(new OutputStreamWriter(zipOutputStream)));
					plotDumper.emitHeaderLine();
					for (Plot plot : plots) {
						plotDumper.emitDataLine(plot);
					}
				}
				finally {
					plotDumper.close();
				}
				break;
	
			case JSON:
				JsonArrayDumper<Plot> dumper = new JsonArrayDumper<Plot>(Plot.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
				try {
					for (Plot plot : plots) {
						dumper.emitItem(plot);
					}
				}
				finally {
					dumper.close();
				}
				break;
			default:
				break;
			} // end switch
		}
		finally {
			zipOutputStream.closeEntry();
		}
	}

	/**
	 * Writes the given traits as one CSV or JSON entry. The collection is either all work.traits
	 * or the used-trait map values, so its order follows that source.
	 */
	private void outputTraits(final String trialFolderName, 
			final LogProvider logProvider,
			Collection<Trait> traits, 
			final ZipOutputStream zipOutputStream, 
			final CsvOrJson csvOrJson, 
			boolean emitDownloadedId) throws IOException 
	{
		try {
			ZipEntry zipEntry = new ZipEntry(trialFolderName + "/traits" + csvOrJson.getSuffix());
			zipOutputStream.putNextEntry(zipEntry);

			
			switch(csvOrJson) {
			case CSV:
				CsvDumper<Trait> traitDumper = new CsvDumper<Trait>(Trait.class, logProvider);
				traitDumper.setShouldEmitDownloadedId(emitDownloadedId);
				try {
					traitDumper.setCsvWriter(new CsvWriterImpl(new OutputStreamWriter(zipOutputStream)));
					traitDumper.emitHeaderLine();
					for (Trait trait : traits) {
						traitDumper.emitDataLine(trait);
					}
				}
				finally {
					traitDumper.close();
				}
				break;
	
			case JSON:
				JsonArrayDumper<Trait> dumper = new JsonArrayDumper<Trait>(Trait.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
				try {
					for (Trait trait : traits) {
						dumper.emitItem(trait);
					}
				}
				finally {
					dumper.close();
				}
				break;
			default:
				break;
			} // end switch
		}
		finally {
			zipOutputStream.closeEntry();
		}
	}

	/**
	 * Writes the trait instance entry and returns a new map that only the CSV dumper receives. Any
	 * traits the dumper puts into it are what write treats as used.
	 */
	private Map<Integer,Trait> outputTraitInstances(final String trialFolderName, 
			final List<TraitInstance> traitInstances, 
			final LogProvider logProvider,
			final ZipOutputStream zipOutputStream, 
			final CsvOrJson csvOrJson, boolean emitDownloadedId) throws IOException 
	{
		// This local map hides the traitById field, so the instance dumper gets this fresh map,
		// not the caller's trait map.
		Map<Integer,Trait> traitById = new HashMap<Integer,Trait>();
		
		try {
			ZipEntry zipEntry = new ZipEntry(trialFolderName + "/traitInstances" + csvOrJson.getSuffix());
			zipOutputStream.putNextEntry(zipEntry);
			
			switch(csvOrJson) {
			case CSV:
				CsvDumper<TraitInstance> instanceDumper = new CsvDumper<TraitInstance>(TraitInstance.class, traitById, logProvider);
				instanceDumper.setShouldEmitDownloadedId(emitDownloadedId);
				try {
					instanceDumper.setCsvWriter(new CsvWriterImpl(new OutputStreamWriter(zipOutputStream)));
					instanceDumper.emitHeaderLine();
					for (TraitInstance ti : traitInstances) {
						instanceDumper.emitDataLine(ti);
					}
				}
				finally {
					instanceDumper.close();
				}
				break;
			case JSON:
				JsonArrayDumper<TraitInstance> dumper = new JsonArrayDumper<TraitInstance>(TraitInstance.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
				try {
					for (TraitInstance ti : traitInstances) {
						dumper.emitItem(ti);
					}
				}
				finally {
					dumper.close();
				}
				break;
			default:
				break;
			} // end switch
		}
		finally {
			zipOutputStream.closeEntry();
		}
		return traitById;
	}

	/**
	 * Writes a directory entry named after the setting and, inside it, a file whose name is the
	 * value and whose content is the value plus CRLF. For example, exportVersion 3 gives
	 * "T/exportVersion/" and "T/exportVersion/3" holding "3\r\n", so a reader can get the value
	 * from the entry name alone.
	 */
	private void outputVersionFile(final String trialFolderName, 
			final ZipOutputStream zipOutputStream, 
			final String what,
			final String value) throws IOException 
	{
			ZipEntry zipEntry = new ZipEntry(trialFolderName + "/" + what + "/");
			zipOutputStream.putNextEntry(zipEntry);
			zipOutputStream.closeEntry();
			
			zipEntry = new ZipEntry(trialFolderName + "/" + what + "/" + value);
			zipOutputStream.putNextEntry(zipEntry);
			zipOutputStream.write(value.getBytes("UTF-8"));
			zipOutputStream.write(CRLF_BYTES);
			zipOutputStream.closeEntry();
	}

	/**
	 * In CSV mode, writes a tab-separated trialInfo.txt and then plotAttributes.csv. In JSON mode
	 * it writes trialInfo.json, which serializes the whole TrialInfo. The finally clause closes
	 * whichever entry is open last.
	 */
	private void outputTrialInfo(String trialFolderName, TrialInfo trialInfo, ZipOutputStream zipOutputStream,
			CsvOrJson csvOrJson, boolean useISO8601dateFormatForCSV) throws IOException 
	{
		try {
			switch (csvOrJson) {
			case CSV:
				ZipEntry zipEntry = new ZipEntry(trialFolderName + "/trialInfo.txt");
				zipOutputStream.putNextEntry(zipEntry);
						
				// The tab separator makes this file differ from every other CSV entry, which use
				// the writer's default separator.
				CsvWriter csvWriter = new CsvWriterImpl(new OutputStreamWriter(zipOutputStream), '\t');
				try {
					CsvHeadings<Trial> csvHeadings = new CsvHeadings<Trial>(Trial.class, null);
					DateFormat df = useISO8601dateFormatForCSV
							? TraitValue.getISO_8601_DateTimeFormat()
							: TraitValue.getSampleMeasureDateTimeFormat();
					csvHeadings.setMeasureDateTimeFormat(df);
					String[] two = new String[2];
					// Each exported Trial column becomes a heading and value row, using the date
					// format chosen above for date columns.
					for (CsvColumn csvColumn : csvHeadings) {
						two[0] = csvColumn.exportAs();
						two[1] = csvHeadings.getValueFromItem(csvColumn, trialInfo.trial);
						csvWriter.writeNext(two);
					}
			
					String[] one = new String[1];
					
					// Section marker lines carry the item count after the colon; for example,
					// three attributes give "### Trial Attributes:3".
					one[0] = "### Trial Attributes:" + trialInfo.trialAttributes.size();
					
					csvWriter.writeNext(one);
					for (TrialAttribute ta : trialInfo.trialAttributes) {
						two[0] = ta.getTrialAttributeName();
						two[1] = ta.getTrialAttributeValue();
						// Rows have two or three columns depending on whether an entity reference
						// is present, so readers must accept both lengths.
						if (ta.getKddartEntityReference() !=null){
							// the entity reference goes in a third column
							String[] three = { two[0], two[1], ta.getKddartEntityReference().name() };
							csvWriter.writeNext(three);
						}
						else {
							csvWriter.writeNext(two);
						}
					}
					
					// The plot attribute section lists names only; ids are written to
					// plotAttributes.csv below.
					one[0] = "### Plot Attributes:" + trialInfo.plotAttributes.size();
					
					csvWriter.writeNext(one);
					one[0] = "###  (also in plotAttributes.csv)";
					csvWriter.writeNext(one);
					for (PlotAttribute pa : trialInfo.plotAttributes) {
						one[0] = pa.getPlotAttributeName();
						csvWriter.writeNext(one);
					}
				}
				finally {
					csvWriter.flush();
				}
				// The trialInfo.txt entry is closed here so plotAttributes.csv can be opened; the
				// finally then closes that second entry.
				zipOutputStream.closeEntry();
				
				zipEntry = new ZipEntry(trialFolderName + "/plotAttributes.csv");
				zipOutputStream.putNextEntry(zipEntry);
				csvWriter = new CsvWriterImpl(new OutputStreamWriter(zipOutputStream));
				try {
					String[] line = new String[2];
					line[0] = "Link:PlotAttributeId";
					line[1] = "AttributeName";
					csvWriter.writeNext(line);
					for (PlotAttribute pa : trialInfo.plotAttributes) {
						line[0] = String.valueOf(pa.getPlotAttributeId());
						line[1] = pa.getPlotAttributeName();
						csvWriter.writeNext(line);
					}
				}
				finally {
					csvWriter.flush();
				}
				break;
			
			case JSON:
				zipEntry = new ZipEntry(trialFolderName + "/trialInfo.json");
				zipOutputStream.putNextEntry(zipEntry);
						
				// Gson pretty printing is used only for this single object; the record arrays go
				// through JsonArrayDumper instead.
				Gson gson = JsonUtil.newGsonBuilder("yyyy-MM-dd'T'HH:mm:ssZZ").setPrettyPrinting().create();
				String json = gson.toJson(trialInfo);
				zipOutputStream.write(json.getBytes("UTF-8"));
				
				break;
			default:
				break;
			} // end switch
		}
		finally {
			zipOutputStream.closeEntry();	
		}
	}
	
	/**
	 * Writes one plot's attachment files under attachmentsFolder/<subfolder>. Each specimen number
	 * with files gets its own numbered subfolder when it denotes a specimen; other numbers put
	 * their files directly in the plot folder. For example, plot folder "T/attachments/42" and
	 * specimen 3 give "T/attachments/42/3/attachmentFiles.csv" and "T/attachments/42/3/img.jpg".
	 */
	public static void writeAttachmentFiles(final ZipOutputStream zipOutputStream,
			Transformer<Plot, String> subfolderGenerator,
			final CsvOrJson csvOrJson, 
			final String attachmentsFolder, Plot plot,
			Map<Integer, List<File>> specimenNumberFiles) throws IOException 
	{
	
		// With no files at all, not even the plot directory entry is written.
		if (specimenNumberFiles == null || specimenNumberFiles.isEmpty()) {
			return;
		}

		String plotSubfolderName = subfolderGenerator.transform(plot);
		String plotSubfolder = attachmentsFolder + "/" + plotSubfolderName;

		ZipEntry plotze = new ZipEntry(plotSubfolder + "/");
		zipOutputStream.putNextEntry(plotze);
		zipOutputStream.closeEntry(); // wasn't "in" there anyway!
		
		Set<Integer> set = new HashSet<Integer>(specimenNumberFiles.keySet());
		set.add(PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT); // for the plot's own files
	
		List<Integer> specimenNumbers = new ArrayList<Integer>(set);
		// Numbers are handled in ascending order, so the order of entries in the archive is
		// repeatable.
		Collections.sort(specimenNumbers);
		for (Integer specimenNumber : specimenNumbers) {
			
			List<File> files = specimenNumberFiles.get(specimenNumber);
			// A number with no file list, such as the plot marker when the plot has no files of
			// its own, produces no folder or listing.
			if (files == null) {
				continue;
			}
			
			String specSubfolder = plotSubfolder;


			// Only numbers that isSpecimenNumberForSpecimen accepts get a numbered subfolder and
			// directory entry.
			if (PlotOrSpecimen.isSpecimenNumberForSpecimen(specimenNumber)) {
				specSubfolder = specSubfolder + "/" + specimenNumber;
				ZipEntry specze = new ZipEntry(specSubfolder + "/");
				zipOutputStream.putNextEntry(specze);
				zipOutputStream.closeEntry(); // wasn't "in" there anyway!
			}
			
			// Only CSV mode writes an attachmentFiles.csv listing with one file name per
			// CRLF-terminated line; in JSON mode the files are still copied but not listed.
			switch(csvOrJson) {
			
			case CSV:
				ZipEntry acsv = new ZipEntry(specSubfolder + "/" + "attachmentFiles.csv");
				zipOutputStream.putNextEntry(acsv);
				for (File f : files) {
					zipOutputStream.write(f.getName().getBytes());
					zipOutputStream.write(CRLF_BYTES);
				}
				zipOutputStream.closeEntry();
				break;
				
			default:
				break;
			} // end switch
			
			// Now dump the actual files.
			for (File f : files) {
				// Entries are named by file name only, so two files with the same name in one
				// folder make ZipOutputStream throw a duplicate entry ZipException.
				ZipEntry ze = new ZipEntry(specSubfolder + "/" + f.getName());
				zipOutputStream.putNextEntry(ze);
				FileUtility.copy(f, zipOutputStream, false);
				zipOutputStream.closeEntry();
			}
		}
	}

	
}
