package com.evlarix.kdsmart.db.entities;

import java.util.List;

/**
 * Sets what a work package carries along with its entities.
 */
public class PackageHelper {

	/**
	 * The plot keeps the list itself, so values added to it later show on the plot.
	 */
	public static void setPlotAttributeValues(Plot plot, List<PlotAttributeValue> values) {
		plot.plotAttributeValues = values;
	}
}
