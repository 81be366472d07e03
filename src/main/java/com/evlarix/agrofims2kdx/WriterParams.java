package com.evlarix.agrofims2kdx;

import com.evlarix.kdsmart.db.util.TrialDetailsExporter.CsvOrJson;

/**
 * How a work package is written. JSON is what WorkPackageReader (and so KDSmart) reads back.
 */
public class WriterParams {
	public CsvOrJson csvOrJson = CsvOrJson.JSON;
	/** Write each Trait's downloaded id, here the AgroFIMS VariableId. */
	public boolean emitDownloadedId = true;
	/** Only used for CSV output. */
	public boolean useISO8601dateFormatForCSV = false;
}
