package net.privozo.scorer;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.privozo.util.Bag;
import net.privozo.util.HashBag;
import net.privozo.util.StringUtil;

/**
 * Produces a score by comparing two token bags created from the two
 * input strings. Tokens are the pieces of the input split on any character other than [a-zA-Z0-9].
 *
 * Token bags are here because they would be reused across comparisons within a collection of many entries.
 * This scorer is a sort of wrapper on Jaro. If an exact token match isn't found, the most similar
 * token of the other bag at or above the match threshold is used.
 *
 * Weights each matched token by the "power norm", as applied
 * to the 'importance' of each token within its string. That is one divided by the square root
 * of the size of the string's token bag.
 *
 * A token may also score as a "stem" match when one token starts with the other.
 * Matches found in the same relative order add a further portion to the score.
 */

public class JwtfScorer implements StringScorer {
	/**
	 * Puts parameters all in one place.
	 */
	public static class JwtfParams {
		/**
		* Threshold at or above which any pair of tokens even has a chance of matching
		*/
		public static final double DEFAULT_TOKEN_MATCH_THRESHOLD = 0.80;
		/**
		 * Inclusive: a candidate scoring exactly this value can still be picked as the best match.
		 */
		public double tokenMatchThreshold = DEFAULT_TOKEN_MATCH_THRESHOLD;

		/**
		* Final weight assigned to an overall score found for a comparison with tokens in the
		* same relative order as in the longest string.
		*/
		public static final double DEFAULT_TOKEN_ORDER_WEIGHT = 0.90;
		public double tokenOrderWeight = DEFAULT_TOKEN_ORDER_WEIGHT;

		/**
		* score (out of 1) for match between one string entirely at start of other (or vice versa)
		*/
		public static final double DEFAULT_STEM_MATCH_SCORE = 0.90;
		public double stemMatchScore = DEFAULT_STEM_MATCH_SCORE;
		
		/**
		* # chars to consider for a stem match. Limits to first n chars of two tokens when checking for equality.
		* Value of <= zero is no limit.
		*/
		public int maxStemLength = 0;

		/**
		* true == give some score if all matches are stems
		*/
		public boolean okIfOnlyStems = true;
	}
	
	
	/**
	 * True - ignore case
	 */
	private boolean ignoreCase = false;
	/**
	 * A {@link StringScorer} for token distance
	 */
	private Jaro tokenDistance = new Jaro();

	/**
	 * Shared by every call that uses default parameters. Its fields are public and mutable, so
	 * changing them changes all such scores.
	 */
	private static final JwtfParams DEFAULT_PARAMS = new JwtfParams();

	/**
	 * Constructor
	 */
	public JwtfScorer() {
	}
	
	@Override
	public double score(String s1, String s2) {
		return score(s1, s2, DEFAULT_PARAMS);
	}
	
	/**
	 * Builds fresh bags on each call. A caller comparing one string against many can build its
	 * TokenBag once and call score(TokenBag, TokenBag).
	 */
	public double score(String s1, String s2, JwtfParams params) {
		TokenBag tb1 = new TokenBag(s1, ignoreCase);
		TokenBag tb2 = new TokenBag(s2, ignoreCase);
		return score(tb1, tb2, params);
	}
	
	public double score(TokenBag t1, TokenBag t2) {
		return score(t1, t2, DEFAULT_PARAMS);
	}
	
	/**
	 * The bag with fewer tokens always becomes the input side of scoreImpl; with equal counts t1
	 * does. scoreImpl's bound of 1 on the weighted sum depends on this ordering.
	 */
	public double score(TokenBag t1, TokenBag t2, JwtfParams jparams) {
		final int nt1 = t1.getNumberOfTokens();
		final int nt2 = t2.getNumberOfTokens();

		double score = 0.0;
		if (nt1 <= nt2) {
			// loop elements of t1, seeking match in entire sequence t2
			score = scoreImpl(t1, t2, tokenDistance, jparams);
		}
		else {
			// t2 < t1 is loop elements of t2, seeking match in entire sequence t1
			score = scoreImpl(t2, t1, tokenDistance, jparams);
		}

		return score;
	}
	
	/**
	 * helper routine.
	 * @param s1 String
	 * @param s2 String
	 * @param maxStemLength - maximum length of a "stem" to compare
	 * @return true if one string starts with the other, optionally with a length limit, else false
	 */
	private static boolean oneStartsWithTheOther(String s1, String s2, int maxStemLength) {
		// Compares only the first min(len1, len2) chars. E.g. "JO" vs "JOHN" gives n = 2 and true;
		// "SMITH" vs "SMYTHE" gives n = 5, "SMITH" vs "SMYTH", and false.
		int ns1 = s1.length();
		int ns2 = s2.length();
		int n = ns1;
		
		if (n > ns2) {
			n = ns2;
		}
		
		// E.g. maxStemLength 3 makes "JOHNS" vs "JOHNSON" compare only "JOH".
		if (maxStemLength > 0 && maxStemLength < n) {
			n = maxStemLength;
		}
		
		return (StringUtil.leftmost(s1, n).equals(StringUtil.leftmost(s2, n)));
	}
	/**
	 * Core comparison method. Treats first token bag as input, second as reference
	 * (scan through it for each input).
	 *
	 * @param t1 TokenBag first arg (i.e. implicit "this")
	 * @param t2 TokenBag 2nd arg (i.e. explicit other)
	 * @param jaro Jaro implementation to use
	 * @param jparams JwtfParams tuning parameter set
	 * @return the score
	 */

