package com.evlarix.kdsmart.db.entities;

/**
 * How the trials of a trial bundle are laid out, kept as the text TrialBundleLayoutPersister
 * stores.
 */
public class TrialBundleLayout {

	private final String layout;

	public TrialBundleLayout(String layout) {
		this.layout = layout;
	}

	/**
	 * Null for null.
	 */
	public static String serialise(TrialBundleLayout tbl) {
		return tbl == null ? null : tbl.layout;
	}

	public static TrialBundleLayout deserialise(String s) {
		return new TrialBundleLayout(s);
	}
}
