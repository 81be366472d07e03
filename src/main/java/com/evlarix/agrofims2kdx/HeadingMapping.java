/*
 * Maps the constants of five heading groups (metadata headings, metadata parameters, protocol
 * headings, tag headings and trait-list headings) to the spreadsheet text expected for them. A
 * mapping comes either from getDefaultMapping, which sets one text per constant in code, or from
 * readFrom, which parses a sectioned text file and records recoverable problems as error strings.
 * Both paths fill sorted maps that the constructor wraps in one HeadingOrParamValues per group,
 * all reporting into a single shared error list. The lookup, iteration and getAllHeadings methods
 * delegate to those wrappers, and missingAsMessage turns missing constants back into quoted
 * heading text.
 */
package com.evlarix.agrofims2kdx;

import com.evlarix.agrofims2kdx.a2k.HeadingGroup;
import com.evlarix.agrofims2kdx.a2k.HeadingOrParam;
import com.evlarix.agrofims2kdx.a2k.HeadingOrParamValues;
import com.evlarix.agrofims2kdx.a2k.Mapping;
import com.evlarix.agrofims2kdx.a2k.MetaParameter;
import com.evlarix.agrofims2kdx.a2k.MetadataHeading;
import com.evlarix.agrofims2kdx.a2k.ProtocolHeading;
import com.evlarix.agrofims2kdx.a2k.TagHeading;
import com.evlarix.agrofims2kdx.a2k.TraitListHeading;
import com.evlarix.util.Either;
import com.evlarix.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class HeadingMapping implements Mapping {
	
	/**
	 * Builds the built-in mapping with exactly one heading text per listed constant; only five
	 * MetaParameter constants get an entry, and passing null read errors means the error list
	 * starts empty.
	 */
	static public HeadingMapping getDefaultMapping() {

		SortedMap<MetadataHeading,List<String>> mhMap = new TreeMap<>();

		Util.addListEntry(mhMap, MetadataHeading.PARAMETER, "Parameter");
		Util.addListEntry(mhMap, MetadataHeading.VALUE, "Value");


		SortedMap<MetaParameter,List<String>> mpMap = new TreeMap<>();

		Util.addListEntry(mpMap, MetaParameter.TRIAL_NAME, "Experiment ID");
		Util.addListEntry(mpMap, MetaParameter.TRIAL_TYPE, "Type of experiment");
		Util.addListEntry(mpMap, MetaParameter.TRIAL_NOTE, "Experiment Objective");
		Util.addListEntry(mpMap, MetaParameter.PLANTING_DATE, "Experiment start date");
		Util.addListEntry(mpMap, MetaParameter.END_DATE, "Experiment end date");

		
		SortedMap<ProtocolHeading,List<String>> phMap = new TreeMap<>();

		Util.addListEntry(phMap, ProtocolHeading.CROP, "Crop");
		Util.addListEntry(phMap, ProtocolHeading.TRAIT_NAME, "TraitName");
		Util.addListEntry(phMap, ProtocolHeading.VALUE, "Value");
		Util.addListEntry(phMap, ProtocolHeading.TRAIT_UNIT, "TraitUnit");
		
		SortedMap<TraitListHeading,List<String>> thMap = new TreeMap<>();

		Util.addListEntry(thMap, TraitListHeading.CROP, "Crop");
		Util.addListEntry(thMap, TraitListHeading.GROUP, "Group");
		Util.addListEntry(thMap, TraitListHeading.SUB_GROUP, "Subgroup");
		Util.addListEntry(thMap, TraitListHeading.MEASUREMENT, "Measurement");
		Util.addListEntry(thMap, TraitListHeading.TRAIT_NAME, "TraitName");
		Util.addListEntry(thMap, TraitListHeading.DESCRIPTION, "Description");
		Util.addListEntry(thMap, TraitListHeading.TIMING, "Timing");
		Util.addListEntry(thMap, TraitListHeading.TIMING_VALUE, "Timing value");
		
		Util.addListEntry(thMap, TraitListHeading.SOIL_DEPTH, "SoilDepth");
		Util.addListEntry(thMap, TraitListHeading.DEPTH_UNIT, "DepthUnit");
		Util.addListEntry(thMap, TraitListHeading.TRAIT_ALIAS, "TraitAlias");
		Util.addListEntry(thMap, TraitListHeading.VARIABLE_ID, "VariableId");
		
		Util.addListEntry(thMap, TraitListHeading.TRAIT_UNIT, "TraitUnit");
		
		Util.addListEntry(thMap, TraitListHeading.TRAIT_LEVEL, "TraitLevel");
		Util.addListEntry(thMap, TraitListHeading.MEASURES_PER_SEASON, "NumberOfMeasurementsPerSeason");
		Util.addListEntry(thMap, TraitListHeading.MEASURES_PER_PLOT, "NumberOfMeasurementsPerPlot");
		
		Util.addListEntry(thMap, TraitListHeading.TRAIT_DATA_TYPE, "TraitDataType");
		Util.addListEntry(thMap, TraitListHeading.TRAIT_VALIDATION, "TraitValidation");

		SortedMap<TagHeading,List<String>> tagMap = new TreeMap<>();

		Util.addListEntry(tagMap, TagHeading.LABEL, "Label");
		Util.addListEntry(tagMap, TagHeading.DESCRIPTION, "Description");

		
		return new HeadingMapping(mhMap,mpMap,phMap,tagMap,thMap,null);
	}
	
	/**
	 * Prints the groups in a fixed order (metadata, parameter, protocol, tag, trait), each
	 * labelled with its HeadingGroup type name.
	 */
	public void printOn(PrintStream ps) {
		metadataHeadingMapping.printOn(ps, HeadingGroup.METADATA.getTypeName());
		metaparamMapping.printOn(ps, HeadingGroup.PARAMETER.getTypeName());
		protocolHeadingMapping.printOn(ps, HeadingGroup.PROTOCOL.getTypeName());
		tagHeadingMapping.printOn(ps, HeadingGroup.TAG.getTypeName());
		traitListHeadingMapping.printOn(ps, HeadingGroup.TRAIT.getTypeName());
	}
	
	/**
	 * Reads lines of the form CONSTANT:heading grouped under [section] lines; a constant may
	 * appear several times to collect several headings. A bad section line, an unknown section or
	 * an I/O failure returns a left Exception, while unknown constants, lines without a colon and
	 * missing required entries only add errors, so a right result can still have hasErrors() true.
	 */
	static public Either<Exception,HeadingMapping> readFrom(File file) {
		final List<String> errors = new ArrayList<>();
		final SortedMap<MetadataHeading,List<String>> mhMap = new TreeMap<>();
		final SortedMap<MetaParameter,List<String>> mpMap = new TreeMap<>();
		final SortedMap<ProtocolHeading,List<String>> phMap = new TreeMap<>();
		final SortedMap<TagHeading,List<String>> tagMap = new TreeMap<>();
		final SortedMap<TraitListHeading,List<String>> thMap = new TreeMap<>();

		HeadingGroup which = null;
		try (BufferedReader br = Files.newBufferedReader(file.toPath())) {
			
			String line;
			
			Pattern sectionPattern = Pattern.compile("^\\[(.*)\\]$");

			while (null != (line=br.readLine())) {
				// Only the whole line is trimmed, so in "CROP: Crop" the heading stored is " Crop"
				// with its leading space, and "CROP :Crop" fails valueOf on "CROP ".
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue; // skip it
				}
				
				// Before any section has been seen, every content line must be a section header;
				// afterwards, any line starting with "[" must match the full [name] form, so
				// "[Foo" stops the read.
				if (which == null || line.startsWith("[")) {
					Matcher m = sectionPattern.matcher(line);
					if (!m.matches()) {
						return Either.left(new Exception(
								"Expecting [sectionName] but got '" + line + "'"));
					}
					String ename = m.group(1);
					which = HeadingGroup.lookup(ename);
					if (which == null) {
						String names = Arrays.asList(HeadingGroup.values()).stream()
								.map(HeadingGroup::getTypeName)
								.collect(Collectors.joining(", "));
						return Either.left(new Exception(
								"Invalid section: '" + ename + "'\nMust be one of " + names));
					}
					continue;
				}
				
				// The limit of 2 splits only on the first colon, so "X:a:b" gives constant "X" and
				// heading "a:b".
				String[] parts = line.split(":", 2);
				if (parts.length < 2) {
					errors.add("Expecting CONSTANT:heading but got '" + line + "'");
					continue;
				}
				
				try {
					// Each case ends with continue, which moves on to the next line of the while
					// loop; control reaches the throw only for a HeadingGroup constant with no
					// case here.
					switch (which) {
					case METADATA:
						MetadataHeading mh = MetadataHeading.valueOf(parts[0]);
						Util.addListEntry(mhMap, mh, parts[1]);
						continue;
						
					case PARAMETER:
						MetaParameter mp = MetaParameter.valueOf(parts[0]);
						Util.addListEntry(mpMap, mp, parts[1]);
						continue;

					case PROTOCOL:
						ProtocolHeading ph = ProtocolHeading.valueOf(parts[0]);
						Util.addListEntry(phMap, ph, parts[1]);
						continue;
					
					case TAG:
						TagHeading tagh = TagHeading.valueOf(parts[0]);
						Util.addListEntry(tagMap, tagh, parts[1]);
						continue;
					
					case TRAIT:
						TraitListHeading th = TraitListHeading.valueOf(parts[0]);
						Util.addListEntry(thMap, th, parts[1]);
						continue;

					}
					throw new RuntimeException("Unhandled: " + which);
				}
				catch (IllegalArgumentException e) {
					// valueOf rejected the text before the colon; which is non-null here because
					// any content line before a section has already returned.
					errors.add("Invalid " + which.getTypeName() + ": '" + parts[0] + "'");
				}
				
			}
		}
		catch (IOException e) {
			return Either.left(e);
		}		
		
		// Every MetadataHeading, ProtocolHeading and TagHeading constant must appear, but
		// MetaParameter and TraitListHeading only need their requiredValues().
		checkMissing(MetadataHeading.values(), mhMap.keySet(), MetadataHeading::name, (s) -> errors.add(s));
		checkMissing(MetaParameter.requiredValues(), mpMap.keySet(), MetaParameter::name, (s) -> errors.add(s));
		checkMissing(ProtocolHeading.values(), phMap.keySet(), ProtocolHeading::name, (s) -> errors.add(s));
		checkMissing(TagHeading.values(), tagMap.keySet(), TagHeading::name, (s) -> errors.add(s));
		checkMissing(TraitListHeading.requiredValues(), thMap.keySet(), TraitListHeading::name, (s) -> errors.add(s));
		
		return Either.right(new HeadingMapping(mhMap, mpMap, phMap, tagMap, thMap, errors));
	}
	
	/**
	 * Removes the seen constants from a copy of the required ones and reports what is left as one
	 * error; for example, a metadata section with only PARAMETER yields "Missing required entries
	 * for: VALUE". With several missing names the order follows the HashSet and is not fixed.
	 */
	private static <X> void checkMissing(
			X[] array,
			Set<X> seen,
			Function<X,String> getName,
			Consumer<String> addError) {
		Set<X> set = new HashSet<>(Arrays.asList(array));
		set.removeAll(seen);
		if (!set.isEmpty()) {
			addError.accept(set.stream()
					.map(getName)
					.collect(Collectors.joining(",","Missing required entries for: ","")));
		}
	}

	/*--------------------------------------------------------------*/
	
	private final HeadingOrParamValues<MetadataHeading> metadataHeadingMapping;
	/**
	 * One wrapper per heading group, each built from the matching sorted map of constant to
	 * heading texts.
	 */
	private final HeadingOrParamValues<MetaParameter> metaparamMapping;
	private final HeadingOrParamValues<ProtocolHeading> protocolHeadingMapping;
	private final HeadingOrParamValues<TraitListHeading> traitListHeadingMapping; 
	private final HeadingOrParamValues<TagHeading> tagHeadingMapping; 

	/**
	 * Initialized before the constructor body runs, so the errors::add callbacks handed to the
	 * wrappers already have a list to write into.
	 */
	private final List<String> errors = new ArrayList<>();

	protected HeadingMapping(
			SortedMap<MetadataHeading,List<String>> mdataHeadings,
			SortedMap<MetaParameter,List<String>> mparamHeadings,
			SortedMap<ProtocolHeading,List<String>> pHeadings,
			SortedMap<TagHeading,List<String>> tagHeadings,
			SortedMap<TraitListHeading,List<String>> tlHeadings,
			List<String> readErrors) {
		
		// Read errors are copied first, so any errors the wrappers report while being built are
		// appended after them.
		if (readErrors != null) {
			this.errors.addAll(readErrors);
		}
		
		this.metadataHeadingMapping = new HeadingOrParamValues<MetadataHeading>(
				MetadataHeading.class, MetadataHeading::name, mdataHeadings,
				errors::add);
		
		this.metaparamMapping = new HeadingOrParamValues<MetaParameter>(MetaParameter.class, MetaParameter::name, mparamHeadings, errors::add);

		this.protocolHeadingMapping = new HeadingOrParamValues<ProtocolHeading>(ProtocolHeading.class, ProtocolHeading::name, pHeadings, errors::add);

		this.tagHeadingMapping = new HeadingOrParamValues<TagHeading>(TagHeading.class, TagHeading::name, tagHeadings, errors::add);

		this.traitListHeadingMapping = new HeadingOrParamValues<TraitListHeading>(TraitListHeading.class, TraitListHeading::name, tlHeadings, errors::add);

	}

	@Override
	public boolean hasErrors() {
		return ! errors.isEmpty();
	}
	@Override
	public List<String> getErrors() {
		// Returns the live list rather than a copy, so callers see and can change the same list.
		return errors;
	}

	/*--------------------------------------------------------------*/

	public void forEachMetadataHeadingEntry(BiConsumer<MetadataHeading,String> action) {
		metadataHeadingMapping.forEachEntry(action);
	}
	public MetadataHeading lookupMetadataHeading(String name) {
		return metadataHeadingMapping.lookup(name);
	}
	
	public Map<HeadingOrParam,String[]> getAllMetadataHeadingHeadings() {
		return metadataHeadingMapping.getAllHeadings();
	}
	
	/*--------------------------------------------------------------*/
	
	public void forEachMetaParameterEntry(BiConsumer<MetaParameter,String> action) {
		metaparamMapping.forEachEntry(action);
	}
	
	public MetaParameter lookupMetaParameter(String name) {
		return metaparamMapping.lookup(name);
	}

	/*--------------------------------------------------------------*/

	public void forEachProtocolHeadingEntry(BiConsumer<ProtocolHeading,String> action) {
		protocolHeadingMapping.forEachEntry(action);
	}
	public ProtocolHeading lookupProtocolHeading(String name) {
		return protocolHeadingMapping.lookup(name);
	}
	public Map<HeadingOrParam,String[]> getAllProtocolHeadings() {
		return protocolHeadingMapping.getAllHeadings();
	}
	
	/*--------------------------------------------------------------*/


	public void forEachTagHeadingEntry(BiConsumer<TagHeading,String> action) {
		tagHeadingMapping.forEachEntry(action);
	}
	public TagHeading lookupTagHeading(String name) {
		return tagHeadingMapping.lookup(name);
	}

	
	public Map<HeadingOrParam,String[]> getAllTagHeadings() {
		return tagHeadingMapping.getAllHeadings();
	}
	
	/*--------------------------------------------------------------*/

	public String getTraitListHeadingFor(TraitListHeading tlh) {
		// Returns the first configured heading; tlh must have a non-empty heading array in the
		// mapping, since there is no fallback here.
		return traitListHeadingMapping.getAllHeadings().get(tlh)[0];
	}
	public String invalidTraitListHeadingValue(TraitListHeading tlh, String value) {
		return invalidTraitListHeadingValue(tlh, value, "");
	}
	/**
	 * Formats a validation message using the first heading for tlh, falling back to its constant
	 * name; e.g. heading "TraitDataType", value "foo" and no suffix give "Invalid 'TraitDataType'
	 * = 'foo'".
	 */
	public String invalidTraitListHeadingValue(TraitListHeading tlh, String value, String optionalSuffix) {
		if (null == optionalSuffix) {
			optionalSuffix = "";
		}
		
		String[] hdgs = traitListHeadingMapping.getAllHeadings().get(tlh);
		return String.format("Invalid '%s' = '%s'%s", 
			(hdgs==null || hdgs.length < 1) ? tlh.name() : hdgs[0],
			value,
			optionalSuffix);
	}

	public void forEachTraitListHeadingEntry(BiConsumer<TraitListHeading,String> action) {
		traitListHeadingMapping.forEachEntry(action);
	}
	public TraitListHeading lookupTraitListHeading(String name) {
		return traitListHeadingMapping.lookup(name);
	}
	
	public Map<HeadingOrParam,String[]> getAllTraitListHeadingHeadings() {
		return traitListHeadingMapping.getAllHeadings();
	}

	/*--------------------------------------------------------------*/
	
	public String missingAsMessage(Collection<? extends HeadingOrParam> missing, 
			String delim, String prefix, String suffix)
	{
		Map<? extends HeadingOrParam, String[]> mapping;
		Iterator<? extends HeadingOrParam> iterator = missing.iterator();
		if (iterator.hasNext()) {
			HeadingOrParam hop = iterator.next();
			
			switch (hop.getHeadingOrParamType()) {
			case METADATA:
				mapping = getAllMetadataHeadingHeadings();
				break;
			
			case META_PARAMETER:
				// Goes to the field directly because this class offers no getAll method for
				// parameters.
				mapping = metaparamMapping.getAllHeadings();
				break;
					
			case PROTOCOL:
				mapping = getAllProtocolHeadings();
				break;
				
			case TAG:
				mapping = getAllTagHeadings();
				break;
			case TRAIT_LIST:
				mapping = getAllTraitListHeadingHeadings();
				break;
				
			default:
				throw new RuntimeException("Unhandled: " + hop.getHeadingOrParamType());
			}
		}
		else {
			// An empty collection never reaches the static overload and produces prefix + "Nothing
			// is missing" + suffix.
			return prefix + "Nothing is missing" + suffix;
		}
		
		return missingAsMessage(missing, mapping, delim, prefix, suffix);
	}
	
	/**
	 * Quotes each missing item's first heading, or its getName() when it has no heading, and joins
	 * them; with the default protocol mapping, CROP and TRAIT_UNIT with delim ", " and prefix
	 * "Missing: " give "Missing: 'Crop', 'TraitUnit'" plus the suffix.
	 */
	static public String missingAsMessage(
			Collection<? extends HeadingOrParam> missing, 
			Map<? extends HeadingOrParam,String[]> mapping,
			String delim, String prefix, String suffix)
	{
		return missing.stream()
		.map(hp -> {
			String[] headings = mapping.get(hp);
			String heading;
			if (headings == null || headings.length <= 0) {
				heading = hp.getName();
			}
			else {
				heading = headings[0];
			}
			return  "\'" + heading + "\'";
		})
		.collect(Collectors.joining(delim, prefix, suffix));
	}
}
