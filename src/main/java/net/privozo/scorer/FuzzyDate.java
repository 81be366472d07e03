package net.privozo.scorer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser to turn sequences of token into something that looks like a date. It 
 * can turn dates in various formats into a canonical representation (year), 
 * (year, month), or (year, month, day), with the earliest and latest days 
 * covered by that representation.
 * */
public class FuzzyDate {

	/**
	 * Declared finest to coarsest; withinDistance relies on this order through compareTo.
	 */
	enum Fuzz {
		Day,
		Month,
		Year
	}
	public Fuzz fuzz;

	public Ymd earliest;
	public Ymd latest;

	/** Within distance encoded as days plus months*100 plus years*10000. **/
	public boolean withinDistance(FuzzyDate other, int distance) {
		boolean withinDistance = false;
		if ( fuzz != null && other.fuzz != null ) {
			// The coarser of the two fuzzes picks which part of distance applies.
			Fuzz fuzz2 = fuzz.compareTo(other.fuzz) > 0 ? fuzz : other.fuzz;
			// The same earliest day matches whatever the distance.
			if ( earliest.equals(other.earliest) ) {
				return true;
			}
			Ymd lesser;
			Ymd greater;
			if ( earliest.isLessThan(other.earliest) ) {
				lesser = earliest;
				greater = other.earliest;
			} else {
				lesser = other.earliest;
				greater = earliest;
			}
			if ( Fuzz.Day == fuzz2 ) {
				withinDistance = Math.abs(lesser.dayDifference(greater)) <= distance % 100;
			} else if ( Fuzz.Month == fuzz2 ) {
				int monthDiff = 0;
				// Year fields are Integer, so equals rather than ==.
				if ( !lesser.year.equals(greater.year) ) {
					// E.g. 2019-11 to 2021-02: 2 + 12 = 14, plus 12 - 11, gives 15 months.
					int greaterMonths = greater.month + (12 * (greater.year - lesser.year - 1));
					monthDiff = greaterMonths + (12 - lesser.month);
				} else {
					monthDiff = greater.month - lesser.month;
				}
				withinDistance = ( monthDiff ) <= (distance/100)%100;
			} else if ( Fuzz.Year == fuzz2 ) {
				withinDistance = greater.year - lesser.year <= (int) Math.floor(distance / 10000.0);
			}
		} else {
			// An unparsed date on either side is accepted.
			withinDistance = true; //can't tell, so accept
		}
		return withinDistance;
	}

	/**
	 * Construct the best guess for Y/M/D from the tokens of the text and set 
	 * fuzz, earliest and latest accordingly.
	 * @param text
	 * @return true if a date was recognised
	 */
	public boolean parse(String text) {
		// Cleared so a failed parse returns false; earliest and latest then keep their old values.
		fuzz = null;
		Calendar now = Calendar.getInstance();

		List<String> tokens = parseTokens(text);
		Ymd ymd = new Ymd();

		switch ( tokens.size() ) {
		case 1: // could be YYYY, YYYYMM, MMYYYY, YYYYMMDD or DDMMYYYY
			String token = tokens.get(0);
			checkOneToken(token, ymd, now);
			break;
		case 2: // dates could be MM/YYYY or YYYY/MM
			String token0 = tokens.get(0);
			String token1 = tokens.get(1);
			checkTwoTokens(token0, token1, ymd, now);
			break;
		case 3: // Dates could be YYYY/MM/DD or DD/MM/YYYY, possibly with 2-digit years
			String year = tokens.get(0);
			String month = tokens.get(1);
			String day = tokens.get(2);
			checkThreeTokens(year, month, day, ymd, now);
			break;
		// Zero or more than three tokens, including the empty list parseTokens returns for mixed
		// or extra separators, gives no date.
		default:
			// Punt...
		}
		if ( fuzz == Fuzz.Day ) {
			earliest = ymd;
			// Same object: changing one changes the other.
			latest = earliest;
		} else if ( fuzz == Fuzz.Month ) {
			ymd.day = 1;
			earliest = ymd;
			latest = new Ymd(earliest);
			// Calendar months are 0-based; getActualMaximum gives the month length, e.g. 29 for
			// February 2024.
			now.set(Calendar.DAY_OF_MONTH, 1);
			now.set(Calendar.YEAR, ymd.year);
			now.set(Calendar.MONTH, ymd.month-1);
			latest.day = now.getActualMaximum(Calendar.DAY_OF_MONTH);
		} else if ( fuzz == Fuzz.Year ) {
			ymd.month = 1;
			ymd.day = 1;
			earliest = ymd;
			latest = new Ymd(earliest);
			latest.month = 12;
			latest.day = 31;
		}
		return fuzz != null;
	}

