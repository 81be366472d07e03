package net.privozo.scorer;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Objects;

/**
 * Year, month and day of a date as {@link FuzzyDate} reads it. A part is null until parsed;
 * a month or day of 0 means that part is unknown.
 */
public class Ymd {
	public static final Integer ZERO = 0;

	public Integer year;
	public Integer month;
	public Integer day;

	public Ymd() {
	}

	public Ymd(Ymd other) {
		setFrom(other);
	}

	/** A copy with year and day exchanged, for reading D/M/Y as Y/M/D. */
	public static Ymd swapYearDayFrom(Ymd other) {
		Ymd result = new Ymd(other);
		result.year = other.day;
		result.day = other.year;
		return result;
	}

	public void setFrom(Ymd other) {
		year = other.year;
		month = other.month;
		day = other.day;
	}

	/** @return false, leaving the year as it was, if s is not a number */
	public boolean parseYear(String s) {
		Integer v = parseNumber(s);
		if (v != null) {
			year = v;
		}
		return v != null;
	}

	public boolean parseMonth(String s) {
		Integer v = parseNumber(s);
		if (v != null) {
			month = v;
		}
		return v != null;
	}

	public boolean parseDay(String s) {
		Integer v = parseNumber(s);
		if (v != null) {
			day = v;
		}
		return v != null;
	}

	private static Integer parseNumber(String s) {
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** A four-digit year. */
	public boolean yearOk() {
		return yearOk(1000, 9999);
	}

	public boolean yearOk(int min, int max) {
		return year != null && year >= min && year <= max;
	}

	public boolean monthOk() {
		return month != null && month >= 1 && month <= 12;
	}

	/**
	 * @param cal used (as a copy) for the length of the month
	 * @return true if the day exists in the month of the year
	 */
	public boolean dayOk(Calendar cal) {
		if (day == null || year == null || !monthOk()) {
			return false;
		}
		Calendar c = (Calendar) cal.clone();
		c.set(year, month - 1, 1);
		return day >= 1 && day <= c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public FuzzyDate.Fuzz getFuzz() {
		if (ZERO.equals(month)) {
			return FuzzyDate.Fuzz.Year;
		}
		return ZERO.equals(day) ? FuzzyDate.Fuzz.Month : FuzzyDate.Fuzz.Day;
	}

	public boolean isLessThan(Ymd other) {
		int cmp = Integer.compare(year, other.year);
		if (cmp == 0) {
			cmp = Integer.compare(month, other.month);
		}
		if (cmp == 0) {
			cmp = Integer.compare(day, other.day);
		}
		return cmp < 0;
	}

	/** @return the number of days from this date to the other (negative if other is earlier) */
	public int dayDifference(Ymd other) {
		return (int) (LocalDate.of(other.year, other.month, other.day).toEpochDay()
				- LocalDate.of(year, month, day).toEpochDay());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Ymd)) {
			return false;
		}
		Ymd o = (Ymd) obj;
		return Objects.equals(year, o.year) && Objects.equals(month, o.month) && Objects.equals(day, o.day);
	}

	@Override
	public int hashCode() {
		return Objects.hash(year, month, day);
	}
}
