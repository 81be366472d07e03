package com.evlarix.kdsmart.db.entities;

/**
 * Where (GPS latitude and longitude, in degrees) a sample was scored. Stored as the text that
 * serialise gives.
 */
public class SampleLocation {

	public final double latitude;
	public final double longitude;

	public SampleLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * "latitude,longitude", e.g. "-35.2809,149.13"; null for null.
	 */
	public static String serialise(SampleLocation loc) {
		return loc == null ? null : loc.latitude + "," + loc.longitude;
	}

	/**
	 * Reads what serialise gives; null, blank or other text gives null.
	 */
	public static SampleLocation deserialise(String s) {
		if (s != null) {
			String[] parts = s.split(",");
			if (parts.length == 2) {
				try {
					return new SampleLocation(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
				} catch (NumberFormatException e) {
					// not a location
				}
			}
		}
		return null;
	}
}
