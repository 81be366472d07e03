/*
 * Pairs one CSV column (its index and heading text) with the ImportAs choice that says what its
 * values become, and converts those values into entity fields. ImportAs lists every target: for
 * each, the import kind it belongs to, the class and field it fills, a string resource for its
 * label, and the check its first data line must pass. collect offers the choices of one import
 * kind and canSelectMultiple says which of them more than one column may take. After createFor,
 * storeValueInField is called with each value of the column; it converts the text through
 * checkAndConvertValue and sets the field by reflection.
 */
package com.evlarix.kdsmart.db.csvio;

import android.content.Context;

import com.evlarix.kdsmart.R;
import com.evlarix.kdsmart.db.KDSmartDbUtil;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.util.InvalidValueException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

/**
 * One CSV heading (column) and what its values are imported as.
 */
public class ImportAsHeading {

	/**
	 * The import each ImportAs belongs to.
	 */
	public enum For {
		IMPORT_TRIAL,
		IMPORT_TRAITS,
		IMPORT_TAGS,
		IMPORT_SPECIMENS,
	}

	/**
	 * The check a heading's value on the first data line must pass.
	 */
	public enum L1Chk {
		ANY,
		INTEGER,
		DATE,
		;

		/**
		 * Null or blank (no value) passes every check.
		 */
		public boolean isValueValid(String value) {
			// Trims before testing, so a cell of spaces counts as no value and an empty first cell
			// never rejects the column.
			if (value == null || value.trim().isEmpty()) {
				return true;
			}
			switch (this) {
			case INTEGER:
				try {
					// The value is trimmed, so " 42 " passes while "4.2" or "x" fails.
					Integer.parseInt(value.trim());
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			case DATE:
				// Passes only a value that parseImportDate reads in one of its two forms.
				return null != KDSmartDbUtil.parseImportDate(value.trim());
			// ANY accepts any text.
			default:
				return true;
			}
		}
	}

	/**
	 * What a CSV column holds: a field (fieldName) of implClass, or, with no field, values that
	 * the item consumer picks up by implClass (attributes, traits). A null implClass leaves the
	 * value to the consumer (SPECIMEN_COUNT) or ignores it (DONT_IMPORT).
	 */
	public enum ImportAs {
		/**
		 * Each constant is (import kind, class filled, field name, label resource, first-line
		 * check); a null field name means the column fills no single field.
		 */
		TRIAL_NAME(For.IMPORT_TRIAL, Trial.class, "trialName", R.string.import_as_trial_name, L1Chk.ANY),
		TRIAL_ACRONYM(For.IMPORT_TRIAL, Trial.class, "trialAcronym", R.string.import_as_trial_acronym, L1Chk.ANY),
		TRIAL_PLANTING_DATE(For.IMPORT_TRIAL, Trial.class, "trialPlantingDate", R.string.import_as_trial_planting_date, L1Chk.DATE),
		TRIAL_COLUMN_NAME(For.IMPORT_TRIAL, Trial.class, "nameForColumn", R.string.import_as_trial_x_column_name, L1Chk.ANY),
		TRIAL_ROW_NAME(For.IMPORT_TRIAL, Trial.class, "nameForRow", R.string.import_as_trial_y_row_name, L1Chk.ANY),
		TRIAL_CELL_NAME(For.IMPORT_TRIAL, Trial.class, "nameForPlot", R.string.import_as_trial_cell_name, L1Chk.ANY),
		TRIAL_DATABASE_ID(For.IMPORT_TRIAL, Trial.class, "idDownloaded", R.string.import_as_trial_database_id, L1Chk.INTEGER),
		TRIAL_ATTR(For.IMPORT_TRIAL, TrialAttribute.class, null, R.string.import_as_trial_attribute, L1Chk.ANY),
		/**
		 * No class and no field: the value is left to the consumer and is checked as an integer.
		 */
		SPECIMEN_COUNT(For.IMPORT_TRIAL, null, null, R.string.import_as_specimen_count, L1Chk.INTEGER),

		PLOT_ID(For.IMPORT_TRIAL, Plot.class, "userPlotId", R.string.import_as_plot_id, L1Chk.INTEGER),
		PLOT_COLUMN(For.IMPORT_TRIAL, Plot.class, "plotColumn", R.string.import_as_plot_x_column, L1Chk.INTEGER),
		PLOT_ROW(For.IMPORT_TRIAL, Plot.class, "plotRow", R.string.import_as_plot_y_row, L1Chk.INTEGER),
		PLOT_NOTE(For.IMPORT_TRIAL, Plot.class, "note", R.string.import_as_plot_note, L1Chk.ANY),
		PLOT_TYPE(For.IMPORT_TRIAL, Plot.class, "plotType", R.string.import_as_plot_type, L1Chk.ANY),
		PLOT_BARCODE(For.IMPORT_TRIAL, Plot.class, "barcode", R.string.import_as_plot_barcode, L1Chk.ANY),
		PLOT_DATABASE_ID(For.IMPORT_TRIAL, Plot.class, "idDownloaded", R.string.import_as_plot_database_id, L1Chk.INTEGER),
		PLOT_COMMENTS(For.IMPORT_TRIAL, Plot.class, PlotOrSpecimen.COMMENT_LABELS_FIELD_NAME, R.string.import_as_plot_comments, L1Chk.ANY),
		PLOT_ATTR(For.IMPORT_TRIAL, PlotAttribute.class, null, R.string.import_as_plot_attribute, L1Chk.ANY),

