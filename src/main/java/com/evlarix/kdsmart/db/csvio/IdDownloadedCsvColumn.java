/*
 * Type-level annotation kept at run time, so reflection can read its required exportAs string.
 */
package com.evlarix.kdsmart.db.csvio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface IdDownloadedCsvColumn {
	String exportAs();
}
