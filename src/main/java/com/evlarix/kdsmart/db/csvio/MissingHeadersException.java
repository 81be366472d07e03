package com.evlarix.kdsmart.db.csvio;

/**
 * A CSV heading line lacks headings that the import needs.
 */
public class MissingHeadersException extends Exception {
}
