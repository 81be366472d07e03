/*
 * Maps trait unit names to a trait data type and validation rule, loading the mappings from a file
 * of "unit,rule" lines or, when the file is null or absent, from the built-in table. Each accepted
 * line goes into a lookup map keyed without case or spaces, and into a list of Scale entries in
 * load order. getTraitDataTypeAndValRule resolves a TraitRowInfo in a fixed order: the unit
 * mapping first, then the row's own validation rule, then defaults based on the row's declared
 * data type.
 */
package com.evlarix.agrofims2kdx.scale;

import com.evlarix.agrofims2kdx.a2k.TraitRowInfo;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.privozo.util.Check;

public class ScaleToValidation {

	public static enum Choice {
		NO_SCALE_UNIT("Don't use Scale Unit Mapping"),

		FROM_FILE("Load Scales File"),

		BUILT_IN("Use Built-in Scales");

		public final String desc;
		Choice(String s) {
			desc = s;
		}
	}

	/**
	 * Each entry is a unit, a comma, then a rule; a rule of "DATE" in any case is handled apart
	 * from rule parsing.
	 */
	private static final String[] DEFAULT_MAPPINGS = {
		"yyyy/mm/dd,DATE",
		"%,0.0 <= x <=  100.0",
		"\u00b0C,-40.0 <= x <= 160.0",
		"cm,0.00 <= x <= 100.00",
		"days,0 <= x <= 31",
		"deg,-40.0 <= x <= 160.0",
		"degree,0.0 <= x <= 360.0",
		"g,0.0 <= x <= 10000.0",
		"h,5.0 <= x <= 24.0",
		"m,0.00 <= x <= 20.00", /* metres */
		"m\u22122s\u22121,0.0 <= x <= 1000.0",
		"m2,0.000 <= x <= 10000.000",
		"Pa,0.0 <= x <= 200.0",
		"kg/ha,0.00 <= x <= 10000.00",
		"\u03bcg/g,0.000 <= x <= 1.000",
		"mm/day,0 <= x <= 2000",
		"mm/month,0 <= x <= 10000",
		"mm/year,0 <= x <= 100000",
		"km/day,0.0 <= x <= 100.0",
		"m/sec,0.0 <= x <= 400.0",
		"m/s,0.0 <= x <= 400.0",
		"h/month,0.0 <= x <= 24.0",
		"W/m2,0.0 <= x <= 2000.0",
		"Meq/100g,0.0 <= x <= 1000.0",
		"cmol/kg,0.0<= x <= 100.0",
		"ppm,0.000 <= x <= 100.000",
		};
	
	/**
	 * Keyed by toLowKey of the unit; a later line with the same normalised unit replaces the value
	 * here, while scales keeps both entries.
	 */
	private final Map<String,Pair<TraitDataType,String>> mappings = new HashMap<>();
	private List<Scale> scales = new ArrayList<>();

	/**
	 * Leaves both collections empty, so every lookup falls through to the row's own rule or
	 * declared type.
	 */
	public ScaleToValidation() {
		
	}
	
	/**
	 * Bad lines are passed to errorReport and skipped, and loading goes on with the next line.
	 */
	public ScaleToValidation(File file, Consumer<String> errorReport) throws IOException {
		if (file==null || ! file.exists()) {
			Arrays.asList(DEFAULT_MAPPINGS).forEach(s -> addMapping(s, errorReport));
		}
		else {
			try (Stream<String> lines = Files.lines(file.toPath())) {
				lines.forEach(s -> addMapping(s, errorReport));
			}
		}
	}
	
