/*
 * Maps the @CsvColumn-annotated fields of an entity class, including inherited ones, to ordered
 * CSV columns and renders an entity's field values as CSV cell strings. The constructor scans the
 * class hierarchy once, sorts the columns and notes which ones need special handling (trait id,
 * trait value, measure date-time, planting date). After that, callers iterate the columns and call
 * getValueFromItem for each column of each item. The date formats and the trait lookup map are
 * held per instance and shared by every call.
 */
package com.evlarix.kdsmart.db.csvio;

import android.util.Log;

import com.evlarix.daldb.InvalidRuleException;
import com.evlarix.daldb.ValidationRule;
import com.evlarix.kdsmart.KDSmartApplication;
import com.evlarix.kdsmart.db.entities.KDSmartDbEntity;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleLocation;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.InvalidValueException;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.privozo.util.StringUtil;

public class CsvHeadings<T extends KDSmartDbEntity> implements Iterable<CsvColumn> {

	/**
	 * Sorts by order() ascending, then by exportAs() alphabetically, so columns with equal order 3
	 * named "Beta" and "Alpha" come out as "Alpha", "Beta".
	 */
	public static Comparator<CsvColumn> CSV_COLUMN_COMPARATOR = new Comparator<CsvColumn>() {
		@Override
		public int compare(CsvColumn lhs, CsvColumn rhs) {
			int diff = lhs.order() - rhs.order();
			if (0 == diff) {
				diff = lhs.exportAs().compareTo(rhs.exportAs());
			}
			return diff;
		}
	};
	
	public final Class<T> exportClass;
	public final IdDownloadedCsvColumn idDownloadedCsvColumn;
	private final boolean developerMode;
	
	/**
	 * Filled once in sorted column order, so iteration over its keys gives the export column
	 * order.
	 */
	private final Map<CsvColumn,Field> fieldByColumn = new LinkedHashMap<CsvColumn,Field>();
	/**
	 * Used only to turn a numeric trait id into a trait name on export; it is null when the
	 * single-argument constructor is used.
	 */
	private final Map<Integer,Trait> traitById;
	
	private CsvColumn sampleTraitValueCsvColumn;
	private CsvColumn traitIdCsvColumn;
	
	private final DateFormat traitValueDateFormat = TraitValue.getTraitValueDateFormat();
	private final DateFormat plantingDateFormat = TraitValue.getPlantingDateFormat();
	
	private CsvColumn plantingDateCsvColumn;
	private CsvColumn sampleMeasureDateTimeCsvColumn;
	
	private DateFormat measureDateTimeFormat = TraitValue.getSampleMeasureDateTimeFormat();

	/**
	 * Zero-based position of the trait id column in the exported row, or null when the class has
	 * no such column.
	 */
	private Integer traitIdColumnIndex;

	public CsvHeadings(Class<T> clazz) {
		this(clazz, null);
	}
	public CsvHeadings(Class<T> clazz, Map<Integer,Trait> traitById) {
		developerMode = KDSmartApplication.getInstance().isDeveloperMode();
		exportClass = clazz;
		this.traitById = traitById;
		idDownloadedCsvColumn = exportClass.getAnnotation(IdDownloadedCsvColumn.class);
		
		Map<CsvColumn, Field> tmp = new HashMap<CsvColumn, Field>();
		
		boolean isSampleClass = Sample.class.isAssignableFrom(exportClass);
		boolean isTrialClass = Trial.class.isAssignableFrom(exportClass);
		boolean isTraitInstanceClass = TraitInstance.class.isAssignableFrom(exportClass);
		
		Class<?> doClass = exportClass;
		// Visits the class itself before its superclasses. Because of the null checks below, a
		// special column declared in a subclass takes precedence over one of the same name further
		// up.
		do {
			for (Field field : doClass.getDeclaredFields()) {
				
				CsvColumn csvColumn = field.getAnnotation(CsvColumn.class);
				// Annotated fields whose exportAs is empty are not exported at all.
				if (csvColumn != null && ! csvColumn.exportAs().isEmpty()) {
					
					try {
						boolean shouldCheck = true;
						for (Class<?> clz : new Class<?>[] { SampleLocation.class, TraitNameStyle.class }) {
							if (! clz.isAssignableFrom(field.getType())) {
								shouldCheck = false;
								break;
							}
						}
						
						if (shouldCheck) {
							ImportAsHeading.checkAndConvertValue(null, exportClass, field, null);
						}
					} catch (InvalidValueException e) {
						// Should never happen...
						Log.wtf("CsvHeadings", "ctor: should never happen", e); //$NON-NLS-1$
					}
					
					// Needed so that Field.get can read private fields in getValueFromItem.
					field.setAccessible(true);
					tmp.put(csvColumn, field);

					if (isSampleClass) {
						if (null == traitIdCsvColumn && "TraitId".equals(csvColumn.exportAs())) { //$NON-NLS-1$
							traitIdCsvColumn = csvColumn;
						}
						
						if (null == sampleTraitValueCsvColumn && "TraitValue".equals(csvColumn.exportAs())) { //$NON-NLS-1$
							sampleTraitValueCsvColumn = csvColumn;
						}
						
						if (null == sampleMeasureDateTimeCsvColumn && "MeasureDateTime".equals(csvColumn.exportAs())) { //$NON-NLS-1$
							sampleMeasureDateTimeCsvColumn = csvColumn;
						}
					}
					
					if (isTrialClass && null == plantingDateCsvColumn && "PlantingDate".equals(csvColumn.exportAs())) { //$NON-NLS-1$
						plantingDateCsvColumn = csvColumn;
					}

					if (isTraitInstanceClass && null == traitIdCsvColumn && "Link:TraitId".equals(csvColumn.exportAs())) { //$NON-NLS-1$
						traitIdCsvColumn = csvColumn;
					}
					
				}
			}
			
			doClass = doClass.getSuperclass();
			
		} while (Object.class != doClass);
		
		if (tmp.isEmpty()) {
			throw new IllegalArgumentException("No @CsvColumn annotations on "+exportClass.getName());
		}
		
		// The HashMap key order is arbitrary, so the sort here fixes the column order.
		List<CsvColumn> columns = new ArrayList<CsvColumn>(tmp.keySet());
		Collections.sort(columns, CSV_COLUMN_COMPARATOR);

		if (traitIdCsvColumn != null) {
			// When the class carries @IdDownloadedCsvColumn, the count starts at 1 to allow for an
			// extra leading column. For example, with sorted columns [A, TraitId], the index is 2
			// when the annotation is present and 1 when it is not.
			int index = (idDownloadedCsvColumn==null) ? 0 : 1;
			for (CsvColumn cc : columns) {
				if (traitIdCsvColumn == cc) {
					traitIdColumnIndex = index;
					break;
				}
				++index;
			}
		}
			
		for (CsvColumn c : columns) {
			fieldByColumn.put(c, tmp.get(c));
		}
	}

