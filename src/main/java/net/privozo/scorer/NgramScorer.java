package net.privozo.scorer;

import net.privozo.util.StringUtil;

/**
 * <p>
 *   A computation similar to the Strike-A-Match
 *   algorithm for comparing two strings by the percentage of sequences of characters in the first string which also
 *   appear in the second string. Scoring runs on the range 0..100 (decimal and maybe floating point fractions).
 * </p>
 * <p>
 * In linkmatch mode (the default) identical strings score 101 and a string contained in the other scores 100;
 * otherwise identical strings score 100.
 * </p>
 *
 */

public class NgramScorer implements TokenScorer {
	/**
	 * How many characters to consider at a time.
	 */
	private final int ngramLength;
	/**
	 * fully contained substrings (and some other things) are considered to match
	 */
	private final boolean linkmatchMode;
	
	/**
	 * Defaults to linkmatch mode.
	 */
	public NgramScorer(final int nLen) {
		this(nLen, true);
	}
	/**
	 * Constructor
	 * @param nLen - length of N-gram
	 * @param linkmatchMode - true : identical or contained strings get the special scores
	 */
	public NgramScorer(final int nLen, final boolean linkmatchMode) {
		this.ngramLength = nLen;
		this.linkmatchMode = linkmatchMode;
	}
	/**
	 * Compute the score by comparing the contents of s1 to those of s2.
	 * Scores are in the range 0..100
	 * @param s1 String input
	 * @param s2 String input
	 * @return score in range 0..100
	 */
	@Override
	public float computeScore(final String s1, final String s2) {
		// Equality and containment are tested before the length shortcut, so short strings can
		// still score 101 or 100 in linkmatch mode.
		if (this.linkmatchMode) {
			// some special cases
			if (s1.equals(s2)) {
				return TokenScorer.SCORE_101;
			}
			else if (s1.indexOf(s2) >= 0 || s2.indexOf(s1) >= 0) {
				return TokenScorer.SCORE_100;
			}
		}
		else if (s1.equals(s2)) {
			return TokenScorer.SCORE_100; // exact strings, but different from linkmatchMode result
		}
		// Also guards makeNgrams, whose array length would otherwise be negative. For ngramLength
		// of 1 or more, ngrams then has at least one entry.
		if (s1.length() < this.ngramLength || s2.length() < this.ngramLength) {
			// shortcut
			return TokenScorer.SCORE_0;
		}
		int nMatches = 0;
		final String[] ngrams = makeNgrams(s1);
		final String[] ngrams2 = makeNgrams(s2);

		for (int n = 0; n < ngrams.length; n++) {
			final String ngram = ngrams[n];

			// now look for it in ngrams 2, flagging it eliminated from future comparisons
			for (int k = 0; k < ngrams2.length; k++) {
				if (ngram.equals(ngrams2[k])) {
					++nMatches;	// count the hit
					// A nulled slot fails equals, so each n-gram of s2 matches at most once.
					ngrams2[k] = null; // ensure one time use only
					break;
				}
			}
		}
		// Divides by the n-gram count of s1, so argument order matters. With n = 2, "ABCD" vs
		// "XBCDY" matches BC and CD: 2 * 100 / 3 ≈ 66.7. Reversed it is 2 * 100 / 4 = 50.
		return (nMatches * 100.0f / ngrams.length);
	}

	/**
	 * Return n-grams (substrings the width of {@link #ngramLength}) for the string argument
	 * @param s String, input
	 * @return array of strings of length {@link #ngramLength}
	 */
	private String[] makeNgrams(final String s) {
		// Gives len - n + 1 n-grams; e.g. "ABCD" with n = 2 gives 3.
		final String[] rc = new String[s.length() - (this.ngramLength-1)];
		for (int i = 0; i < rc.length; i++) {
			rc[i] = StringUtil.safeSubstring(s, i, this.ngramLength);
		}
		return rc;
	}
}
