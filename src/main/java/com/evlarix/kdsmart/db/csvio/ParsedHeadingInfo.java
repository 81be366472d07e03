package com.evlarix.kdsmart.db.csvio;

import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import com.evlarix.kdsmart.db.util.ProgressReporter;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the details of the headings, i.e. collects ImportAsHeading instances.
 * <p>
 * Depends on the already-parsed file headings, a map of
 * {@link ImportAsHeading.ImportAs} elements by lowercase heading and the target class (for the fields).
 * <p>
 * For each subsequent data line, a new target instance is created and populated from the
 * ImportAsHeadings; the remaining values are then passed to an {@link ItemConsumer}.
 */
public class ParsedHeadingInfo<T> implements Closeable {

	public static boolean DEBUG = Boolean.getBoolean("ParsedHeadingInfo.DEBUG");

	static private final String TAG = "ParsedHeadingInfo";

	public interface ItemConsumer<T> {
		void setAllFieldsByName(Map<Class<?>, Map<String, Field>> allFieldsByName);

		/**
		 * Return null to continue
		 *
		 * @return null for success
		 */
		ImportError consumeItem(
				int lineNum,
				T item,
				ImportAsInfo importAsInfo,
				Map<Integer,String> valueByColumnIndex);
	}

	private final List<ImportAsHeading> importAsHeadings = new ArrayList<>();

	private final int headingLineNumber;

	private final String[] originalHeadings;
	private final String[] firstDataLineValues;

	private final Constructor<T> constructor;
	private final Map<Class<?>, Map<String, Field>> allFieldsByName;
	private final Map<String, Field> targetFieldsByName;

	private final Map<Class<?>, Constructor<?>> secondaryClassConstructors = new LinkedHashMap<>();

	private CSVReader csvReader;

	private int lineNumber;
	private boolean cancelWasRequested;

	private final int totalCsvLineCount;

	/** maximum index of column in which a heading was present */
	private final int maxHeadingIndexPresent;