	/**
	 * Set fuzz and the Ymd parts from the look of 3 tokens.
	 * @param year
	 * @param month
	 * @param day
	 * @param ymd
	 * @param cal 
	 */
	private void checkThreeTokens(String year, String month, String day, Ymd ymd, Calendar cal) {
		fuzz = null;
		boolean ok = ymd.parseYear(year);
		if ( !ok ) return;
		ok = ymd.parseMonth(month);
		if ( !ok ) return;
		ok = ymd.parseDay(day);
		if ( !ok ) return;
		if ( !ymd.yearOk() || !ymd.monthOk() || !ymd.dayOk(cal) ) {
			// Retry in day-first order.
			Ymd ymd2 = Ymd.swapYearDayFrom(ymd);
			if ( !ymd2.yearOk() || !ymd2.monthOk() || !ymd2.dayOk(cal) ) {
				// Two-digit years are tried swapped first, then as given, and get 1900 added, so
				// 87 becomes 1987.
				if ( !ymd2.yearOk(1,99) || !ymd2.monthOk() || !ymd2.dayOk(cal) ) {
					if ( !ymd.yearOk(1,99) || !ymd.monthOk() || !ymd.dayOk(cal) ) {
						// Last resort: a zero day, and possibly a zero month, gives a partial
						// date; anything else leaves fuzz null.
						if ( ymd.yearOk() ) {
							if ( Ymd.ZERO.equals(ymd.day) ) {
								if ( Ymd.ZERO.equals(ymd.month) ) {
									fuzz = Fuzz.Year;
								} else if ( ymd.monthOk() ) {
									fuzz = Fuzz.Month;
								}
							}
						} else {
							Ymd ymd3 = Ymd.swapYearDayFrom(ymd);
							if ( ymd3.yearOk() ) {
								if ( Ymd.ZERO.equals(ymd3.day) ) {
									if ( Ymd.ZERO.equals(ymd3.month) ) {
										fuzz = Fuzz.Year;
										ymd.year = ymd3.year;
										ymd.month = 0;
										ymd.day = 0;
									} else if ( ymd3.monthOk() ) {
										fuzz = Fuzz.Month;
										ymd.year = ymd3.year;
										ymd.month = ymd3.month;
										ymd.day = 0;
									}
								}
							}
						}
					} else {
						ymd.year += 1900;
						fuzz = ymd.getFuzz();
					}
				} else {
					ymd.setFrom(ymd2);
					ymd.year += 1900;
					fuzz = ymd.getFuzz();
				}
			} else {
				ymd.setFrom(ymd2);
				fuzz = ymd.getFuzz();
			}
		} else {
			fuzz = ymd.getFuzz();
		}
	}

	/**
	 * Set fuzz and the Ymd parts from the look of 2 tokens, which may be 
	 * year and month in either order, or "circa" followed by a year.
	 * @param one
	 * @param two
	 * @param ymd
	 * @param cal
	 */
	private void checkTwoTokens(String one, String two, Ymd ymd, Calendar cal) {
		fuzz = null;
		if ( !ymd.parseYear(one) ) {
			if ( ymd.parseMonth(one) ) {
				ymd.parseYear(two);
			} else if ("circa".startsWith(one.toLowerCase())) {
				if ( ymd.parseYear(two) && ymd.yearOk() ) {
					fuzz = Fuzz.Year;
				}
			}
		} else
			if ( !ymd.parseMonth(two) ) {
				if ( ymd.parseYear(two) ) {
					ymd.parseMonth(one);
				}
			}
		// fuzz is already set only in the circa case, which must not be overridden.
		if ( fuzz == null && ymd.year != null && ymd.month != null ) {
			if ( ymd.yearOk() && ymd.monthOk() ) {
				fuzz = Fuzz.Month;
			} else {
				// swap to check where month and year are in the wrong orders
				Integer tmp = ymd.month;
				ymd.month = ymd.year;
				ymd.year = tmp; 

				if ( ymd.yearOk() && ymd.monthOk() ) {
					fuzz = Fuzz.Month;
				}
			}
		}

	}

