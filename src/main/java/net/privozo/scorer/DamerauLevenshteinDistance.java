package net.privozo.scorer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import net.privozo.util.Check;

/**
 * Measures the Damerau-Levenshtein distance between 2 strings: the minimum 
 * number of operations needed to transform one string into the other, where 
 * an operation is an insertion, deletion, or substitution of a single 
 * character, or a transposition of two adjacent characters.
 * 
 * The distance is computed with the optimal string alignment algorithm 
 * (restricted edit distance), keeping only three rows of the matrix.
 * 
 * The main program reads lines from files (and optionally stdin) and prints 
 * every pair of lines whose distance is at most the given maximum.
 * */
public class DamerauLevenshteinDistance {

	/**
	 * Also the fallback for -max; a pair is printed when its distance is at most this value.
	 */
	private static final int DEFAULT_MAX_DIST = 4;

	/** 
	 * Output the usage of this program and exit.
	 * @param message null allowed
	 */
	static void fatal(String message) {
		if ( !Check.isEmpty(message ) ) {
			System.err.println("?" + message);
		}
		System.err.println("Synopsis: ScoreMain [options] [file ...]");
		System.err.println("\tfind similar lines from inputs");
		System.err.println("    Options are:");
		System.err.println("\t-max NN\tspecify max score (default " + DEFAULT_MAX_DIST + ")");
		System.exit(1);
	}

	/** make a file from pathname, expanding the ~/ to $HOME */
	private static File makeFile(String name) {
		// Only a leading "~/" is expanded; any other path starting with "~" is taken literally.
		if ( name.startsWith("~/") ) {
			return new File(System.getProperty("user.home"), name.substring(2));
		}
		return new File(name);
	}

	public static void main(String[] args) {
		List<File> files = new ArrayList<File>();
		boolean readStdin = false;
		int maxDist = DEFAULT_MAX_DIST;

		for (int argx = 0; argx < args.length; argx++) {
			String arg = args[argx];
			if ( !arg.startsWith("-") ) {
				files.add(makeFile(arg));
			} else if ( "--".equals(arg) ) {
				while ( ++argx < args.length ) {
					files.add(makeFile(args[argx]));
				}
				break;
			} else if ( "-h".equals(arg) || "-help".equals(arg) ) {
				fatal(null);
			} else if ( "-stdin".equals(arg) ) {
				readStdin = true;
			} else if ( "-max".equals(arg) ) {
				// A value starting with "-" counts as missing, so "-max -3" reports a missing
				// value rather than a negative one.
				if ( ++argx >= args.length || args[argx].startsWith("-") ) {
					fatal("Missing value for " + arg);
				}
				String value = args[argx];
				try {
					maxDist = Integer.parseInt(value);
					if ( maxDist <= 0 ) {
						fatal("Invalid value for -max:" + value + "\n  must be greater than zero");
					}
				} catch (NumberFormatException ex) {
					fatal("Invalid value for -max:" + value);
				}
			} else {
				fatal("Invalid option: " + arg);
			}
		}

		if ( files.isEmpty() && !readStdin ) {
			fatal("No inputs specified");
		}

		try {
			// A set, so duplicate lines (after trimming) are scored once and never paired with a
			// copy of themselves; pair order follows hash order.
			Set<String> words = new HashSet<String>();
			for (File file : files) {
				// A missing file throws FileNotFoundException, caught below, so no pairs are
				// printed at all.
				Scanner scanner = new Scanner(file);
				while( scanner.hasNextLine() ) {
					words.add(scanner.nextLine().trim());
				}
				scanner.close();
			}

			//read inputs from stdin (because they'll typically be piped)
			if ( readStdin ) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
				String line;
				while ( null != (line = reader.readLine()) ) {
					words.add(line.trim());
				}
			}

			final DamerauLevenshteinDistance dle = new DamerauLevenshteinDistance();
			// Effectively final copy so the lambda can capture it.
			final int maxDistF = maxDist;
			ScoreMain.Pairer<String> pairer = new ScoreMain.Pairer<String>(new ArrayList<String>(words));
			pairer.forEachPair(
				(a,b) -> {
					int dist = dle.distance(a, b);
					//show only scores of interest:
					if ( dist <= maxDistF ) {
						System.out.println(String.format("%d\t%s\t%s", dist, a, b));
					}
				}
				, progress -> true);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/** Insertion, deletion and substitution cost */
	private final int
	cost_INS = 1,
	cost_DEL = 1,
	cost_SUB = 1,
	/** Transposition cost */
	cost_SWAP = 1;

	/**
	 * Null counts as an empty string, so the result is the other string's length; two nulls give
	 * 0.
	 */
	public int distance(String str, String target) {
		if( (str == null) || (str.length() == 0) )
			return (target == null) ? 0 : target.length();
		if( (target == null) || (target.length() == 0) )
			return str.length();

		char[] source = str.toCharArray();
		char[] char_target = target.toCharArray();
		int len_source = source.length;
		int len_target = char_target.length;

		// Three rows suffice because the transposition step reads two rows back.
		int[] dis_j_2 = new int[ len_target+1 ];  //dis[ i-2 , * ]
		int[] dis_i_j = new int[ len_target+1 ];  //dis[ i-1 , * ]
		int[] dis_j = new int[ len_target+1 ];

		//value of the first column
		dis_i_j[0] = 0;
		// Row for an empty source: j insertions build the first j target chars.
		for(int j = 1; j <= len_target; j++) {
			dis_i_j[j] = dis_i_j[j-1] + cost_INS;
		}
		
		for(int i = 0; i < len_source; i++) {
			// Column 0: removing the first i+1 source chars; all costs are 1.
			dis_j[0] = (i+1) * cost_INS;
			for(int j = 0; j < len_target; j++) {
				// for each character pair, we check its precticability of operations
				//  - find the mininum cost for 3 ops
				dis_j[j+1] = dis_i_j[j] + ( (source[i] == char_target[j]) ? 0 : cost_SUB );
					
				// Adjacent swap, e.g. "ab" to "ba" costs 1. A swapped pair is not edited again, so
				// "ca" to "abc" gives 3, not 2.
				if ( (i>0) && (j>0) && (source[i-1] == char_target[j]) && (source[i] == char_target[j-1]) )
					if ( dis_j[j+1] > (dis_j_2[j-1] + cost_SWAP) ) {
						dis_j[j+1] = dis_j_2[j-1] + cost_SWAP;
					}

				if ( dis_j[j+1] > (dis_i_j[j+1] + cost_DEL) ) {
					dis_j[j+1] = dis_i_j[j+1] + cost_DEL;
				}

				if ( dis_j[j+1] > (dis_j[j] + cost_INS) ) {
					dis_j[j+1] = dis_j[j] + cost_INS;
				}
			}

			//swap auxiliary vector
			int[] aux;
			// Rotate rows: the finished row becomes i-1, the old i-1 becomes i-2, and the oldest
			// is reused as scratch; every cell of it is rewritten before being read.
			aux = dis_j_2;
			dis_j_2 = dis_i_j;
			dis_i_j = dis_j;
			dis_j = aux;
		}

		// After the last rotation the final row is in dis_i_j.
		return dis_i_j[ len_target ];
	}
}