	ParsedHeadingInfo(
			Class<T> targetClass,
			Set<Class<?>> secondaryClasses,
			int totalCsvLineCount,
			List<Pattern> traitHeadingPatternsToIgnore,
			Map<String, ImportAsHeading.ImportAs> importAsByLowcaseHeading,
			Map<Class<?>, Map<String,Field>> allFieldsByName,
			int headingLineNumber,
			String[] headingLineValues,
			String[] firstDataLineValues,
			CSVReader csvReader)
	throws CsvImportException, MissingHeadersException
	{
		this.totalCsvLineCount = totalCsvLineCount;
		this.headingLineNumber = headingLineNumber;
		// Until reading starts, getLineNumber() returns the heading line.
		this.lineNumber = headingLineNumber;

		this.originalHeadings = headingLineValues;
		this.firstDataLineValues = firstDataLineValues;

		this.csvReader = csvReader;

		this.allFieldsByName = allFieldsByName;
		this.targetFieldsByName = allFieldsByName.get(targetClass);
		try {
			// getConstructor() finds only a public no-argument constructor. The target and each
			// secondary class must declare one.
			this.constructor = targetClass.getConstructor();
		}
		catch (NoSuchMethodException e) {
			Log.wtf(TAG, "no targetClass constructor", e); // Should NEVER happen!
			throw new RuntimeException(e);
		}

		for (Class<?> sClass : secondaryClasses) {
			try {
				Constructor c = sClass.getConstructor();
				secondaryClassConstructors.put(sClass, c);
			}
			catch (NoSuchMethodException e) {
				Log.wtf(TAG, "no secondaryClass constructor (" + sClass.getName() + ")", e); // Should NEVER happen!
				throw new RuntimeException(e);
			}
		}

		final String[] workingHeadings = new String[this.originalHeadings.length];
		for (int hidx = 0; hidx < this.originalHeadings.length; ++hidx) {
			workingHeadings[hidx] = this.originalHeadings[hidx].trim();
		}

		// Headings ending in "#<number>" are traits for specimens
		final Pattern specimenNumberSuffix = Pattern.compile("^(.*)#([1-9][0-9]*)$");
		int maxPresent = 0;
		for (int hidx = 0; hidx < workingHeadings.length; hidx++) {
			String hdg = workingHeadings[hidx];
			if (null == hdg || hdg.isEmpty()) {
				continue;
			}

			// All spaces are removed before lowercasing, so "Plot Id" looks up "plotid". The
			// ignore patterns below are matched against the trimmed heading, which keeps its
			// spaces and case.
			String lo_hdg = hdg.replaceAll(" *", "").toLowerCase();
			// With ignore patterns present, every non-blank heading becomes an ImportAsHeading,
			// and unknown headings default to TRAIT_FOR_PLOT. Without patterns, only headings
			// found in the map are kept.
			if (!traitHeadingPatternsToIgnore.isEmpty()) {

				boolean ignore = false;
				for (Pattern pattern : traitHeadingPatternsToIgnore) {
					if (pattern.matcher(hdg).find()) {
						ignore = true;
						break;
					}
				}

				ImportAsHeading.ImportAs importAs = null;
				if (ignore) {
					importAs = ImportAsHeading.ImportAs.DONT_IMPORT;
				}
				else {
					// This matches the space-stripped heading, so "height #2" matches. A suffix of
					// "#0" or "#02" does not, because the number must start with 1 to 9.
					Matcher m = specimenNumberSuffix.matcher(lo_hdg);
					if (m.matches()) {
						importAs = ImportAsHeading.ImportAs.TRAIT_FOR_SPECIMEN;
					}
					else {
						importAs = importAsByLowcaseHeading.get(lo_hdg);
					}
				}

				ImportAsHeading importAsHeading = ImportAsHeading.createFor(
						importAs != null ? importAs : ImportAsHeading.ImportAs.TRAIT_FOR_PLOT,
						hidx,
						hdg);
				importAsHeadings.add(importAsHeading);
			}
			else {
				ImportAsHeading.ImportAs importAs = importAsByLowcaseHeading.get(lo_hdg);
				if (importAs != null) {
					ImportAsHeading importAsHeading = ImportAsHeading.createFor(importAs, hidx, hdg);
					importAsHeadings.add(importAsHeading);
				}
			}
			// This counts every non-blank heading, including ones that produced no
			// ImportAsHeading. It starts at 0, so column 0 always gets a default.
			maxPresent = Math.max(maxPresent, hidx);
		}
		maxHeadingIndexPresent = maxPresent;

		// Warn about ImportAs choices that no secondary class can hold
		Set<ImportAsHeading.ImportAs>warned = new HashSet<>();
		// The check runs only when secondary classes were given. Each ImportAs is logged once.
		if (!secondaryClassConstructors.isEmpty()) {
			for (ImportAsHeading iasHdg : importAsHeadings) {
				ImportAsHeading.ImportAs chosen = iasHdg.importAsChosen;
				if (chosen.implClass != null) {
					boolean found = false;

					for (Class<?> clz : secondaryClassConstructors.keySet()) {
						// Having the target class among the secondary classes covers every
						// implClass.
						if (clz == targetClass) {
							found = true;
							break;
						}
						if (clz.isAssignableFrom(chosen.implClass)
								|| chosen.implClass.isAssignableFrom(clz)) {
							found = true;
							break;
						}
					}
					if (!found) {
						warned.add(chosen);
					}
				}
			}
		}
		if (!warned.isEmpty()) {
			Log.w(TAG,"ParsedHeadingInfo.ctor: ==== SecondaryClasses:");
			for (Class<?>c : secondaryClasses) {
				Log.w(TAG,"\t" + c.getName());
			}
			Log.w(TAG,"No SecondaryClasses for:");
			for (ImportAsHeading.ImportAs ias : warned) {
				Log.w(TAG,"\t" + ias + " : implClass==" + ias.implClass);
			}
		}
	}

	public void cancelRequested() {
		this.cancelWasRequested = true;
	}

	/**
	 * @return line number of headings line in original input
	 */
	public int getHeadingLineNumber() {
		return headingLineNumber;
	}


	/**
	 * CALLER MUST NOT CHANGE THESE VALUES
	 * @return String[]
	 */
	public String[] getFirstDataLineValues() {
		// This is the internal array, not a copy.
		return this.firstDataLineValues;
	}

	public int getTotalCsvLineCount() {
		return totalCsvLineCount;
	}

	public Class<?> getTargetClass() {
		// The target class is recovered from the stored constructor.
		return constructor.getDeclaringClass();
	}

