package net.privozo.scorer;

import net.privozo.util.StringUtil;

/**
 * <p>Finds the largest contiguous substring which matches from the right end of the
 * strings for both, at least a minimum number of characters. The minimum number
 * of characters defaults to 6.
 * </p>
 *
 */
public class RightwiseScorer implements StringScorer {

	/**
	 * Default for the minimum number of matching chars at the right.
	 */
	private final static int DEFAULT_RIGHTWISE_LENGTH = 6;

	/**
	 * Number of chars at right which must match for a score to be non-zero.
	 * In other words, for the tail of a comparison to count as matching,
	 * a minimum of this many characters must match.
	 */
	private int nRightChars;

	public static void main(String[] args) {
	}

	/**
	 * Constructor
	 * Uses {@link #DEFAULT_RIGHTWISE_LENGTH} to set the defaulted value for the
	 * <code>nRightChars</code> field.
	 * @see #RightwiseScorer(int)
	 */
	public RightwiseScorer() {
		this(DEFAULT_RIGHTWISE_LENGTH);
	}
	/**
	 * Constructor with explicit rightmost "window" length
	 * @param nRightChars how many chars minimum in rightmost substring to use or else zero
	 */
	public RightwiseScorer(int nRightChars) {
		this.nRightChars = nRightChars;
	}

	/* (non-Javadoc)
	 * @see net.privozo.scorer.StringScorer#score(String, String)
	 */
	@Override
	public double score(String s1, String s2) {
		return score(s1, s2, this.nRightChars);
	}
	/**
	 * Determine how many chars at the right of both strings match, as a fraction
	 * of the length of the longer string.
	 * @param s1 String
	 * @param s2 String
	 * @param nRightChars how many chars minimum in rightmost substring to use or else zero
	 * @return score 0..1
	 */
	public static double score(String s1, String s2, int nRightChars) {
		double rc = 0.0F;
		// Null or empty input on either side scores 0.
		if (null != s1 && null != s2 && s1.length() > 0 && s2.length() > 0) {
			// compute expects the shorter string first; with equal lengths the given order is
			// kept.
			if (s1.length() <= s2.length()) {
				rc = compute(s1, s2, nRightChars);
			}
			else {
				// swapped order
				rc = compute(s2, s1, nRightChars);
			}
		}
		return rc;
	}
	/**
	 * Compute the length of the matching rightmost substring divided by the length of the longer string
	 * @param s1 shorter
	 * @param s2 longer
	 * @param nRightChars how many chars minimum in rightmost substring to use or else zero
	 * @return score as a double-quotient, 0..1
	 */
	private static double compute(String s1, String s2, int nRightChars) {
		// walk leftwards through the shorter string, comparing with the longer
		double rc = 0.0D;
		// The shorter string must be at least nRightChars long and its last nRightChars must equal
		// those of the longer, otherwise the score stays 0.
		if (s1.length() >= nRightChars && StringUtil.rightmost(s1, nRightChars).equals(StringUtil.rightmost(s2, nRightChars))) {
			int nMatches = nRightChars; // have matched these far
			// maintain indices directly
			int i = s1.length() - nRightChars;
			int j = s2.length() - nRightChars;
			// how many more we can look at before we run out of shorter
			int nRemain = s1.length() - nRightChars;
			while (--nRemain >= 0) {
				--i;
				char c1 = s1.charAt(i);
				--j;
				char c2 = s2.charAt(j);
				if (c1 == c2) {
					++nMatches;
				}
				else {
					break;
				}
			}
			// E.g. with nRightChars 6, "ABCDEFGH" vs "ZZBCDEFGH": "CDEFGH" matches, then B, then A
			// vs Z stops, giving 7 / 9 ≈ 0.778.
			rc = nMatches * 1.0/s2.length();
		}
		return rc;
	}
}
