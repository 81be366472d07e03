package com.evlarix.kdsmart.db.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that WorkPackageImporter copies from an imported entity into an empty database
 * field. value() names the field in the importer's warnings.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CopyOnImport {
	String value();
}
