/*
 * In-memory form of an imported work package. It holds the raw zip and its attachment entries, the
 * version numbers and entity lists read from the package, and bundle maps by name. It also holds
 * values computed during import, such as the database trial, the new trial id, errors and
 * warnings. Fields marked transient are skipped by Java serialization. report prints a
 * human-readable summary of the contents to a PrintWriter.
 */
package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.kdxs.wpsupp.CombinedPlotStore;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class WorkPackage {
	
	// Particular to this implementation
	public final transient ZipFile zipFile;
	/**
	 * Filled while reading the zip; final, so the list is only ever added to, never replaced.
	 */
	public final transient List<ZipEntry> attachmentEntries = new ArrayList<>();
	/**
	 * Keyed first by plot identifier and then by specimen number, giving the attachment files for
	 * that plot or specimen.
	 */
	public final transient Map<String, Map<Integer,List<File>>> specimenNumberAttachmentsByPlotIdent = new HashMap<>();
	
	// In the root folder
	public int exportVersion;
	public int databaseVersion;
	public int kdsmartVersion;
	/**
	 * Optional name of the program that wrote the package.
	 */
	public String packageCreator;
	
	public TrialInfo trialInfo;

	public List<Tag> tags;
	public List<Trait> traits;
	public List<TraitInstance> traitInstances;
	public List<Plot> plots;
	public List<PlotAttributeValue> plotAttributeValues;
	public List<Specimen> specimens;
	
	// Sensor Data
	public List<SampleImpl> samples;

	// Bundles, by bundle name
	public Map<String, List<Trait>> traitBundleMap;
	public Map<String, List<Tag>> tagBundleMap;
	/**
	 * The value is the trial's name.
	 */
	public Map<String, String> trialBundleMap;
	
	// Computed

	public transient Trial databaseTrial;
	/**
	 * Boxed so it stays null until the import has produced a trial id.
	 */
	public transient Integer newTrialId;

	/**
	 * Both lists start empty and are only appended to. report prints errors but not warnings.
	 */
	public final transient List<String> errors = new ArrayList<String>();
	public final transient List<String> warnings = new ArrayList<String>();

	public transient CombinedPlotStore combinedPlotStore;
	
	public WorkPackage() {
		this(null);
	}
	
	public WorkPackage(ZipFile zf) {
		zipFile = zf;
	}

	/**
	 * Prints "null" for a missing list rather than 0, so an absent section can be told apart from
	 * an empty one.
	 */
	private void printListSize(PrintWriter ps, String prefix, List<?> list) {
		ps.println(prefix + (list == null ? "null" : String.valueOf(list.size())));
	}

	public void report(PrintWriter ps) {
		ps.println("==== Contents of " + zipFile.getName() + " =======");
		ps.println("Trial Name: " + (trialInfo == null ? "null" : trialInfo.trial.getTrialName()));
		
		printListSize(ps, "Tags: ", tags);
		printListSize(ps, "Traits: ", traits);
		
		// Trait names are wrapped in lines. Because count resets to 0 and then counts on, the
		// first line holds 7 names and each later line holds 8: the 8th name starts line two and
		// the 16th starts line three.
		if (traits != null) {
			ps.print(" ");
			int count = 0;
			for (Trait t : traits) {
				++count;
				if (count % 8 == 0) {
					ps.println();
					ps.print(" ");
					count = 0;
				}
				ps.print(" [" + t.getTraitName() + "]");
			}
			// Ends the last partial line. With no traits only the leading space is printed.
			if (!traits.isEmpty()) {
				ps.println();
			}
		}
		
		printListSize(ps, "Trait Instances: ", traitInstances);
		printListSize(ps, "Plots: ", plots);
		printListSize(ps, "Specimens: ", specimens);
		printListSize(ps, "Samples: ", samples);
		
		if (specimenNumberAttachmentsByPlotIdent.isEmpty()) {
			ps.println("Attachments: NONE");
		}
		else {
			ps.println("Attachments:");
			List<String> plotIdents = new ArrayList<>(specimenNumberAttachmentsByPlotIdent.keySet());
			// Plot identifiers and specimen numbers are sorted so the listing order does not
			// depend on HashMap order.
			Collections.sort(plotIdents);
			 
			for (String plotIdent : plotIdents) {
				Map<Integer, List<File>> specimenNumberFiles = specimenNumberAttachmentsByPlotIdent.get(plotIdent);
				if (specimenNumberFiles == null) continue;
				
				List<Integer> specimenNumbers = new ArrayList<>(specimenNumberFiles.keySet());
				Collections.sort(specimenNumbers);
				for (Integer specimenNumber : specimenNumbers) {
					List<File> files = specimenNumberFiles.get(specimenNumber);
					
					// Entries whose number denotes the plot itself are labelled by plot only, and
					// others add the specimen number, for example "  Plot_A1, Spec#3".
					String desc = PlotOrSpecimen.isSpecimenNumberForPlot(specimenNumber) 
							?  "  Plot_"+plotIdent
							:  "  Plot_"+plotIdent+", Spec#"+specimenNumber;
					
					// A single file is printed inline. Larger lists wrap like the trait list, but
					// with 3 names on the first line and 4 on each later one.
					if (files.size() == 1) {
						ps.println(desc + ": " + files.get(0).getName());
					}
					else {
						ps.println(desc + ":");
						ps.print(" ");
						int count = 0;
						for (File f : files) {
							++count;
							if (count % 4 == 0) {
								ps.println();
								ps.print(" ");
								count = 0;
							}
							ps.print(" [" + f.getName() + "]");
						}
						if (!files.isEmpty()) {
							ps.println();
						}
					}
				}
			}
		}
		
		if (!errors.isEmpty()) {
			ps.println("= = = = ERRORS: " + errors.size());
			for (String err : errors) {
				ps.println(err);
			}
			ps.println("- - - - - - - - - - - - - - -");
		}

		// Flushes so the whole report appears even if the caller never flushes the writer.
		ps.flush();
	}
}
