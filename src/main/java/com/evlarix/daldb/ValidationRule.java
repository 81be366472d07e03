package com.evlarix.daldb;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Trait's validation rule, parsed from its text by {@link #create(String)}. The forms are:
 * <ul>
 * <li>{@code 0.0 <= x <= 100.0}: a {@link Range}; {@code <} instead of {@code <=} leaves that limit out.
 * Limits written without decimals, as in {@code 0 <= x <= 31}, take integers only.</li>
 * <li>{@code ERANGE(0..365)}: {@link ElapsedDays}, a whole number of days within the limits;
 * {@code CHOICE(elapsed_days)} is one with no limits.</li>
 * <li>{@code CHOICE(a|b|c)}: {@link Choice}, exactly one of the (trimmed) choices.</li>
 * <li>{@code DATE} or {@code CHOICE(date)}: {@link DateRule}, a date as yyyy-MM-dd or yyyy/MM/dd.</li>
 * <li>{@code CALC(formula) 0 <= x <= 10}: {@link Calculated}, a value computed by the formula and
 * checked by the range that follows it.</li>
 * </ul>
 * Keywords may be in any case. {@link #toString()} gives the rule text in the forms above.
 */
public abstract class ValidationRule {

	private static final String NUM = "(-?\\d+(?:\\.\\d+)?)";
	private static final Pattern RANGE = Pattern.compile(NUM + "\\s*(<=?)\\s*[xX]\\s*(<=?)\\s*" + NUM);
	private static final Pattern ERANGE = Pattern.compile("(?i)ERANGE\\(\\s*(-?\\d+)\\s*\\.\\.\\s*(-?\\d+)\\s*\\)");
	private static final Pattern CHOICE = Pattern.compile("(?i)CHOICE\\((.*)\\)");
	private static final Pattern CALC = Pattern.compile("(?i)CALC\\((.*\\S.*)\\)\\s*([^)]+)");
	private static final Pattern DATE = Pattern.compile("(\\d{4})([-/])(\\d{1,2})\\2(\\d{1,2})");

	/** Accepts every value; for traits that have no rule. */
	public static final ValidationRule NO_VALIDATION_RULE = new NoValidationRule();

	/**
	 * @throws InvalidRuleException if rule (null or empty included) is in none of the forms
	 */
	public static ValidationRule create(String rule) throws InvalidRuleException {
		String s = rule == null ? "" : rule.trim();
		Range range = parseRange(s);
		if (range != null) {
			return range;
		}
		Matcher m = ERANGE.matcher(s);
		if (m.matches()) {
			return new ElapsedDays(new BigDecimal(m.group(1)), new BigDecimal(m.group(2)));
		}
		m = CHOICE.matcher(s);
		if (m.matches()) {
			List<String> choices = new ArrayList<>();
			for (String c : m.group(1).split("\\|", -1)) {
				choices.add(c.trim());
			}
			if (choices.size() == 1 && "date".equalsIgnoreCase(choices.get(0))) {
				return new DateRule();
			}
			if (choices.size() == 1 && "elapsed_days".equalsIgnoreCase(choices.get(0))) {
				return new ElapsedDays(null, null);
			}
			return new Choice(choices);
		}
		if ("DATE".equalsIgnoreCase(s)) {
			return new DateRule();
		}
		m = CALC.matcher(s);
		if (m.matches()) {
			range = parseRange(m.group(2).trim());
			if (range != null) {
				return new Calculated(m.group(1).trim(), range);
			}
		}
		throw new InvalidRuleException("Invalid validation rule: '" + rule + "'");
	}

	/**
	 * @return the rule text of an {@link ElapsedDays} rule from 0 to max days
	 */
	public static String createValidationRuleForMaxElapsedDays(int max) {
		return "ERANGE(0.." + max + ")";
	}

	private static Range parseRange(String s) {
		Matcher m = RANGE.matcher(s);
		if (! m.matches()) {
			return null;
		}
		return new Range(new BigDecimal(m.group(1)), "<=".equals(m.group(2)), new BigDecimal(m.group(4)), "<=".equals(m.group(3)));
	}

	/**
	 * @return true if value (not empty) meets the rule
	 */
	public abstract boolean evaluate(String value);

	/**
	 * @return the rule as a readable condition on the value
	 */
	public abstract String getExpression();

	/**
	 * @return the rule text, in the form that {@link #create(String)} reads
	 */
	@Override
	public abstract String toString();

	/**
	 * @return true if this rule has range limits ({@link Range} and {@link ElapsedDays})
	 */
	public boolean isRange() {
		return false;
	}

	/**
	 * @return minimum and maximum; infinite where there is no limit
	 * @throws UnsupportedOperationException if not {@link #isRange()}
	 */
	public double[] getRangeLimits() {
		throw new UnsupportedOperationException("Not a range rule: " + this);
	}

	/**
	 * @throws UnsupportedOperationException if not {@link #isRange()}
	 */
	public boolean isRangeStartIncluded() {
		throw new UnsupportedOperationException("Not a range rule: " + this);
	}

	/**
	 * @throws UnsupportedOperationException if not {@link #isRange()}
	 */
	public boolean isRangeEndIncluded() {
		throw new UnsupportedOperationException("Not a range rule: " + this);
	}

	/**
	 * @return the range limits if both are included in the range, else null
	 */
	public double[] getInclusiveRangeLimits() {
		return null;
	}

	/**
	 * @throws UnsupportedOperationException if this is not a {@link Choice}
	 */
	public List<String> getChoices() {
		throw new UnsupportedOperationException("Not a CHOICE rule: " + this);
	}

	/**
	 * A number between two limits; a whole number if the limits have no decimals.
	 */
	public static class Range extends ValidationRule {
		final BigDecimal min;
		final BigDecimal max;
		private final boolean minIncluded;
		private final boolean maxIncluded;
		private final boolean integral;

		/**
		 * @param min null for no limits (then max is null too)
		 */
		Range(BigDecimal min, boolean minIncluded, BigDecimal max, boolean maxIncluded) {
			this.min = min;
			this.max = max;
			this.minIncluded = minIncluded;
			this.maxIncluded = maxIncluded;
			this.integral = min == null || Math.max(min.scale(), max.scale()) == 0;
		}

		/**
		 * @return true if values must be whole numbers
		 */
		public boolean isIntegralRange() {
			return integral;
		}

		@Override
		public boolean evaluate(String value) {
			BigDecimal v;
			try {
				v = new BigDecimal(value.trim());
			}
			catch (NumberFormatException e) {
				return false;
			}
			// trailing zeros are no decimals: 12.0 fits 0 <= x <= 20
			if (integral && v.stripTrailingZeros().scale() > 0) {
				return false;
			}
			if (min != null) {
				int c = v.compareTo(min);
				if (c < 0 || (c == 0 && ! minIncluded)) {
					return false;
				}
				c = v.compareTo(max);
				if (c > 0 || (c == 0 && ! maxIncluded)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean isRange() {
			return true;
		}

		@Override
		public double[] getRangeLimits() {
			if (min == null) {
				return new double[] { Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY };
			}
			return new double[] { min.doubleValue(), max.doubleValue() };
		}

		@Override
		public boolean isRangeStartIncluded() {
			return minIncluded;
		}

		@Override
		public boolean isRangeEndIncluded() {
			return maxIncluded;
		}

		@Override
		public double[] getInclusiveRangeLimits() {
			return minIncluded && maxIncluded ? getRangeLimits() : null;
		}

		@Override
		public String getExpression() {
			return toString();
		}

		@Override
		public String toString() {
			return min.toPlainString() + (minIncluded ? " <= x " : " < x ") + (maxIncluded ? "<= " : "< ")
					+ max.toPlainString();
		}
	}

	/**
	 * A whole number of days (since the planting date) between inclusive limits, or with no limits.
	 */
	public static class ElapsedDays extends Range {
		ElapsedDays(BigDecimal min, BigDecimal max) {
			super(min, true, max, true);
		}

		@Override
		public String getExpression() {
			return min == null ? "days: no limit" : min + " <= days <= " + max;
		}

		@Override
		public String toString() {
			return min == null ? "CHOICE(elapsed_days)" : "ERANGE(" + min + ".." + max + ")";
		}
	}

	/**
	 * Exactly one of the choices (case matters).
	 */
	public static class Choice extends ValidationRule {
		private final List<String> choices;

		Choice(List<String> choices) {
			this.choices = Collections.unmodifiableList(choices);
		}

		@Override
		public boolean evaluate(String value) {
			return choices.contains(value);
		}

		@Override
		public List<String> getChoices() {
			return choices;
		}

		@Override
		public String getExpression() {
			return "one of: " + String.join(" | ", choices);
		}

		@Override
		public String toString() {
			return "CHOICE(" + String.join("|", choices) + ")";
		}
	}

	/**
	 * A date written as yyyy-MM-dd or yyyy/MM/dd (month and day may have one digit).
	 */
	public static class DateRule extends ValidationRule {

		@Override
		public boolean evaluate(String value) {
			Matcher m = DATE.matcher(value.trim());
			if (! m.matches()) {
				return false;
			}
			try {
				LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
				return true;
			}
			catch (DateTimeException e) {
				return false;
			}
		}

		@Override
		public String getExpression() {
			return "a date (yyyy-MM-dd)";
		}

		@Override
		public String toString() {
			return "CHOICE(date)";
		}
	}

	/**
	 * A value calculated by a formula from other traits; a value is checked by the range rule only.
	 */
	public static class Calculated extends ValidationRule {
		private final String formula;
		private final Range rangeCheckRule;

		Calculated(String formula, Range rangeCheckRule) {
			this.formula = formula;
			this.rangeCheckRule = rangeCheckRule;
		}

		public Range getRangeCheckRule() {
			return rangeCheckRule;
		}

		@Override
		public boolean evaluate(String value) {
			return rangeCheckRule.evaluate(value);
		}

		@Override
		public String getExpression() {
			return "x = " + formula + ", " + rangeCheckRule.getExpression();
		}

		@Override
		public String toString() {
			return "CALC(" + formula + ") " + rangeCheckRule;
		}
	}

	/**
	 * Any text; for TEXT traits.
	 */
	public static class TextValidationRule extends ValidationRule {

		@Override
		public boolean evaluate(String value) {
			return true;
		}

		@Override
		public String getExpression() {
			return "any text";
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * No check at all; see {@link ValidationRule#NO_VALIDATION_RULE}.
	 */
	public static class NoValidationRule extends ValidationRule {

		@Override
		public boolean evaluate(String value) {
			return true;
		}

		@Override
		public String getExpression() {
			return "no validation";
		}

		@Override
		public String toString() {
			return "";
		}
	}
}
