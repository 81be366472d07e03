/*
 * Models one distinct trait value with its occurrence count and sort key, and holds the static
 * rules for classifying, ordering, displaying and converting trait value strings. Stored strings
 * are classified into UNSET, MISSING, NA or SET by exact marker constants, and imported text by
 * case-insensitive export words. Every public transform method delegates to one private
 * implementation, which picks a string for each class and rewrites DATE and ELAPSED_DAYS values.
 * ELAPSED_DAYS values are shown either as a day count or as a date counted from a trial planting
 * date. ensureTraitValueOkForElapsedDays rewrites a sample's stored value into one of those two
 * forms, and the shared static DISPLAY_DATE_DIFF_AS_NDAYS flag picks the form for the non-export
 * display paths.
 */
package com.evlarix.kdsmart.db.entities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.evlarix.kdsmart.KDSmartApplication;
import com.evlarix.kdsmart.R;
import com.evlarix.kdsmart.db.util.ElapsedDaysException;
import com.evlarix.kdsmart.scoring.DateDiffChoice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Transformer;

public class TraitValue implements Comparable<TraitValue> {

	private static final String YYYY_MM_DD_DASHED = "yyyy-MM-dd";
	private static final String YYYY_MMM_DD_SLASHED = "yyyy/MMM/dd";

	private static final String TAG = TraitValue.class.getSimpleName();
	
	/**
	 * Gives a total order: null first, then VALUE_UNSET, VALUE_MISSING, VALUE_NA, then ordinary
	 * values by their own compareTo; for example lhs VALUE_NA against rhs VALUE_MISSING gives 1,
	 * and two ordinary values defer to lhs.compareTo(rhs), so they must be mutually comparable.
	 */
	public static int compareComparable(Comparable lhs, Comparable rhs) {
		int diff = 0;  // assume equal
		if (null == lhs) {
			if (null == rhs) {
				diff = 0;
			}
			else {
				diff = -1;
			}
		} else if(VALUE_UNSET.equals(lhs)) {
			if (VALUE_UNSET.equals(rhs)) {
				diff = 0;
			} else if (null == rhs) {
				diff = 1;
			} else {
				diff = -1;
			}
		} else if(VALUE_MISSING.equals(lhs)) {
			if (VALUE_UNSET.equals(rhs) || null == rhs) {
				diff = 1;
			}
			else if(VALUE_MISSING.equals(rhs)) {
				diff = 0;
			}
			else {
				diff = -1;
			}
		} else if (VALUE_NA.equals(lhs)) {
			if (VALUE_UNSET.equals(rhs) || null == rhs) {
				diff = 1;
			}
			else if(VALUE_MISSING.equals(rhs)) {
				diff = 1;
			}
			else if(VALUE_NA.equals(rhs)) {
				diff = 0;
			}
			else {
				diff = -1;
			}
		} else {
	        if (VALUE_UNSET.equals(rhs)) {
	            diff = 1;
	        }
			else if(VALUE_MISSING.equals(rhs)) {
				diff = 1;
			}
			else if(VALUE_NA.equals(rhs)) {
				diff = 1;
			}
            else if(null == rhs) {
                diff = 1;
            }
	        else {
	            diff = lhs.compareTo(rhs);
	        }
		}
		return diff;		
	}
	
	/**
	 * Orders by the comparable sort key alone and ignores traitValueType, so markers and real
	 * values interleave only by the rules of compareComparable.
	 */
	public static final Comparator<TraitValue> VALUE_COMPARATOR = new Comparator<TraitValue>() {

		@Override
		public int compare(TraitValue lhs, TraitValue rhs) {
            return compareComparable(lhs.comparable, rhs.comparable);
		}
	};

    /**
     * Swaps the arguments instead of negating the result, so nulls and markers sort last.
     */
    public static final Comparator<TraitValue> REVERSE_VALUE_COMPARATOR = new Comparator<TraitValue>() {

		@Override
		public int compare(TraitValue lhs, TraitValue rhs) {
            return compareComparable(rhs.comparable, lhs.comparable);
        }
    };
	
