package com.evlarix.kdsmart.db.csvio;

import com.evlarix.kdsmart.db.entities.KDSmartDbEntity;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.util.CsvWriter;
import com.evlarix.util.LogProvider;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes items of one class as CSV lines, one column per @CsvColumn field (see CsvHeadings). When
 * the class carries @IdDownloadedCsvColumn, that column comes first; it holds the downloaded id
 * only when setShouldEmitDownloadedId(true).
 */
public class CsvDumper<T extends KDSmartDbEntity> {

	private final CsvHeadings<T> csvHeadings;
	private final Map<Integer, Trait> traitById;
	private CsvWriter csvWriter;
	private boolean shouldEmitDownloadedId;

	public CsvDumper(Class<T> itemClass, LogProvider logProvider) {
		this(itemClass, null, logProvider);
	}

	/**
	 * @param logProvider not used by the dumper itself
	 * @param traitById trait ids in a trait-id column are written as these traits' names; for
	 * TraitInstances the map also collects the trait of every instance written
	 */
	public CsvDumper(Class<T> itemClass, Map<Integer, Trait> traitById, LogProvider logProvider) {
		this.csvHeadings = new CsvHeadings<T>(itemClass, traitById);
		this.traitById = traitById;
	}

	public void setShouldEmitDownloadedId(boolean b) {
		this.shouldEmitDownloadedId = b;
	}

	public void setMeasureDateTimeFormat(DateFormat df) {
		csvHeadings.setMeasureDateTimeFormat(df);
	}

	public void setCsvWriter(CsvWriter w) {
		this.csvWriter = w;
	}

	public void emitHeaderLine() {
		List<String> line = new ArrayList<>();
		if (csvHeadings.idDownloadedCsvColumn != null) {
			line.add(csvHeadings.idDownloadedCsvColumn.exportAs());
		}
		for (CsvColumn column : csvHeadings) {
			line.add(column.exportAs());
		}
		csvWriter.writeNext(line.toArray(new String[line.size()]));
	}

	public void emitDataLine(T item) {
		if (traitById != null && item instanceof TraitInstance) {
			TraitInstance ti = (TraitInstance) item;
			if (ti.trait != null) {
				traitById.put(ti.getTraitId(), ti.trait);
			}
		}
		List<String> line = new ArrayList<>();
		if (csvHeadings.idDownloadedCsvColumn != null) {
			Integer id = item.getIdDownloaded();
			line.add(shouldEmitDownloadedId && id != null ? id.toString() : "");
		}
		for (CsvColumn column : csvHeadings) {
			line.add(csvHeadings.getValueFromItem(column, item));
		}
		csvWriter.writeNext(line.toArray(new String[line.size()]));
	}

	/**
	 * Flushes the CsvWriter but leaves its stream open (it may be a zip entry with more to follow).
	 */
	public void close() throws IOException {
		if (csvWriter != null) {
			csvWriter.flush();
		}
	}
}
