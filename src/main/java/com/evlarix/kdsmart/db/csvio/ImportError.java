/*
 * Carries the description of a failed or cancelled CSV import and renders it as one message. Every
 * constructor funnels into the five-argument one, leaving unsupplied parts null, and toString
 * writes only the parts that are present, so callers may pass any subset of line, heading, value
 * and cause.
 */
package com.evlarix.kdsmart.db.csvio;

/**
 * Why an import stopped: the line (0 when no single line is at fault), the heading and value
 * when known, and the cause.
 */
public class ImportError {

	/**
	 * A positive value prints as "Line#n"; zero or less leaves the line out of toString.
	 */
	public final int lineNumber;
	public final ImportAsHeading importAsHeading;
	public final String message;
	public final String value;
	public final Throwable cause;

	public ImportError(int lineNumber, ImportAsHeading iasHdg, String message, String value, Throwable cause) {
		this.lineNumber = lineNumber;
		this.importAsHeading = iasHdg;
		this.message = message;
		this.value = value;
		this.cause = cause;
	}

	public ImportError(int lineNumber, String message) {
		this(lineNumber, null, message, null, null);
	}

	public ImportError(int lineNumber, String message, String value) {
		this(lineNumber, null, message, value, null);
	}

	public ImportError(int lineNumber, String message, Throwable cause) {
		this(lineNumber, null, message, null, cause);
	}

	public ImportError(int lineNumber, ImportAsHeading iasHdg, String message) {
		this(lineNumber, iasHdg, message, null, null);
	}

	public ImportError(int lineNumber, ImportAsHeading iasHdg, String message, String value) {
		this(lineNumber, iasHdg, message, value, null);
	}

	public ImportError(int lineNumber, ImportAsHeading iasHdg, String message, Throwable cause) {
		this(lineNumber, iasHdg, message, null, cause);
	}

	public static ImportError createCancelled(int lineNumber) {
		return new ImportError(lineNumber, "Import cancelled");
	}

	/**
	 * E.g. "Line#5, column 3 'Height': Invalid Integer: value='x'"; without line and heading just
	 * the message.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (lineNumber > 0) {
			sb.append("Line#").append(lineNumber);
		}
		if (importAsHeading != null) {
			// The column is shown one-based, so headingColumnIndex 2 prints as "column 3"; the
			// capitalised form is used when no line number precedes it.
			sb.append(sb.length() > 0 ? ", column " : "Column ").append(importAsHeading.headingColumnIndex + 1)
				.append(" '").append(importAsHeading.csvHeading).append("'");
		}
		// The colon separator appears only after a line or column prefix, so createCancelled(0)
		// prints just "Import cancelled".
		sb.append(sb.length() > 0 ? ": " : "").append(message);
		if (value != null) {
			sb.append(": value='").append(value).append("'");
		}
		if (cause != null) {
			sb.append(" (").append(cause).append(")");
		}
		return sb.toString();
	}
}