	/**
	 * Ascending by occurrence count; equal counts compare as 0, leaving ties in the input order
	 * for a stable sort.
	 */
	public static final Comparator<TraitValue> COUNT_COMPARATOR = new Comparator<TraitValue>() {

		@Override
		public int compare(TraitValue lhs, TraitValue rhs) {
			return Integer.valueOf(lhs.count)
					.compareTo(Integer.valueOf(rhs.count));
		}		
	};
	
	/**
	 * Descending by count, the most frequent value first.
	 */
	public static final Comparator<TraitValue> REVERSE_COUNT_COMPARATOR = new Comparator<TraitValue>() {

		@Override
		public int compare(TraitValue lhs, TraitValue rhs) {
			return Integer.valueOf(rhs.count)
							.compareTo(Integer.valueOf(lhs.count));
		}
		
	};
	
	public final String rawValue;  // without the "(nnn)" suffix
	public final String displayValue; // without the "(nnn)" suffix
	/**
	 * Occurrences of this value; toString shows it only when greater than 1.
	 */
	public final int count;
	public final TraitValueType traitValueType;
	/**
	 * Defaults to false through the five-argument constructor.
	 */
	public final boolean suppressed;
	
	/**
	 * To enable correct ordering by TraitDataType:NUMERIC, DATE, ...
	 */
	public final Comparable comparable;
	
	public TraitValue(String raw, String d, int cnt, TraitValueType t, Comparable c) {
		this(raw, d, cnt, t, c, false);
	}

	public TraitValue(String raw, String d, int cnt, TraitValueType t, Comparable c, boolean suppressed) {
		this.rawValue = raw;
		this.displayValue = d;
		this.count = cnt;
		this.traitValueType = t;
		this.comparable = c;
		this.suppressed = suppressed;
	}

	@Override
	public String toString() {
		// A count of 0 or 1 shows the bare value, while for example "Red" with count 3 shows "Red
		// (3)".
		if (this.count > 1) {
			return this.displayValue + " (" + this.count + ")";
		}
		return this.displayValue;
	}
	
	@Override
	public int compareTo(TraitValue o) {
		// Ranks first by enum declaration order, UNSET < MISSING < NA < SET, so only two SET
		// values reach the comparable check; values of any other type compare equal once their
		// types match.
		int diff = traitValueType.compareTo(o.traitValueType);
		if (0 == diff) {
		    if (TraitValueType.SET == traitValueType) {
		        if (comparable == null) {
		            diff = o.comparable == null ? 0 : -1;
		        }
		        else if (o.comparable == null) {
		            diff = 1;
		        }
		        else if (comparable.getClass().equals(o.comparable.getClass())) {		        
		            diff = comparable.compareTo(o.comparable);
		        }
		        else { // Cannot compare Comparables of different types
		            String s1 = comparable.toString();
		            String s2 = o.comparable.toString();                    
		            diff = s1.compareTo(s2);
		        }
		    }
		}
		return diff;
	}
	
	public static final String MEASURED_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String MEASURED_DATE_TIME_ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZ";
	
	@SuppressLint("SimpleDateFormat")
	public static DateFormat getSampleMeasureDateTimeFormat() {
		return new SimpleDateFormat(MEASURED_DATE_TIME_FORMAT);
	}	

	@SuppressLint("SimpleDateFormat")
	public static DateFormat getISO_8601_DateTimeFormat() {
		return new SimpleDateFormat(MEASURED_DATE_TIME_ISO_8601_FORMAT);
	}

	@SuppressLint("SimpleDateFormat")
	public static DateFormat getTraitValueDateFormat() {
		return new SimpleDateFormat(YYYY_MM_DD_DASHED);
	}

    @SuppressLint("SimpleDateFormat")
	public static DateFormat getPlantingDateFormat() {
		return new SimpleDateFormat(YYYY_MM_DD_DASHED);
	}

