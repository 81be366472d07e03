package com.evlarix.kdsmart.db.csvio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field exported as a CSV column. CsvHeadings sorts the columns by order(), then
 * exportAs(); a field with an empty exportAs() is not exported.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CsvColumn {
	int order();
	String exportAs();
	/**
	 * Joins the items of a Collection field; "|" as PlotOrSpecimen.parseCommentLabelsFrom splits.
	 */
	String listSeparator() default "|";
}
