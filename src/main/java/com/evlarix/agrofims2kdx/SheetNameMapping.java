/*
 * Maps worksheet names to WorksheetType values. It is built from a sorted map of type to name
 * lists: the defaults, a supplied map, or a text file of "TYPE:name" lines. The constructor
 * normalises each name and files it either as a prefix, when the lowercased normalised form ends
 * in "-", or as a full name. It keeps the raw accepted names per type for getInputNameFor,
 * forEachEntry and printOn. getTypeAndBaseName checks the prefixes first, then the full names, and
 * falls back to IGNORED; lookup keeps only the type.
 */
package com.evlarix.agrofims2kdx;

import com.evlarix.agrofims2kdx.a2k.Mapping;
import com.evlarix.util.Check;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;
import com.evlarix.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

public class SheetNameMapping implements Mapping {

	
	public static SheetNameMapping getDefaultMapping() {
		SortedMap<WorksheetType,List<String>> map = new TreeMap<>();
		Util.addListEntry(map, WorksheetType.CROP_MEASUREMENTS, Defaults.CROP_MEASUREMENTS_SHEET_NAME_PREFIXES);
		Util.addListEntry(map, WorksheetType.CROP_MEASUREMENTS, Defaults.CROP_MEASUREMENTS_SHEET_NAMES);
		Util.addListEntry(map, WorksheetType.TRAITS_LIST, Defaults.TRAITS_SHEET_NAMES);
		Util.addListEntry(map, WorksheetType.METADATA, "Metadata"); 
		Util.addListEntry(map, WorksheetType.PROTOCOL, "Protocol"); 
		Util.addListEntry(map, WorksheetType.WEATHER,  "Weather");
		Util.addListEntry(map, WorksheetType.TAGS,     "Tags");
		// No read errors are passed for the built-in names; duplicate prefixes found by the
		// constructor are still recorded as errors.
		return new SheetNameMapping(map, null);
	}
	
	public static SheetNameMapping createFrom(SortedMap<WorksheetType,List<String>> map) {
		return new SheetNameMapping(map, null);
	}
	
	/**
	 * Reads one name per line, skipping blank and "#" lines. The first malformed line, unknown
	 * type or I/O failure returns Left, and no mapping is built.
	 */
	public static Either<Exception,SheetNameMapping> readFrom(File file) {
		SortedMap<WorksheetType,List<String>> map = new TreeMap<>();
		List<String> errors = new ArrayList<>();
		
		try (BufferedReader br = Files.newBufferedReader(file.toPath())) {
			String line;
			while (null != (line = br.readLine())) {
				line = line.trim();
				if (! line.isEmpty()
						&& ! line.startsWith("#")) {
					//   WorksheetType : string
					String [] parts = line.split(":", 2);
					// The split limit of 2 keeps later colons in the name, so "METADATA:a:b" gives
					// type METADATA and name "a:b". Spaces around the colon are not trimmed, so
					// "METADATA : x" makes valueOf fail on "METADATA ".
					if (parts.length < 2) {
						return Either.left(new Exception("Missing ':' in line: '"+line+"'"));
					}
					try {
						WorksheetType wst = WorksheetType.valueOf(parts[0]);
						Util.addListEntry(map, wst, parts[1]);
					} catch(IllegalArgumentException e) {
						return Either.left(new Exception("Invalid WorksheetType: '"+parts[0]+"'"));
					}
				}
			}
		} catch(IOException e) {
			return Either.left(e);
		}
		
		// The list passed here is always empty; duplicates are added by the constructor.
		return Either.right(new SheetNameMapping(map, errors));
	}
	
	/**
	 * Keys of both maps are normalised, lowercased names; prefix keys end in "-".
	 */
	private final Map<String,WorksheetType> typeByLowprefix = new HashMap<>();
	private final Map<String,WorksheetType> typeByLowname = new HashMap<>();
	private final SortedMap<WorksheetType,List<String>> inputsByType = new TreeMap<>();
	private final List<String> errors = new ArrayList<>();
	