	@SuppressWarnings("unused")
	private void report(PrintStream ps) {
		ps.println("----- Fields by name");
		for (String name : targetFieldsByName.keySet()) {
			Field f = targetFieldsByName.get(name);
			ps.println(String.format("%20s\t%s.%s",
					name,
					constructor.getDeclaringClass().getSimpleName(),
					f.getName()));
		}
		ps.println("----- Original Headings");
		for (int h = 0; h < originalHeadings.length; h++) {
			ps.println(h + ": " + originalHeadings[h]);
		}
		ps.println("----- ImportAsHeadings");
		for (ImportAsHeading iah : importAsHeadings) {
			ps.println(iah);
		}
	}

	/** Returns the headings whose chosen ImportAs is one of those given, or all of them if none are given. */
	public List<ImportAsHeading> getImportAsHeadings(ImportAsHeading.ImportAs ... onlyForChosen) {
		List<ImportAsHeading> result = new ArrayList<>();
		// A null or empty argument returns all headings. The result is always a new list.
		if (onlyForChosen != null && onlyForChosen.length > 0) {
			Set<ImportAsHeading.ImportAs> set = new HashSet<>();
			Collections.addAll(set, onlyForChosen);

			for (ImportAsHeading h : importAsHeadings) {
				if (set.contains(h.importAsChosen)) {
					result.add(h);
				}
			}
		}
		else {
			result.addAll(importAsHeadings);
		}
		return result;
	}


	private T newItemInstance()
			throws CsvImportException
	{
		try {
			return constructor.newInstance();
		}
		catch (InvocationTargetException e) {
			throw new CsvImportException(e);
		}
		catch (InstantiationException e) {
			throw new CsvImportException(e);
		}
		catch (IllegalAccessException e) {
			throw new CsvImportException(e);
		}
	}

	/**
	 * Read all the lines in the CSV file until EOF,
	 * calling itemConsumer.consumeItem() for each one.
	 * <p>
	 * Closes this {@link ParsedHeadingInfo} object.
	 * @param itemConsumer to process each data line
	 * @param progressReporter giving progress details back.
	 * @return Error when partially complete, null for complete success.
	 */
	public ImportError readRemainingLines(
			ItemConsumer<T> itemConsumer,
			ProgressReporter progressReporter)
	{
		if (this.csvReader == null) {
			throw new IllegalStateException("Already closed");
		}
		itemConsumer.setAllFieldsByName(allFieldsByName);

		// This assumes the first data line directly follows the heading line. Counting restarts
		// here, so line numbers in errors and progress match the file.
		lineNumber = headingLineNumber;
		try {
			// Maximum is the total CSV line count
			if (null != progressReporter) {
				progressReporter.setProgressMaximum(totalCsvLineCount);
			}

			lineNumber += 1;

			// first data line was read already
			ImportError error = processLineOfValues(
					true,
					this.firstDataLineValues,
					itemConsumer,
					progressReporter);
			if (null != error) {
				return error;
			}

			String[] values;
			while (null != (values = this.csvReader.readNext())) {
				lineNumber += 1;
				// Cancellation is checked after a line is read and before it is processed, so the
				// reported line was not imported.
				if (this.cancelWasRequested) {
					return ImportError.createCancelled(lineNumber);
				}

				// Ignore lines with all values blank.
				boolean allValuesBlank = true;
				// Values are trimmed in place. Null entries are treated as blank. The first data
				// line never passes through this check.
				for (int index = values.length; --index >= 0;) {
					String v = values[index];
					if (v != null) {
						v = v.trim();
						values[index] = v;
						if (! v.isEmpty()) {
							allValuesBlank = false;
						}
					}
				}
				if (allValuesBlank) {
					continue;
				}

				error = processLineOfValues(
						false,
						values,
						itemConsumer,
						progressReporter);
				if (null != error) {
					return error;
				}
			}
			return null;
		}
		catch (IOException e) {
			return new ImportError(lineNumber, "failed to read CSV line", e);
		}
		finally {
			// The reader is closed on every exit, including errors and cancel. A second call then
			// throws IllegalStateException.
			close();
		}
	}

