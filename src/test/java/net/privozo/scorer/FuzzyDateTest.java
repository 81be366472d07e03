/*
 * Checks `FuzzyDate.parse` on date text in several layouts. `parse` sets `fuzz` to Day, Month or
 * Year and sets `earliest` and `latest` to the days that bound the text. The tests also cover text
 * that must be rejected, and `withinDistance` between dates of different fuzz.
 */
package net.privozo.scorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FuzzyDateTest {

	/**
	 * Fields print without zero padding, as in "2024-2-29".
	 */
	private static String ymd(Ymd d) {
		return d.year + "-" + d.month + "-" + d.day;
	}

	/** Parses text and returns "fuzz earliest..latest". */
	private static String parse(String text) {
		FuzzyDate fd = new FuzzyDate();
		// The text is used as the failure message, so a rejected input shows which one.
		assertTrue(text, fd.parse(text));
		return fd.fuzz + " " + ymd(fd.earliest) + ".." + ymd(fd.latest);
	}

	@Test
	public void fullDatesInEachLayoutAreOneDay() {
		assertEquals("Day 2024-2-29..2024-2-29", parse("2024-02-29"));
		assertEquals("Day 1999-3-15..1999-3-15", parse("19990315"));
		// Eight digits are read day first here and year first in "19990315".
		assertEquals("Day 1999-3-15..1999-3-15", parse("15031999"));
		assertEquals("Day 1999-3-15..1999-3-15", parse("15/03/1999"));
		assertEquals("Day 1999-3-15..1999-3-15", parse(" 1999.03.15 "));
		// two-digit years, either end, are 19xx
		assertEquals("Day 1987-3-15..1987-3-15", parse("87/03/15"));
		assertEquals("Day 1987-3-15..1987-3-15", parse("15/03/87"));
	}

	@Test
	public void monthOnlyRunsFromTheFirstToTheLastDayOfTheMonth() {
		assertEquals("Month 2024-2-1..2024-2-29", parse("2024-02"));
		assertEquals("Month 2023-2-1..2023-2-28", parse("02/2023"));
		assertEquals("Month 2023-4-1..2023-4-30", parse("2023-4"));
		assertEquals("Month 1999-3-1..1999-3-31", parse("199903"));
		assertEquals("Month 1999-3-1..1999-3-31", parse("031999"));
		// A zero day makes the date a month.
		assertEquals("Month 1999-3-1..1999-3-31", parse("1999-03-00"));
	}

	@Test
	public void yearOnlyRunsFromJanuaryFirstToDecember31st() {
		assertEquals("Year 1999-1-1..1999-12-31", parse("1999"));
		assertEquals("Year 1999-1-1..1999-12-31", parse("circa 1999"));
		assertEquals("Year 1999-1-1..1999-12-31", parse("1999-00-00"));
		assertEquals("Year 1999-1-1..1999-12-31", parse("199900"));
	}

	@Test
	public void invalidTextIsNoDate() {
		for (String text : new String[] { "", "hello", "1999/02/30", "2023-13-01", "19991315", "12345",
				"1999-03/15", "1999-03-15-01", "15Mar1999" }) {
			FuzzyDate fd = new FuzzyDate();
			assertFalse(text, fd.parse(text));
			// A failed parse leaves `fuzz` null.
			assertNull(text, fd.fuzz);
		}
	}

	@Test
	public void withinDistanceUsesTheCoarserFuzz() {
		// In 2024, 1 February to 2 March is 29 + 1 = 30 days.
		assertTrue(within("2024-02-01", "2024-03-02", 30));
		assertFalse(within("2024-02-01", "2024-03-02", 29));
		// months count as hundreds: 2019-11 to 2021-02 is 15 months
		assertTrue(within("2019-11", "2021-02-10", 1500));
		assertFalse(within("2019-11", "2021-02-10", 1400));
		// years count as ten-thousands
		assertTrue(within("1999", "2001-06", 20000));
		assertFalse(within("1999", "2001-06", 10000));
		// "hello" fails to parse, yet `withinDistance` still returns true at distance 0.
		assertTrue(within("hello", "2001-06", 0));
	}

	private static boolean within(String a, String b, int distance) {
		FuzzyDate fa = new FuzzyDate();
		// The parse results are ignored, so an unparsable side reaches `withinDistance` unset.
		fa.parse(a);
		FuzzyDate fb = new FuzzyDate();
		fb.parse(b);
		return fa.withinDistance(fb, distance);
	}
}