		// The heading is the trait name; the values are the samples.
		TRAIT_FOR_PLOT(For.IMPORT_TRIAL, Trait.class, "traitName", R.string.import_as_trait_for_plot, L1Chk.ANY),
		/**
		 * Both trait choices carry the same class and field; only the constant tells a plot trait
		 * from a specimen trait.
		 */
		TRAIT_FOR_SPECIMEN(For.IMPORT_TRIAL, Trait.class, "traitName", R.string.import_as_trait_for_specimen, L1Chk.ANY),
		DONT_IMPORT(For.IMPORT_TRIAL, null, null, R.string.import_as_do_not_import, L1Chk.ANY),

		TRAITS_DATABASE_ID(For.IMPORT_TRAITS, Trait.class, "idDownloaded", R.string.import_as_trait_database_id, L1Chk.INTEGER),
		TRAITS_TRAIT_NAME(For.IMPORT_TRAITS, Trait.class, "traitName", R.string.hdg_edit_trait_trait_name, L1Chk.ANY),
		TRAITS_TRAIT_ALIAS(For.IMPORT_TRAITS, Trait.class, "traitAlias", R.string.hdg_edit_trait_alias, L1Chk.ANY),
		TRAITS_TRAIT_LEVEL(For.IMPORT_TRAITS, Trait.class, "traitLevel", R.string.import_as_trait_level, L1Chk.ANY),
		TRAITS_DESCRIPTION(For.IMPORT_TRAITS, Trait.class, "traitDescription", R.string.hdg_edit_trait_description, L1Chk.ANY),
		TRAITS_DATA_TYPE(For.IMPORT_TRAITS, Trait.class, "traitDataType", R.string.hdg_edit_trait_datatype, L1Chk.ANY),
		TRAITS_TRAIT_UNIT(For.IMPORT_TRAITS, Trait.class, "traitUnit", R.string.trait_unit_header, L1Chk.ANY),
		TRAITS_VALIDATION(For.IMPORT_TRAITS, Trait.class, "traitValRule", R.string.hdg_trait_validation_type, L1Chk.ANY),
		TRAITS_BARCODE(For.IMPORT_TRAITS, Trait.class, "barcode", R.string.import_as_trait_barcode, L1Chk.ANY),

		TAGS_DATABASE_ID(For.IMPORT_TAGS, Tag.class, "idDownloaded", R.string.import_as_tag_database_id, L1Chk.INTEGER),
		TAGS_LABEL(For.IMPORT_TAGS, Tag.class, "label", R.string.hdg_tag_label, L1Chk.ANY),
		TAGS_DESCRIPTION(For.IMPORT_TAGS, Tag.class, "description", R.string.title_quick_tags_description, L1Chk.ANY),

		SPECIMENS_COLUMN(For.IMPORT_SPECIMENS, Specimen.class, "plotColumn", R.string.import_as_plot_x_column, L1Chk.INTEGER),
		SPECIMENS_ROW(For.IMPORT_SPECIMENS, Specimen.class, "plotRow", R.string.import_as_plot_y_row, L1Chk.INTEGER),
		SPECIMENS_NOTE(For.IMPORT_SPECIMENS, Specimen.class, "note", R.string.import_as_specimen_note, L1Chk.ANY),
		;

		public static final ImportAs[] PLOT_ID_COLUMN_AND_ROW = { PLOT_ID, PLOT_COLUMN, PLOT_ROW };
		public static final ImportAs[] IMPORT_AS_TRAITS = { TRAIT_FOR_PLOT, TRAIT_FOR_SPECIMEN };

		/**
		 * Private: collect is the only code here that reads it.
		 */
		private final For forWhat;
		public final Class<?> implClass;
		public final String fieldName;
		public final int stringResourceId;
		public final L1Chk firstLineCheck;

		ImportAs(For f, Class<?> implClass, String fieldName, int resid, L1Chk chk) {
			this.forWhat = f;
			this.implClass = implClass;
			this.fieldName = fieldName;
			this.stringResourceId = resid;
			this.firstLineCheck = chk;
		}