	/** core of readRemainingLines()
	 * @param isFirst true if processing the first of possibly many lines
	 * @param values array corresponding to the columns in the CSV input.
	 * @param consumer receives the item built from this line
	 * @param progress may be null
	 * @return ImportError or null if no problems encountered
	 */
	private ImportError processLineOfValues(
			boolean isFirst,
			String[] values,
			ItemConsumer<T> consumer,
			ProgressReporter progress)
	{
		// Build a map of the values indexed by the column index.
		Map<Integer,String> valueByColumnIndex = new HashMap<>();
		// Every column up to the last non-blank heading gets a default of "", so short rows still
		// map those columns. For example, with the last heading at index 5 and a row of 3 values,
		// indices 3 to 5 map to "". Values beyond the headings are still added below.
		for (int i = 0; i <= maxHeadingIndexPresent; ++i) {
			valueByColumnIndex.put(i, "");
		}

		for (int i = values.length; --i >= 0;) {
			valueByColumnIndex.put(i, values[i]);
		}

		final T item;
		try {
			item = newItemInstance();
		}
		catch (CsvImportException e) {
			return new ImportError(lineNumber, "Database Problem", e);
		}

		// First pass ... do the ImportAsHeadings members of T item.
		ImportError error = buildFromImportAsHeadings(isFirst, lineNumber, valueByColumnIndex, item);
		if (null != error) {
			return error;
		}

		// Second pass... with everything else, including ImportAsHeadings
		ImportAsInfo importAsInfo = new ImportAsInfo();
		for (ImportAsHeading iasHdg : importAsHeadings) {
			ImportAsHeading.ImportAs chosen = iasHdg.importAsChosen;
			if (ImportAsHeading.ImportAs.SPECIMEN_COUNT == chosen) {
				importAsInfo.specimenCountImportAsHeading = iasHdg;

				String value = valueByColumnIndex.remove(iasHdg.headingColumnIndex);
				importAsInfo.valueByIasHeading.put(iasHdg, value);
			}
			// Headings the first pass already applied to the target item were removed from the map
			// there, so remove() returns null for them here. Only headings for other classes pass
			// a real value to addImportAsHeading.
			if (chosen.implClass != null) {
				String value = valueByColumnIndex.remove(iasHdg.headingColumnIndex);

				importAsInfo.addImportAsHeading(iasHdg, value);
			}
		}

		// Third pass ... for remaining values
		error = consumer.consumeItem(lineNumber, item, importAsInfo, valueByColumnIndex);
		if (null != error) {
			return error;
		}

		if (null != progress) {
			// Progress is reported as the line number, measured against totalCsvLineCount as the
			// maximum.
			progress.setProgressCount(lineNumber);
		}
		return null;  // continue with next line ...
	}

	private ImportError buildFromImportAsHeadings(boolean isFirst, int lineNumber,
												  Map<Integer, String> valueByColumnIndex, T item) {
		ImportError error = null;

		for (ImportAsHeading iasHdg : importAsHeadings) {
			ImportAsHeading.ImportAs chosen = iasHdg.importAsChosen;
			// Only headings whose implClass is the item's class or a supertype are written
			// straight into a field. Their columns are removed so the consumer sees only the rest.
			if (chosen.implClass != null && chosen.implClass.isAssignableFrom(item.getClass())) {
				if (chosen.fieldName != null) {
					String value = valueByColumnIndex.remove(iasHdg.headingColumnIndex);
					// A null value skips the heading and leaves the field as the constructor set
					// it.
					if (null == value) {
						continue;
					}
					value = value.trim();
					Field field = targetFieldsByName.get(chosen.fieldName);
					try {
						Object valueToStore = ImportAsHeading.checkAndConvertValue(iasHdg, item.getClass(), field, value);
						field.set(item, valueToStore);
					} catch (Exception e) {
						error = new ImportError(lineNumber,
								iasHdg, // makes error message show line/column
								"Invalid Value",
								value,
								e);
						break;
					}
				}
			}
		}
		return error;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		}
		finally {
			super.finalize();
		}
	}

	@Override
	public void close() {
		// A failure while closing is ignored. Repeated calls do nothing more.
		if (null != this.csvReader) {
			try {
				this.csvReader.close();
			}
			catch (IOException ignore) {}
		}
		this.csvReader = null;
	}

	public int getLineNumber() {
		return this.lineNumber;
	}

}