	/**
	 * Set fuzz and the Ymd parts from a single token of 4, 6 or 8 characters.
	 * @param one token like: YYYY, YYYYMM or YYYYMMDD
	 * @param ymd
	 * @param now 
	 * @throws NumberFormatException
	 */
	private void checkOneToken(String one, Ymd ymd, Calendar now) throws NumberFormatException {
		// Lengths other than 4, 6 and 8 leave fuzz null.
		switch ( one.length() ) {
		case 4: // YYYY
			if ( ymd.parseYear(one) && ymd.yearOk() ) {
				fuzz = Fuzz.Year;
			}
			break;
		case 6: // could be YYYYMM or MMYYYY
			// MMYYYY is tried only when the YYYYMM reading parses but fails validation; a month of
			// 00 gives a year-only date, e.g. "199900".
			if ( ymd.parseYear(one.substring(0,4)) && ymd.parseMonth(one.substring(4)) ) {
				fuzz = year_month_ok(ymd);
				if ( fuzz == null ) {
					if ( ymd.parseMonth(one.substring(0,2)) && ymd.parseYear(one.substring(2)) ) {
						fuzz = year_month_ok(ymd);
					}
				}
			}
			break;
		case 8: // YYYYMMDD or DDMMYYYY

			if ( ymd.parseYear(one.substring(0,4)) ) {
				// Could be either a year-first or year-last.
				if ( ymd.parseMonth(one.substring(4,6)) ) {
					if ( ymd.parseDay(one.substring(6)) ) {
						// Year first but month or day invalid: reread as DDMMYYYY.
						if ( !ymd.yearOk() || !ymd.monthOk() || !ymd.dayOk(now) ) {
							// Either the day or the month was bad; try day-month-year
							if ( ymd.parseDay(one.substring(0,2)) &&
									ymd.parseMonth(one.substring(2,4)) &&
									ymd.parseYear(one.substring(4)) &&
									ymd.yearOk() && ymd.monthOk() && ymd.dayOk(now) ) {
								fuzz = ymd.getFuzz();
							}
						} else {
							fuzz = ymd.getFuzz();
						} // day or month bad
					} 
				} else if ( ymd.parseYear(one.substring(4)) 
						&& ymd.parseMonth(one.substring(2,4)) 
						&& ymd.parseDay(one.substring(0,2)) 
						&& ymd.yearOk() ) {
					if ( !ymd.monthOk() ) {
						if ( Ymd.ZERO.equals(ymd.month) ) {
							if ( Ymd.ZERO.equals(ymd.day) ) {
								fuzz = Fuzz.Year;
							}
						}
					} else if ( ymd.dayOk(now) ) {
						fuzz = ymd.getFuzz();
					}
				}
			}
		}
	}

	/** does year and month validate
	 * @param ymd
	 * @return Fuzz.Year for month 0, Fuzz.Month for a valid month, else null
	 */
	private Fuzz year_month_ok(Ymd ymd) {
		Fuzz fuzz = null;
		if ( ymd.yearOk() ) {
			if ( ymd.month != null && (ymd.month >= 0 && ymd.month <= 12) ) {
				// Month 0 means the month is unknown.
				fuzz = ymd.month == 0 ? Fuzz.Year : Fuzz.Month;
			}
		}
		return fuzz;
	}

	/**
	 * Tokenize a string for date parsing. Each token is a group of chars 
	 * that have the same character class: digit | alpha | other. Only the 
	 * digit and alpha groups are returned; the "other" groups are separators.
	 * For example, "1999-03-15" results in the tokens {"1999", "03", "15"}.
	 * If the separators differ from each other, or there are more than 2 of 
	 * them, an empty list is returned.
	 * @param text
	 * @return
	 */
	public static List<String> parseTokens(String text) {
		List<String> tokens = new ArrayList<>();

		// CASE_INSENSITIVE lets [A-Z] match lower case too; the three alternatives cover every
		// character, so consecutive finds walk the whole line.
		Pattern p = Pattern.compile("([0-9]+|[A-Z]+|[^0-9A-Z]+)", Pattern.CASE_INSENSITIVE);
		// Trimmed so outer whitespace does not count as a separator.
		String line = text.trim();
		Matcher m = p.matcher(line);
		int start = 0;
		String token;
		String separator = null;
		int iseparator = 0;
		while (m.find(start) ) {
			token = m.group(1);
			if ( Character.isDigit(token.charAt(0)) || Character.isLetter(token.charAt(0)) ) {
				tokens.add(token);
			} else {
				if ( null == separator ) {
					separator = token;
				} else {
					if ( !separator.equals(token) ) {
						tokens = Collections.emptyList();
						break;
					}
				}
				iseparator++;
			}
			start = m.end();
		}
		// E.g. "15Mar1999" gives three tokens with no separator; "1 2 3 4" has three separators
		// and gives none.
		if ( iseparator > 2 ) {
			tokens = Collections.emptyList();
		}
		return tokens;
	}
}
