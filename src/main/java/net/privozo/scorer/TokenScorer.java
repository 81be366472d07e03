package net.privozo.scorer;

/**
 * This defines a contract for comparing two strings and returning a score.
 *
 */

public interface TokenScorer {
	/**
	 * Special values. Greater than 100 is a "winning" score for some comparisons.
	 */
	final float SCORE_101 = 101.0f; 
	/**
	 * Interface fields are implicitly public static final. SCORE_101 sits above 100, so in
	 * linkmatch mode an identical pair outranks a containment match.
	 */
	final float SCORE_100 = 100.0f;
	final float SCORE_0 = 0.0f;

	/**
	 * Compare two strings and return a score (unless a shortcut completely
	 * determines the result some other way, in which case give the score for that)
	 * @param s1 String
	 * @param s2 String
	 * @return <b>float</b> score, 0..100 (can be outside that range for some special cases)
	 */
	float computeScore(final String s1, final String s2);
}
