/*
 * Unit tests pin the results of several string similarity scorers to fixed word pairs and
 * hand-worked values. Each test builds its scorers fresh and compares within EPS, so no state is
 * shared between tests.
 */
package net.privozo.scorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScorersTest {
	/**
	 * Expected Jaro values are written to three decimals, so the tolerance must absorb that
	 * rounding, e.g. 0.9444 against 0.944.
	 */
	private static final double EPS = 0.001;

	@Test
	public void damerauLevenshteinCountsEditsAndAnAdjacentSwapAsOne() {
		DamerauLevenshteinDistance d = new DamerauLevenshteinDistance();
		assertEquals(0, d.distance("Smith", "Smith"));
		assertEquals(1, d.distance("ab", "ba"));
		assertEquals(1, d.distance("Smith", "Smyth"));
		assertEquals(1, d.distance("Johnson", "Jonson"));
		// Two deletions, the "h" and the "t", turn Johnston into Jonson.
		assertEquals(2, d.distance("Johnston", "Jonson"));
		// restricted edit distance: a swapped pair is not edited again
		assertEquals(3, d.distance("ca", "abc"));
		assertEquals(5, d.distance("", "Smith"));

		DamerauLevenshteinScorer s = new DamerauLevenshteinScorer();
		assertEquals(1.0, s.score("Smith", "Smith"), EPS);
		// 0.75 fits one substitution over four characters: 1 - 1/4.
		assertEquals(0.75, s.score("abcd", "abed"), EPS);
		assertEquals(0.0, s.score("abc", "xyz"), EPS);
	}

	@Test
	public void jaroWinklerAddsABonusForACommonPrefix() {
		Jaro jaro = new Jaro(false);
		Jaro winkler = new Jaro(true);
		assertEquals(1.0, jaro.score("MARTHA", "MARTHA"), EPS);
		assertEquals(0.0, jaro.score("ABC", "XYZ"), EPS);
		// All six letters match and the TH/HT pair counts as one transposition: (1 + 1 + 5/6) / 3
		// = 0.944.
		assertEquals(0.944, jaro.score("MARTHA", "MARHTA"), EPS);
		// The Winkler bonus for the shared prefix MAR adds 3 * 0.1 * (1 - 0.944), giving 0.961.
		assertEquals(0.961, winkler.score("MARTHA", "MARHTA"), EPS);
		assertEquals(0.822, jaro.score("DWAYNE", "DUANE"), EPS);
		assertEquals(0.840, winkler.score("DWAYNE", "DUANE"), EPS);
		// no common prefix, no bonus
		assertEquals(jaro.score("XMARTHA", "MARHTA"), winkler.score("XMARTHA", "MARHTA"), EPS);
	}

	@Test
	public void rightwiseScoresTheMatchingRightEndOverTheLongerLength() {
		RightwiseScorer r = new RightwiseScorer();
		assertEquals(1.0, r.score("PLOT12345", "PLOT12345"), EPS);
		// Nine matching right-end characters over the longer length of ten give 0.9.
		assertEquals(0.9, r.score("PLOT12345", "XPLOT12345"), EPS);
		assertEquals(7.0 / 9, r.score("ABCDEFGH", "ZZBCDEFGH"), EPS);
		assertEquals(7.0 / 9, r.score("ZZBCDEFGH", "ABCDEFGH"), EPS);
		// the six rightmost chars must match; a matching left end counts for nothing
		assertEquals(0.0, r.score("ABCDEFG1", "ABCDEFG2"), EPS);
		// "Smith" is shorter than the six characters that must match, while the constructor
		// argument 3 lowers that minimum.
		assertEquals(0.0, r.score("Smith", "Smith"), EPS);
		assertEquals(1.0, new RightwiseScorer(3).score("Smith", "Smith"), EPS);
	}

	@Test
	public void jwtfMatchesTokensInAnyOrderAndRewardsTheSameOrder() {
		JwtfScorer j = new JwtfScorer();
		assertEquals(1.0, j.score("John Smith", "Smith John"), EPS);
		assertTrue(j.score("Mr John Smith", "John Smith") > j.score("Mr John Smith", "Smith John"));
		// one token each: Jaro-Winkler, or the stem score when one starts with the other
		assertEquals(0.961, j.score("MARTHA", "MARHTA"), EPS);
		assertEquals(0.9, j.score("JO", "JOHN"), EPS);
	}

	@Test
	public void ngramScoresSharedNgramsOfTheFirstString() {
		NgramScorer link = new NgramScorer(2);
		assertEquals(TokenScorer.SCORE_101, link.computeScore("ABCD", "ABCD"), EPS);
		assertEquals(TokenScorer.SCORE_100, link.computeScore("BC", "ABCD"), EPS);
		NgramScorer plain = new NgramScorer(2, false);
		assertEquals(TokenScorer.SCORE_100, plain.computeScore("ABCD", "ABCD"), EPS);
		// ABCD has bigrams AB, BC and CD, and XBCDY contains two of them, giving 100 * 2/3.
		assertEquals(200.0 / 3, plain.computeScore("ABCD", "XBCDY"), EPS);
		// Two of XBCDY's four bigrams appear in ABCD, giving 50.
		assertEquals(50.0, plain.computeScore("XBCDY", "ABCD"), EPS);
		// "A" yields no bigram, so nothing can be shared.
		assertEquals(0.0, plain.computeScore("A", "ABCD"), EPS);
	}
}
