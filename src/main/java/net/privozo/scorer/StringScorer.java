package net.privozo.scorer;

/**
 * Interface defines a method that takes two string inputs and returns the "score",
 * an indication of how close they are to matching, for
 * example how close JHON SMITH compares to JOHN SMITH.
 *
 */

public interface StringScorer {
	/**
	 * ScoreMain compares results against a minimum in (0..1] and prints them to three decimals.
	 */
	double score(String s1, String s2);
}
