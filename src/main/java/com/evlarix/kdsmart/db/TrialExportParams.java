package com.evlarix.kdsmart.db;

import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.util.ImportExportOption;

import java.io.File;
import java.net.URI;

/**
 * What exportTrialDetails exports and where: to destinationFolderUri when it is set, else to
 * destinationFolder.
 */
public class TrialExportParams {

	public Trial trial;

	public File destinationFolder;

	public URI destinationFolderUri;

	public ImportExportOption exportFor;

	public boolean emitDownloadedId;

	public boolean useISO8601dateFormatForCSV;
}