    /**
     * The epoch Date, used as the measured time of imported values, paired with the all-zero text
     * written for it on output.
     */
    public static final Date MEASURED_DATE_TIME_FROM_IMPORT = new Date(0);
	public static final String MEASURED_DATE_TIME_FROM_IMPORT_AS_OUTPUT = "0000-00-00 00:00:00";
	
	/**
	 * In-memory markers tested by classify; they differ from the EXPORT_VALUE_* words used in
	 * files.
	 */
	public static final String VALUE_NA = "N/A";
	public static final String VALUE_MISSING = "\uFFFD";
	public static final String VALUE_UNSET = "\uFFFF";
	
	/**
	 * Wraps an unparsable date in question marks, so "abc" becomes "?abc?".
	 */
	public static final Transformer<String,String> INVALID_DATE_TRANSFORMER = new Transformer<String, String>() {
		@Override
		public String transform(String s) {
			return "?" + s + "?";
		}
	};

	public static final Transformer<String,String> EXPORT_VALUE_INVALID_DATE_TRANSFORMER = new Transformer<String, String>() {
		@Override
		public String transform(String s) {
			return "Invalid Date: " + s;
		}
	};

    public static final String EXPORT_VALUE_UNSCORED = "UNSCORED";
	public static final String EXPORT_VALUE_NA = "NA";
	public static final String EXPORT_VALUE_MISSING = "MISSING";

    /**
     * Trims and ignores case, so " missing " gives MISSING and blank or null text gives UNSET; any
     * other text counts as SET.
     */
    public static TraitValueType classifyImportValue(String valueIn) {
        if (valueIn == null) {
            return TraitValueType.UNSET;
        }
		String value = valueIn.trim();
		if (value.isEmpty() || EXPORT_VALUE_UNSCORED.equalsIgnoreCase(value)) {
		    return TraitValueType.UNSET;
        }
        if (EXPORT_VALUE_MISSING.equalsIgnoreCase(value)) return TraitValueType.MISSING;
        if (EXPORT_VALUE_NA.equalsIgnoreCase(value)) return TraitValueType.NA;
        return TraitValueType.SET;
    }

	/**
	 * Matches markers exactly with no trimming, so "n/a" or " N/A" classify as SET.
	 */
	public static TraitValueType classify(String value) {
		if (value == null || VALUE_UNSET.equals(value)) {
		    return TraitValueType.UNSET;
        }
        if (VALUE_MISSING.equals(value)) return TraitValueType.MISSING;
        if (VALUE_NA.equals(value)) return TraitValueType.NA;
		return TraitValueType.SET;
	}

    public static String transformSampleToExportDisplayValue(Context ctx, Trait trait, Sample sample,
                                                             Date trialPlantingDate,
															 DateFormat plantingDateFormat) {
        // Export always reports elapsed days as a day count, whatever DISPLAY_DATE_DIFF_AS_NDAYS
        // holds.
        if (!sample.hasBeenScored()) {
            return EXPORT_VALUE_UNSCORED;
        }

        return transformToDisplayValueExplicitDisplayDiffImpl(true, // displayDiffAsNdays
													ctx,
													trait,
													trialPlantingDate,
                                                    plantingDateFormat,
													EXPORT_VALUE_UNSCORED,
													EXPORT_VALUE_NA,
													EXPORT_VALUE_MISSING,
													EXPORT_VALUE_INVALID_DATE_TRANSFORMER,
													sample.getTraitValue());
    }

	public static String transformSampleToDisplayValue(Context context, Trait trait, Sample sample,
			Date trialPlantingDate,
			DateFormat dateFormat,
			String unscoredValueString,
			String naValueString,
			String missingValueString,
			Transformer<String, String> invalidDateTransformer) {
		
		// The unscored string is returned only for samples never scored; a scored sample whose
		// value classifies as UNSET is shown as an empty string, because "" is passed as its unset
		// text.
		if (!sample.hasBeenScored()) {
			return unscoredValueString;
		}
		String traitValue = sample.getTraitValue();

		return transformToDisplayValueExplicitDisplayDiffImpl(
				DISPLAY_DATE_DIFF_AS_NDAYS,
				context,
				trait,
				trialPlantingDate,
				dateFormat,
				"",
				naValueString,
				missingValueString,
				invalidDateTransformer,
				traitValue);		
	}

