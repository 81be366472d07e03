package com.evlarix.kdsmart.db.util;

/**
 * Why a media file recorded in the database could not be used.
 */
public enum WhyMissing {
	FILE_NOT_FOUND,
	NOT_A_FILE,
}