	// Called within the X.forEach() loops.
	private void addMapping(String line, Consumer<String> errorReport) {
		if (line.startsWith("#") || line.trim().isEmpty()) {
			return;
		}
		// Limit 2 splits only at the first comma: "cmol/kg,0.0<= x <= 100.0" gives key "cmol/kg"
		// and value "0.0<= x <= 100.0"; a line with no comma yields one part and is reported.
		String[] parts = line.split(",", 2);
		if (parts.length==2) {
			String key = parts[0];
			String value = parts[1];
			String lowKey = toLowKey.apply(key);
			if (value.equalsIgnoreCase("date")) {
				// This is the special case
				mappings.put(lowKey, Pair.of(TraitDataType.DATE, "DATE"));
				scales.add(new Scale(key,TraitDataType.DATE, "DATE"));
			}
			else {
				// A Left result means the rule text could not be turned into a type and rule, so
				// the whole line is reported.
				Either<String,Pair<TraitDataType,String>> either = TraitDataType.computeTraitDataTypeFromValidationRule(value);
				if (either.isLeft()) {
					errorReport.accept("Invalid specification line: " + line);
				}
				else {
					mappings.put(lowKey, either.right());
					scales.add(new Scale(key,either.right().first, either.right().second));
				}
			}
		}
		else {
			errorReport.accept("Invalid specification line: " + line);
		}
	}
	
	/**
	 * Lower-cases, then removes every space, so "Kg / Ha" and "kg/ha" share the key "kg/ha".
	 */
	private static Function<String,String> toLowKey = s -> s.toLowerCase().replaceAll(" *","");
	
	/**
	 * Returns Left with a message on failure; a Right pair holds the data type and the rule text.
	 */
	public Either<String,Pair<TraitDataType,String>> getTraitDataTypeAndValRule(TraitRowInfo tri) {
		TraitDataType tdt = null;
		// A blank declared type leaves tdt null, which accepts whatever type the unit mapping
		// gives.
		String tdt_s = tri.traitDataType.trim();
		if (!Check.isEmpty(tdt_s)) {
			try {
				tdt = TraitDataType.lookup(tdt_s);
			} catch (IllegalArgumentException e) {
				return Either.left("At " + tri.cellAddr + ": Invalid Trait Data Type '" + tri.traitDataType + "'");
			}
		}

		String lowKey = toLowKey.apply(tri.traitUnit);
	
		Pair<TraitDataType, String> pair = mappings.get(lowKey);
		if (pair!=null) {
			// A row that declares TEXT for a unit mapped to another type gets the mismatch message
			// rather than the mapping.
			if (tdt == null || tdt==pair.first) {
				return Either.right(pair);
			}
			
			return Either.left("Trait Data Type mismatch: " + tdt + " <> " + pair.first);
		}
		
		// A rule that fails to parse is returned at once; one that parses to an empty rule falls
		// through to the type defaults.
		if (!Check.isEmpty(tri.validationRule)) {
			Either<String, Pair<TraitDataType,String>> e = TraitDataType.computeTraitDataTypeFromValidationRule(tri.validationRule);
			if (e.isLeft()) {
				return e;
			}
			else if (!Check.isEmpty(e.right().second)) {
				return e;
			}
		}
		
		if (tdt!=null) {
			// If we reach this point no usable Validation Rule was found
			switch (tdt) {
			case DATE:
				return Either.right(Pair.of(tdt, "CHOICE(DATE)")); // This is a hack to get a Date TDT
			
			case TEXT:
				return Either.right(Pair.of(tdt, ""));
				
			default:
				break;
			}
			
		}
		
		// Reached when no mapping or usable rule was found and the declared type is neither DATE
		// nor TEXT; a row with no rule and no type becomes free TEXT.
		if (tri.validationRule.isEmpty() && tdt==null) {
			return Either.right(Pair.of(TraitDataType.TEXT, ""));
		}
		
		return Either.left("Unable to determine Validation Rule : " + tri.toString());
	}

	/**
	 * Keys are the normalised units, not the spelling kept in each Scale.
	 */
	public Stream<Map.Entry<String,Pair<TraitDataType,String>>> mappingsAsStream() {
		return mappings.entrySet().stream();
	}

	public int getScaleCount() {
		return scales.size();
	}

	/**
	 * Indexes run from 0 to getScaleCount()-1 in load order, and a repeated unit appears once for
	 * each line.
	 */
	public Scale getScaleAt(int i) {
		return scales.get(i);
	}
}