	private static double scoreImpl(TokenBag t1, TokenBag t2, Jaro jaro, JwtfParams jparams) {
		double score = 0.0D;

		final int nt1 = t1.getNumberOfTokens();
		final int nt2 = t2.getNumberOfTokens();

		// With one token on each side the result is the plain Jaro score. It is raised to
		// stemMatchScore for a prefix match only when okIfOnlyStems is set. No match-count portion
		// or order bonus applies here.
		if (1 == nt1 && 1 == nt2) {
			String s1 = t1.getToken(0);
			String s2 = t2.getToken(0);

			score = jaro.score(s1, s2);

			if (jparams.stemMatchScore > 0.0D
					&& score < jparams.stemMatchScore
					&& jparams.okIfOnlyStems
					&& oneStartsWithTheOther(s1, s2, jparams.maxStemLength)) {
					// Fall back to considering one as a stem for the other
					score = jparams.stemMatchScore;
			}
		}
		else {
			// Once any match lands at or before the previous match's index, the order bonus is
			// lost for the rest of the loop.
			boolean inOrder = true;	 // most checks require not already out of order

			int nMatchNormalOrStemCount = 0; // exact matches plus similar matches scoring above the stem score
			int nMatchNormalCount = 0; // exact dups and sufficiently similar
			int nMatchStemCount = 0; // matched on one starting with other
			// Index in t2 of the previous match; a token with no match leaves it unchanged.
			int nLast = -1;

			double normalScore = 0.0D;	// normal jaro scores only
			double stemScore = 0.0D; // stems only

			for (String s1 : t1.getTokenArray()) {
				// Is the token present as-is in the other bag
				int nt1At = t2.containsToken(s1);

				if (nt1At >= 0) {
					// An exact match adds w1 * w2 at score 1. E.g. 2-token bags on both sides give
					// 1/√2 * 1/√2 = 0.5.
					normalScore += t1.getTokenWeight(s1) * t2.getTokenWeight(s1);

					if (inOrder) {
						inOrder = (nt1At > nLast);
					}

					nLast = nt1At;
					++nMatchNormalCount;
					++nMatchNormalOrStemCount;
				}
				else {
					// Seeding with the threshold makes it the floor for a best match. Because the
					// test is >=, a later token with an equal score replaces an earlier one.
					double score1 = jparams.tokenMatchThreshold;
					String bestMatch = null;
					int nBestAt = -1;
					boolean isStem = false;

					// Every t2 token is a candidate, including ones already matched by earlier t1
					// tokens; nothing is marked as used.
					for (int nt2At = 0; nt2At < nt2; nt2At++) {
						String s2 = t2.getToken(nt2At);

						double curScore = jaro.score(s1, s2);

						boolean curIsStem = false;
						// A prefix match is lifted to stemMatchScore. With the defaults (0.90
						// against a 0.80 threshold), any such pair passes the threshold.
						if (jparams.stemMatchScore > 0.0D
							&& curScore < jparams.stemMatchScore
							&& oneStartsWithTheOther(s1, s2, jparams.maxStemLength)) {
							// Fall back to considering one as a stem for the other
							curScore = jparams.stemMatchScore;
							curIsStem = true;
						}

						// best so far, at or above the threshold
						if (curScore >= score1) {
							nBestAt = nt2At;
							score1 = curScore;
							bestMatch = s2;
							isStem = curIsStem;
						}
					}

					if (bestMatch != null) {
						// Strictly above: a match scoring exactly stemMatchScore, stem or not,
						// adds nothing to this count.
						if (score1 > jparams.stemMatchScore) {
							// count as a match if not only a stem match
							++nMatchNormalOrStemCount;
						}

						if (inOrder) {
							inOrder = (nBestAt > nLast);
						}
						nLast = nBestAt;
						// E.g. 4-token bags on both sides (weight 0.5 each) and a Jaro score of
						// 0.85 add 0.5 * 0.5 * 0.85 = 0.2125.
						double sm = t1.getTokenWeight(s1)
								* t2.getTokenWeight(bestMatch)
								* score1;	

						if (isStem) {
							stemScore += sm;
							++nMatchStemCount;
						}
						else {
							// normal match, tally and count it
							normalScore += sm;
							++nMatchNormalCount;
						}
					}
				}
			}

			// set score now that matches have been considered
			score = normalScore;

			// Stem contributions are dropped only when no normal match scored and okIfOnlyStems is
			// false.
			if (normalScore > 0.0D || jparams.okIfOnlyStems) {
				// include stem weights in the score
				score += stemScore;
			}

			// Each t1 token adds at most w1 * w2, so the sum here is at most nt1 / √(nt1 * nt2) =
			// √(nt1 / nt2), which is 1 or less since nt1 <= nt2.
			if (nMatchNormalOrStemCount > 0) {
				double extra; // extra portion of remaining distance to apply
	
				if (nMatchNormalOrStemCount >= nt2) {
					// as many matches as tokens in the other bag
					extra = 0.5;
				}
				else {
					// Computed in float, then widened. E.g. 1 match against 3 t2 tokens gives
					// extra = 0.333.
					extra = nMatchNormalOrStemCount * 1.0f / nt2;
				}
	
				// apply <extra> fraction of distance remaining from score()
				score += (1.0-score) * extra;
			}

			// inOrder is also true when nothing matched; the nRemaining > 1 check below is what
			// requires real matches.
			if (jparams.tokenOrderWeight > 0.0D && inOrder) {
				int nRemaining = nMatchNormalCount;

				if (nRemaining > 0 || jparams.okIfOnlyStems) {
					// include stem matches
					nRemaining += nMatchStemCount;
				}

				// E.g. nt1 = 2, both tokens matched, score 0.9 and weight 0.9: 0.9 * 0.1 * 1 / 2 =
				// 0.045, giving 0.945.
				if (nRemaining > 1) {
					// matches were all found in the same order
					double extra = jparams.tokenOrderWeight * (1.0d - score)
							* (nRemaining-1) / nt1;

					score += extra;
				}
			}
		}

		return score;
	}
	/**
	  * The distinct tokens of a string, each with a weight
	  */
	static class TokenBag {
		/**
		 * Serves as the seen-set while splitting; every value is replaced by the real weight at
		 * the end of the constructor.
		 */
		Map<String, Double> weightByToken = new HashMap<String, Double>();
		/**
		 * Each distinct token is added once, so every count here is 1.
		 */
		Bag<String> tokens = new HashBag<String>();
		public final String sourceString;
		private final String[] tokenArray;
		/**
		 * Constructor
		 * @param in String to evaluate as a TokenBag
		 * @param ignoreCase true : ignore case when case differs, else false
		 */
		public TokenBag(String in, boolean ignoreCase) {
			// Keeps the caller's original case even when the tokens are lowercased.
			this.sourceString = in;
			in = (ignoreCase) ? in.toLowerCase() : in;

			// Limit 0 drops trailing empty strings; the empty token that a leading separator or
			// two adjacent separators yield is skipped below.
			final String[] tk = in.split("[^a-zA-Z0-9]", 0);
			List<String> list = new ArrayList<String>();

			for (String s : tk) {
				// Only first occurrences are kept, so tokenArray is in order of first appearance.
				// These positions drive the in-order check in scoreImpl.
				if (!s.isEmpty() && !weightByToken.containsKey(s)) {
					weightByToken.put(s, 1.0);
					tokens.add(s);
					list.add(s);
				}
			}

			tokenArray = list.toArray(new String[list.size()]);
			// determine weight for each distinct token
			double denominator = Math.sqrt(tokens.size() * 1.0);
			// Every token gets the same weight 1/√n. E.g. 3 distinct tokens give 1/√3 ≈ 0.577
			// each.
			for (final String s : tokens.keySet()) {
				final double weight = 1.0 / denominator;
				weightByToken.put(s, weight);
			}
		}
		