	public static String transformTraitValueToDisplayValue(Context context, Trait trait,
			Date trialPlantingDate,
			DateFormat dateFormat,
			Transformer<String, String> invalidDateTransformer,
			String traitValue) {

		// Passing null for all three special strings makes the implementation use localised
		// resources, or the export words when context is null.
		return transformToDisplayValueExplicitDisplayDiffImpl(
                DISPLAY_DATE_DIFF_AS_NDAYS,
                context,
			    trait,
                trialPlantingDate,
                dateFormat,
                null,
                null,
                null,
                invalidDateTransformer,
                traitValue);
	}
	
	public static String transformTraitValueToDisplayValue(Context context, Trait trait,
			Date trialPlantingDate,
			DateFormat dateFormat,
            String unsetValueString,
            String naValueString, String missingValueString,
			Transformer<String, String> invalidDateTransformer,
			String traitValue) {

		return transformToDisplayValueExplicitDisplayDiffImpl(
		        DISPLAY_DATE_DIFF_AS_NDAYS,
                context,
				trait,
                trialPlantingDate,
                dateFormat,
                unsetValueString,
                naValueString,
                missingValueString,
                invalidDateTransformer,
                traitValue);
	}
	
	private static String transformToDisplayValueExplicitDisplayDiffImpl(
			boolean displayDiffAsNdays,
			Context context,
			Trait trait,
		    Date trialPlantingDate,
		    DateFormat dateFormat,
            String unsetValueString,
            String naValueString,
			String missingValueString,
			Transformer<String, String> invalidDateTransformer,
			String traitValue) {
		
		String displayValue;
		
		// A null transformer falls back to the question-mark wrapper.
		if (invalidDateTransformer == null) {
			invalidDateTransformer = INVALID_DATE_TRANSFORMER;
		}
		
		switch(classify(traitValue)) {
		
		// Each special class prefers the caller's string, then a localised resource, then the
		// export word when there is no context.
		case UNSET:
            displayValue = unsetValueString != null 
                ? unsetValueString
					: (context==null ? EXPORT_VALUE_UNSCORED : context.getString(R.string.trait_value_no_value));
			break;
			
		case MISSING:
            displayValue = missingValueString != null
                ? missingValueString
					: (context==null ? EXPORT_VALUE_MISSING : context.getString(R.string.trait_value_missing));
			break;
			
		case NA:
            displayValue = naValueString != null
                ? naValueString
					: (context==null ? EXPORT_VALUE_NA : context.getString(R.string.trait_value_NA));
			break;
			
		case SET:
			// With no context and day-count display off, ELAPSED_DAYS values skip this conversion
			// and are shown raw; trait must be non-null for every SET value.
			if ((displayDiffAsNdays || context != null) && TraitDataType.ELAPSED_DAYS == trait.getTraitDataType()) {
				displayValue = getDisplayValueForElapsedDaysImpl(context,
						traitValue,
						trialPlantingDate,
						dateFormat,
						displayDiffAsNdays,
						invalidDateTransformer);
				break;
			}
			
			// DATE values are parsed with the dashed format and reformatted with the caller's
			// dateFormat; unparsable text goes to the invalid-date transformer.
			if (TraitDataType.DATE == trait.getTraitDataType()) {
				Date traitDate = parseTraitValueDate(traitValue);
				if (traitDate == null) {
					displayValue = invalidDateTransformer.transform(traitValue);
				}
				else {
					displayValue = dateFormat.format(traitDate);
				}
				break;
			}

			displayValue = traitValue;
			break;
			
		default:
			displayValue = "*internal-error*";
			break;
		}
		
		String result = displayValue;
		return result;
	}


	/**
	 * Mutable and shared process-wide: false shows elapsed days as dates, true as day counts, for
	 * every non-export display call.
	 */
	public static boolean DISPLAY_DATE_DIFF_AS_NDAYS = false;
	
