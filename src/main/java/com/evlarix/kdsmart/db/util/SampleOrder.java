/*
 * Three ordering choices for samples; each name spells out its sort keys.
 */
package com.evlarix.kdsmart.db.util;

public enum SampleOrder {
	ALL_UNORDERED,
	ONLY_PLOTS_BY_PLOT_ID_THEN_TRAIT_ID_THEN_INSTANCE_NUMBER_ORDER,
	ALL_BY_PLOT_ID_THEN_TRAIT_ID_THEN_INSTANCE_NUMBER_ORDER_THEN_SPECIMEN_NUMBER,
}
