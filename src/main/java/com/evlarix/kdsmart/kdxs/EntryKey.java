/*
 * Names the entries of an export package, each tied to a fixed file name.
 */
package com.evlarix.kdsmart.kdxs;

public enum EntryKey {
	DB_VERSION("databaseVersion.txt"),
	TAGS("tags.json"),
	TRAITS("traits.json"),
	TRAIT_INSTANCES("traitInstances.json"),
	PLOTS("plots.json"),
	PLOT_ATTRIBUTE_VALUES("plotAttributeValues.json"),
	SAMPLES("samples.json"),
	SPECIMENS("specimens.json"),
	TRIAL_INFO("trialInfo.json");
	
	public static final String DATABASE_VERSION_FOLDER = "databaseVersion";
	public static final String EXPORT_VERSION_FOLDER = "exportVersion";
	public static final String KDSMART_VERSION_CODE_FOLDER = "kdsmartVersion";
	
	public final String filename;

	private EntryKey(String fn) {
		// The leading slash is stored with the name, so TAGS.filename is "/tags.json".
		filename = "/" + fn;
	}
	
}