	public static String getDisplayValueForElapsedDays(Context context,
			String traitValue,
			Date elapsedDaysBase) {
		return getDisplayValueForElapsedDaysImpl(context,
				traitValue,
				elapsedDaysBase,
				getTraitValueDateFormat(),
				DISPLAY_DATE_DIFF_AS_NDAYS,
				INVALID_DATE_TRANSFORMER);
	}
	
	private static String getDisplayValueForElapsedDaysImpl(Context context,
			String traitValue,
			Date elapsedDaysBase,
			DateFormat traitValueDateFormat,
			boolean displayDiffAsNdays,
			Transformer<String, String> invalidDateTransformer) {
		
		String result;
		// N/A passes through unchanged before any parsing.
		if (VALUE_NA.equals(traitValue)) {
			result = traitValue;
		}
		else {
			// Day-count mode keeps an integer as it is; otherwise it tries the given format, then
			// the slashed month-name pattern, and reports the whole-day difference from the base
			// date.
			if (displayDiffAsNdays) {
				try {
					// Leave it as nDays, but validate that it is nDays...
					@SuppressWarnings("unused")
					int nDays = Integer.parseInt(traitValue);
					result = traitValue;
				}
				catch (NumberFormatException e) {
					// not nDays; perhaps a date ...
					try {
						Date date = traitValueDateFormat.parse(traitValue);
						int nDays = DateDiffChoice.differenceInDays(elapsedDaysBase, date);
						result = Integer.toString(nDays);
					}
					catch (ParseException pe1) {
					    try {
					        SimpleDateFormat slashedFormat = new SimpleDateFormat(YYYY_MMM_DD_SLASHED);
                            Date date = slashedFormat.parse(traitValue);
                            int nDays = DateDiffChoice.differenceInDays(elapsedDaysBase, date);
                            result = Integer.toString(nDays);
                        } catch (ParseException pe2) {
                            // Text that fits no form is logged and returned unchanged, so display
                            // never fails.
                            Log.w(TAG, "getDisplayValueForElapsedDaysImpl", new IllegalStateException("Unexpected ELAPSED_DAYS: " + traitValue));
                            result = traitValue;
                        }
					}
				}
				
			}
			else {
				// Date mode adds the stored day count to the base date; a value that is not an
				// integer, such as an already stored date, is returned unchanged.
				try {
					int nDays = Integer.valueOf(traitValue);
					
					Date date = DateDiffChoice.daysFrom(elapsedDaysBase, nDays);
					
					DateFormat df = new SimpleDateFormat(
							KDSmartApplication.getInstance().getPreferences().getDateFormatString());
					result = df.format(date);
				}
				catch (NumberFormatException e) {
					result = traitValue;
				}
			}
			
		}
		return result;
	}

	
	/**
	 * Converts the special values (unset, missing, N/A) to their localised
	 * display strings; any other value is returned unchanged.
	 */
	public static String transformSimpleValue(Context context,String value) {
		String result = value;
		switch (classify(value)) {
		case UNSET: result = context.getString(R.string.trait_value_no_value); break;
		case MISSING: result = context.getString(R.string.trait_value_missing); break;
		case NA: result = context.getString(R.string.trait_value_NA); break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Rewrites the sample's stored value into the representation the trait needs: a day count when
	 * elapsedDaysShouldBeInteger, else a date in traitValueDateFormat. Special values are left
	 * alone, unreadable text is passed to invalidDateSample, and a missing planting date throws
	 * ElapsedDaysException when a conversion needs it.
	 */
	public static void ensureTraitValueOkForElapsedDays(
			boolean elapsedDaysShouldBeInteger,
			DateFormat traitValueDateFormat,
			Date trialPlantingDate,
			Sample sample,
			Closure<String> invalidDateSample
			) throws ElapsedDaysException {
		
		String traitValue = sample.getTraitValue();
		
		TraitValueType t = TraitValue.classify(traitValue);
		switch (t) {
		case UNSET:
		case MISSING:
		case NA:
			return;

		default:
			break;
		}
		
		// In day-count mode the planting date is needed only when a date must be converted; in
		// date mode the null check comes first, so it throws even when the value is already a
		// valid date.
		if (elapsedDaysShouldBeInteger) {
			try {
				@SuppressWarnings("unused")
				Integer value = Integer.parseInt(traitValue);
			}
			catch (NumberFormatException e) {
				// perhaps it's a date?
				try {
					Date dateValue = traitValueDateFormat.parse(traitValue);
					// ElapsedDaysException is not a ParseException, so it escapes the catch below
					// to the caller.
					if (trialPlantingDate == null) throw new ElapsedDaysException(traitValue, 
							"Unable to convert '" + traitValue + "' to nDays : no Trial Planting Date");

					int nDays = DateDiffChoice.differenceInDays(trialPlantingDate, dateValue);
					sample.setTraitValue(Integer.toString(nDays));
				}
				catch (ParseException pe) {
					invalidDateSample.execute(traitValue);
				}
			}
		}
		else {
			// yyyy-MM-dd
			if (trialPlantingDate == null) throw new ElapsedDaysException(traitValue, 
					"Unable to convert '" + traitValue + "' to yyyy-MM-dd : no Trial Planting Date");

			// A day count is turned into a date; for example "5" becomes the planting date plus
			// five days, written in traitValueDateFormat.
			try {
				int nDays = Integer.parseInt(traitValue);
				Date dateValue = DateDiffChoice.daysFrom(trialPlantingDate, nDays);
				sample.setTraitValue(traitValueDateFormat.format(dateValue));
			}
			catch (NumberFormatException ignore) {
				// A value that already parses as a date is left as stored.
				try {
					@SuppressWarnings("unused")
					Date dateValue = traitValueDateFormat.parse(traitValue);
				}
				catch (ParseException pe) {
					invalidDateSample.execute(traitValue);
				}
			}		
		}
	}

    /**
     * Null, empty, N/A and the missing marker give null without parsing; any other text that fails
     * the dashed pattern, including the unset marker, is logged at debug level and also gives
     * null.
     */
    public static Date parseTraitValueDate(String traitValue) {
        Date result = null;
        if (traitValue != null && ! traitValue.isEmpty() &&
                !VALUE_NA.equals(traitValue) &&
                !VALUE_MISSING.equals(traitValue)) {
            try {
                DateFormat dateFormat = getTraitValueDateFormat();
                result = dateFormat.parse(traitValue);
            }
            catch (ParseException e) {
                Log.d(TAG, "parseTraitValueDate(" + traitValue + ") is returning null");
            }
        }
        return result;
    }

	@SuppressLint("SimpleDateFormat")
	public static Date getElapsedDaysValueAsDate(Date trialPlantingDate, String traitValue)
	{
		Date result = null;
		
		DateFormat sdf;
		
		// Only SET values can yield a date; the three special classes give null.
		switch (classify(traitValue)) {
		case SET: {
			try {
				// An integer is read as days after the planting date; otherwise the dashed, then
				// the slashed month-name, date patterns are tried, and if all fail a warning is
				// logged and null returned.
				int nDays = Integer.parseInt(traitValue);
				result = DateDiffChoice.daysFrom(trialPlantingDate, nDays);
			}
			catch (NumberFormatException e) {
				try {
					sdf = getTraitValueDateFormat();
					result = sdf.parse(traitValue);
				}
				catch (ParseException pe1) {
                    try {
                        sdf = new SimpleDateFormat(YYYY_MMM_DD_SLASHED);
                        result = sdf.parse(traitValue);
                    }
                    catch (ParseException pe2) {
                        Log.w(TAG, "getElapsedDaysValueAsDate", new IllegalStateException("unexpected ELAPSED_DAYS: " + traitValue));
                    }
				}
			}
		}
			break;
			
		case MISSING:
			break;
			
		case NA:
			break;
			
		case UNSET:
			break;
			
		default:
			break;
		}
		
		return result;
	}

}