	/**
	 * Replaces the default format, but only for the measure date-time column. Other date columns
	 * keep their own formats.
	 */
	public void setMeasureDateTimeFormat(DateFormat df) {
		measureDateTimeFormat = df;
	}
	
	/**
	 * Builds the cell text from the field's value. Null gives "". A Date is formatted with the
	 * format tied to that specific column. A Collection is joined with the column's listSeparator.
	 * Anything else uses toString().
	 */
	public String getValueFromItem(CsvColumn column, T item) {
		Field fld = fieldByColumn.get(column);
		// The column must be one produced by this instance's iterator. An annotation taken from
		// elsewhere has no mapping and is rejected here.
		if (null == fld) {
			throw new IllegalArgumentException("Missing Field for column="+column.exportAs());
		}
		try {
			Object value = fld.get(item);
			String str = "";
			if (null != value) {
				Class<?> vClass = value.getClass();
				if (Date.class == vClass) {
					if (column == sampleMeasureDateTimeCsvColumn) {
						str = measureDateTimeFormat.format((Date) value);
					}
					else if (column == plantingDateCsvColumn) {
						str = this.plantingDateFormat.format((Date) value);
					} else {
						str = traitValueDateFormat.format((Date) value);
					}
				}
				
				else if (Collection.class.isAssignableFrom(vClass)) {
					Collection<?> list = (Collection<?>)value;
					String sep = column.listSeparator();
					str = StringUtil.join(sep,list.toArray());
				}
				
				else  {
					str = value.toString();
					// The trait id column exports the trait's name when the id is found in
					// traitById. Otherwise it falls back to the numeric text.
					if (traitIdCsvColumn == column) {
						if (int.class == vClass || Integer.class == vClass) {
							Integer traitId = (Integer) value;
							Trait trait = traitById.get(traitId);
							if (null != trait) {
								str = trait.getTraitName();
							}
						}
					}
					
					else if (null != str && ! str.isEmpty() && isForTraitValRule(column)) {
						// May need to convert internal format into the right hand side format
						// which is what we would get from the ValidationRule.toString() method.
						
						if (developerMode) {
						// Only in developer mode, the stored rule is parsed and re-rendered. If
						// parsing fails, the raw stored string is exported unchanged.
						try {
							ValidationRule validationRule = ValidationRule.create(str);
							str = validationRule.toString(); // right hand side
						} catch (InvalidRuleException e) {
							// ignore
						}
						}
					}
					
				}
			}
			
			return str;

		} catch (IllegalAccessException e) {
			// shouldn't happen!!
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * True only when exporting Trait itself, so a column with the same name on another entity is
	 * left untouched.
	 */
	private boolean isForTraitValRule(CsvColumn column) {
		return Trait.class == exportClass && "TraitValRule".equals(column.exportAs());
	}
	
	@Override
	public Iterator<CsvColumn> iterator() {
		return fieldByColumn.keySet().iterator();
	}
	public Integer getTraitIdColumnIndex() {
		return traitIdColumnIndex;
	}
	/**
	 * Null unless the export class is a Sample with a "TraitValue" column.
	 */
	public CsvColumn getSampleTraitValueCsvColumn() {
		return sampleTraitValueCsvColumn;
	}
}
