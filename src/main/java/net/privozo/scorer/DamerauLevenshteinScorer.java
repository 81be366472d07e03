/*
 * Converts edit distance into a similarity: 1 minus the distance divided by the longer length, so
 * equal strings score 1.0.
 */
package net.privozo.scorer;

public class DamerauLevenshteinScorer implements StringScorer {

	private DamerauLevenshteinDistance dle = new DamerauLevenshteinDistance();

	/* (non-Javadoc)
	 * @see net.privozo.scorer.StringScorer#score(java.lang.String, java.lang.String)
	 */
	@Override
	public double score(String a, String b) {
		double result;
		if ( a == null && b == null ) {
			result = 1.0;
		} else  {
			int maxLength = Math.max( a == null ? 0 : a.length(), b == null ? 0 : b.length() );
			// Example: a distance of 3 over a longer length of 7 gives about 0.571.
			result = maxLength == 0 ? 1.0 : 1.0 - (1.0 * dle.distance(a, b) / maxLength);
		}
		return result;
	}
}