		/**
		 * The token must be in this bag. For an absent key the map yields null, and unboxing that
		 * throws NullPointerException.
		 */
		public double getTokenWeight(String token) {
			return this.weightByToken.get(token);
		}
		
		/**
		 * Linear scan; returns the first index of an equal token, or -1.
		 */
		public int containsToken(String token) {
			int i = -1;
			for (int j = 0; j < this.tokenArray.length; j++) {
				if (this.tokenArray[j].equals(token)) {
					i = j;
					break;
				}
			}
			return i;
		}
		
		/**
		 * Returns the internal array itself, so writing into it changes this bag.
		 */
		public String[] getTokenArray() {
			return tokenArray;
		}
		
		public String getToken(int ndx) {
			return tokenArray[ndx];
		}
		
		public int getTokenCount(String token) {
			return this.tokens.getCount(token);
		}
		
		/**
		 * Counts distinct tokens only.
		 */
		public int getNumberOfTokens() {
			return this.tokenArray.length;
		}
	}
	/**
	 * Main method to test
	 * @param args String[]
	 */
	public static void main(String[] args) {
		NumberFormat fmt2 = new DecimalFormat("0.000");
		String[][] pairs = new String[][] {
			{"JHON SMITH", "JOHN SMITH"},
			{"SMITH J", "JEREMIAH SMYTHE"}
		};
		JwtfScorer jwtfs = new JwtfScorer();
		for (String[] pair : pairs) {
			double score =  jwtfs.score(pair[0], pair[1]);
			StringBuilder sb = new StringBuilder();
			sb.append(":").append(pair[0]).append(":\t:").append(pair[1]).append(": == ");
			sb.append(fmt2.format(score));
			System.out.println(sb.toString());
		}
	}
}
