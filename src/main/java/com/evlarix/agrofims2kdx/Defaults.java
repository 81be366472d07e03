/*
 * Holds fixed worksheet names: single names for the crop measurements, metadata, protocol,
 * weather, trait list and tags sheets, plus arrays of crop-measurement sheet names, their
 * hyphen-ended prefixes and two spellings of the trait sheet name.
 */
package com.evlarix.agrofims2kdx;

public class Defaults {

	public static final String CROP_MEASUREMENTS_SHEET_NAME = "Crop Measurements";

	public static final String METADATA_SHEET_NAME = "Metadata";
	public static final String PROTOCOL_SHEET_NAME = "Protocol";

	public static final String WEATHER_SHEET_NAME = "Weather";
	public static final String TRAIT_LIST_SHEET_NAME = "Trait List";

	public static final String TAGS_SHEET_NAME = "Tags";

	private Defaults() {}
	
	/**
	 * Each entry ends with a hyphen, unlike the bare names in the next array.
	 */
	public static final String[] CROP_MEASUREMENTS_SHEET_NAME_PREFIXES = new String[] {
			"Crop_Measurements-",
			"Harvest-",
			"Phenology-",
			"Planting-" };

	public static final String[] CROP_MEASUREMENTS_SHEET_NAMES = new String[] {
			"Crop_Measurements",
			"Harvest",
			"Phenology",
			"Planting",
			"Fertilizer Management",
			"Irrigation",
			"Mulch_Management",
			"Planting_transplanting",
			"Residue Management",
			"Seedbed Preparation",
			"Soil",
			"Weeding",
		};

	public static final String[] TRAITS_SHEET_NAMES = new String[] { "Trait List", "Traits List" };
}