	private SheetNameMapping(SortedMap<WorksheetType,List<String>> sheetNamesByType, List<String> readErrors) {
	
		if (readErrors != null) {
			errors.addAll(readErrors);
		}
		
		sheetNamesByType.forEach((wst,list) -> {
			list.forEach(name -> {
				// Error count before this name, so a name rejected below is left out of
				// inputsByType.
				int errorCount = errors.size();
				String normalised = Util.removeNonWordChars(name);
				String lowname = normalised.toLowerCase();
				
				// A duplicate prefix is an error and is dropped. A duplicate full name keeps its
				// first type without an error, yet the raw name is still listed under the later
				// type.
				if (lowname.endsWith("-")) {
					if (typeByLowprefix.containsKey(lowname)) {
						errors.add(String.format("%s already specified for sheet name prefix '%s' (as '%s')", 
								wst.name(),
								name,
								normalised));
					} else {
						typeByLowprefix.put(lowname,  wst);
					}
				} else {
					if (typeByLowname.containsKey(lowname)) {
						// Ignore...
					} else {
						typeByLowname.put(lowname,  wst);
					}
				}
				if (errors.size() == errorCount) {
					Util.addListEntry(inputsByType, wst, name);
				}
			});
		});
	}
	

	@Override
	public boolean hasErrors() {
		return ! errors.isEmpty();
	}

	@Override
	public List<String> getErrors() {
		return errors;
	}

	/**
	 * Returns the first accepted name for the type, or the type's display name when none was
	 * given.
	 */
	public String getInputNameFor(WorksheetType wst) {
		List<String> list = inputsByType.get(wst);
		if (Check.isEmpty(list)) {
			return wst.getDisplayName();
		}
		return list.get(0);
	}
	
	public void forEachEntry(BiConsumer<WorksheetType,String> action) {
		inputsByType.forEach((wst, list) -> {
			list.forEach((s) -> {
				action.accept(wst, s);
			});
		});
	}

	public Pair<WorksheetType,String> getTypeAndBaseName(String sheetName) {
		String lowNormalised = Util.removeNonWordChars(sheetName.toLowerCase());
		
		// The prefix map is a HashMap, so when several prefixes match, which one wins depends on
		// its iteration order.
		Optional<Map.Entry<String, WorksheetType>> optPrefix = typeByLowprefix.entrySet().stream().filter((e) -> {
			return lowNormalised.startsWith(e.getKey());
		}).findFirst();
		
		if (optPrefix.isPresent()) {
			// The base name is the raw sheet name after the prefix; rawPrefixEnd turns the
			// normalised prefix length back into a raw index.
			return Pair.of(
					optPrefix.get().getValue(),
					sheetName.substring(rawPrefixEnd(sheetName, optPrefix.get().getKey().length())));
		}
		
		Optional<Map.Entry<String, WorksheetType>> optFull = typeByLowname.entrySet().stream().filter((e) -> {
			return lowNormalised.equalsIgnoreCase(e.getKey());
		}).findFirst();
		
		if (optFull.isPresent()) {
			return Pair.of(optFull.get().getValue(), sheetName);
		}
		return Pair.of(WorksheetType.IGNORED, sheetName);
	}

	/**
	 * Returns the smallest i whose raw head, lowercased and normalised, reaches normalisedLength.
	 * For "Plot-A" with a 5-character prefix, if normalisation leaves "plot-" unchanged, i is 5
	 * and the base is "A". If the length is never reached, the full length is returned and the
	 * base is empty.
	 */
	private static int rawPrefixEnd(String sheetName, int normalisedLength) {
		for (int i = 0; i < sheetName.length(); i++) {
			if (Util.removeNonWordChars(sheetName.substring(0, i).toLowerCase()).length() >= normalisedLength) {
				return i;
			}
		}
		return sheetName.length();
	}

	public WorksheetType lookup(String sheetName) {
		Pair<WorksheetType,String> pair = getTypeAndBaseName(sheetName);
		return pair.first;
	}
	
	public void printOn(PrintStream ps) {
		inputsByType.forEach((wst, list) -> {
			list.forEach(str -> {
				// Writes the same TYPE:name form that readFrom parses, listing only accepted
				// names.
				ps.println(String.format("%s:%s", wst.name(), str));
			});
		});
	}

}