		public String getString(Context context) {
			return context.getString(stringResourceId);
		}

		/**
		 * Returns true for the attribute choices, the two trait choices and DONT_IMPORT, and false
		 * for every other choice.
		 */
		public boolean canSelectMultiple() {
			switch (this) {
			case TRIAL_ATTR:
			case PLOT_ATTR:
			case TRAIT_FOR_PLOT:
			case TRAIT_FOR_SPECIMEN:
			case DONT_IMPORT:
				return true;
			default:
				return false;
			}
		}

		/**
		 * Keeps declaration order, so collect(For.IMPORT_TAGS) gives TAGS_DATABASE_ID, TAGS_LABEL,
		 * TAGS_DESCRIPTION in that order.
		 */
		public static List<ImportAs> collect(For forWhat) {
			List<ImportAs> result = new ArrayList<>();
			for (ImportAs ias : values()) {
				if (ias.forWhat == forWhat) {
					result.add(ias);
				}
			}
			return result;
		}
	}

	public final ImportAs importAsChosen;
	/**
	 * The index of this column in each CSV line.
	 */
	public final int headingColumnIndex;
	/**
	 * The heading text as read from the file.
	 */
	public final String csvHeading;

	private ImportAsHeading(ImportAs importAs, int columnIndex, String heading) {
		this.importAsChosen = importAs;
		this.headingColumnIndex = columnIndex;
		this.csvHeading = heading;
	}

	/**
	 * The only way to build an instance, since the constructor is private.
	 */
	public static ImportAsHeading createFor(ImportAs importAs, int columnIndex, String heading) {
		return new ImportAsHeading(importAs, columnIndex, heading);
	}

	/**
	 * Converts a CSV value to the type of field: String, int/Integer, Date (as
	 * KDSmartDbUtil.parseImportDate reads it), TraitLevel, TraitDataType, or the '|'-separated
	 * labels of a SortedSet. Null, empty, or blank for a non-String field gives null, which a
	 * primitive field refuses.
	 */
	public static Object checkAndConvertValue(ImportAsHeading iasHdg, Class<?> itemClass, Field field, String value)
	throws InvalidValueException
	{
		// The conversion is chosen by the field's declared type alone; fieldName plays no part
		// here.
		Class<?> type = field.getType();
		// For a String field only null or "" count as missing, so "  " is kept as it is; for any
		// other type "  " is missing too, giving null for Integer and an InvalidValueException for
		// int.
		if (value == null || value.isEmpty() || (String.class != type && value.trim().isEmpty())) {
			if (type.isPrimitive()) {
				throw new InvalidValueException(iasHdg, "Missing value for " + field.getName(), value);
			}
			return null;
		}
		try {
			if (String.class == type) {
				return value;
			}
			if (int.class == type || Integer.class == type) {
				// " 7 " becomes 7; "7.5" throws NumberFormatException, an
				// IllegalArgumentException, which the catch below turns into
				// InvalidValueException.
				return Integer.valueOf(value.trim());
			}
			if (Date.class == type) {
				Date date = KDSmartDbUtil.parseImportDate(value.trim());
				if (date == null) {
					throw new InvalidValueException(iasHdg, "Invalid Date", value);
				}
				return date;
			}
			if (TraitLevel.class == type) {
				// The level text is trimmed first.
				return TraitLevel.lookup(value.trim());
			}
			if (TraitDataType.class == type) {
				// Unlike the level, the data type text is passed untrimmed.
				return TraitDataType.lookup(value);
			}
			if (SortedSet.class == type) {
				return PlotOrSpecimen.parseCommentLabelsFrom(value);
			}
		} catch (IllegalArgumentException e) {
			// Any IllegalArgumentException from a conversion above is reported with this heading,
			// the field name and the raw value.
			throw new InvalidValueException(iasHdg, "Invalid value for " + field.getName(), value);
		}
		// Reached only when the field's type is none of those handled above.
		throw new InvalidValueException(iasHdg,
				"Unsupported type " + type.getSimpleName() + " of " + itemClass.getSimpleName() + "." + field.getName(),
				value);
	}

	/**
	 * Converts value as checkAndConvertValue does and stores it in the field of target.
	 */
	public void storeValueInField(String value, Field field, Object target) throws InvalidValueException {
		// target's class only appears in the message for an unsupported type.
		Object converted = checkAndConvertValue(this, target.getClass(), field, value);
		try {
			// Lets non-public fields of the entity be set.
			field.setAccessible(true);
			// Null reaches here only for non-primitive fields, since a primitive field with no
			// value has already thrown; an Integer for an int field is unboxed by Field.set.
			field.set(target, converted);
		} catch (IllegalAccessException e) {
			// Access failures are reported against this heading like conversion failures.
			throw new InvalidValueException(this, e.getMessage(), value);
		}
	}
}
