package com.evlarix.agrofims2kdx;

import java.util.Arrays;

/**
 * The kinds of worksheet in an AgroFIMS workbook. Sheet names are mapped to these by
 * SheetNameMapping; a sheet that matches no name is IGNORED.
 */
public enum WorksheetType {
	CROP_MEASUREMENTS(Defaults.CROP_MEASUREMENTS_SHEET_NAME, true, Integer.MAX_VALUE),
	TRAITS_LIST(Defaults.TRAIT_LIST_SHEET_NAME, true, 1),
	METADATA(Defaults.METADATA_SHEET_NAME, true, 1),
	PROTOCOL(Defaults.PROTOCOL_SHEET_NAME, false, 1),
	WEATHER(Defaults.WEATHER_SHEET_NAME, false, Integer.MAX_VALUE),
	TAGS(Defaults.TAGS_SHEET_NAME, false, Integer.MAX_VALUE),
	IGNORED("Ignored", false, Integer.MAX_VALUE),
	;

	/**
	 * The types a user may choose for a sheet name: all but IGNORED.
	 */
	public static final WorksheetType[] COMBO_OPTIONS = Arrays.stream(values())
			.filter(wst -> wst != IGNORED)
			.toArray(WorksheetType[]::new);

	private final String displayName;
	private final boolean required;
	public final int maximumSheetsAllowed;

	private WorksheetType(String displayName, boolean required, int maximumSheetsAllowed) {
		this.displayName = displayName;
		this.required = required;
		this.maximumSheetsAllowed = maximumSheetsAllowed;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * A workbook without a sheet of a required type cannot be converted.
	 */
	public boolean isRequired() {
		return required;
	}
}
