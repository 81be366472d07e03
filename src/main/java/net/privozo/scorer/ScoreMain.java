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
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.DoublePredicate;
import java.util.function.IntPredicate;

/**
 * Command-line tool: reads lines from files and/or standard input and prints each distinct pair
 * whose score passes the filter.
 */
public class ScoreMain {
	private static final int DEFAULT_DAMLEV = 4;
	private static final double DEFAULT_MIN = 0.85D;
	enum ScoreOption {
		/**
		 * Each scorer class needs a no-arg constructor reachable from this class, because main
		 * creates it with newInstance.
		 */
		DAMLEV (DamerauLevenshteinScorer.class, "Damerau-Levenshtein")
		, JARO (PlainJaro.class, "Jaro distance : see https://en.wikipedia.org/wiki/Jaro-Winkler_distance#Jaro_Similarity")
		, JAROW (JaroWinkler.class, "Jaro-Winkler distance : see https://en.wikipedia.org/wiki/Jaro-Winkler_distance")
		, JWTF (JwtfScorer.class, "Jaro-Winkler on 'tokens'")
		, RIGHT (RightwiseScorer.class, "Rightwise (maximal matching rightmost substring)")
		;
		
		public final String desc;
		public final String cmdopt;
		public final Class<? extends StringScorer> scorerClass;
		ScoreOption(Class<? extends StringScorer> clazz, String desc) {
			// The option text is '-' plus the lowercased constant name, e.g. "-jwtf".
			this.cmdopt = '-' + name().toLowerCase();
			this.scorerClass = clazz;
			this.desc = desc;
		}
	}
	/**
	 * Plain Jaro variant of {@link Jaro}, whose no-argument constructor is Jaro-Winkler
	 */
	static class PlainJaro extends Jaro {
		PlainJaro() {
			super(false);
		}
	}
	/**
	 * Jaro-Winkler variant of {@link Jaro}
	 */
	static class JaroWinkler extends Jaro {
		JaroWinkler() {
			super(true);
		}
	}

	/**
	 * Dumps synopsis to System.err and exits with an error
	 * @param message String can be null if no error message is to be printed
	 */
	static void fatal(final String message) {
		if (null != message) {			
			System.err.println("?" + message);
		}
		System.err.println("Synopsis 1: ScoreMain -dist [-max MAX_DIST] [-stdin] [file ...]");
		System.err.println("\tprint Damerau-Levenshtein distance and pairs where distance is <= MAX_DIST (default " + DEFAULT_DAMLEV + ")");
		System.err.println("\t-stdin means take input from console");
		System.err.println();
		System.err.println("Synopsis 2: ScoreMain [metric] [-min MIN_SCORE] [-stdin] [file ...]");
		System.err.println("\tprint similarity score and pairs where score is >= MIN_SCORE (default " + DEFAULT_MIN  + ")");
		System.err.println("    Distance metrics are:");
		for (ScoreOption sc : ScoreOption.values()) {
			// have to do this match because default is only DAMLEV
			final String appendage = (ScoreOption.DAMLEV != sc) ? "" : " (default)";
			System.err.println("\t" + sc.cmdopt + "\t" + sc.desc + appendage);
		}
		
		System.err.println("\tThe 'score' is computed as:");
		System.err.println("\t\t1.0 - ( distance(s1,s2) / max( length(s1) , length(s2) ) )");
		
		// Never returns. main relies on this, e.g. it reads args[nArgNdx] right after a
		// missing-value check.
		System.exit(1);
	}
	
	/**
	 * Static method to handle literal synonyms for user's home-directory
	 * @param name
	 * @return File with either the argument name or the rewritten name
	 */
	private static File makeFile(String name) {
		File rc = null;
		// Only the "~/" prefix is expanded against user.home; any other name is used as given.
		if (name.startsWith("~/")) {
			rc = new File(System.getProperty("user.home"), name.substring(2));
		}
		else {
			rc = new File(name);
		}
		return rc;
	}
	
	/**
	 * Command-line entry point
	 */
	public static void main(String[] args) {
		List<File> files = new ArrayList<File>();
		boolean readStdin = false;
		
		boolean damlev = false;
		int maxDist = DEFAULT_DAMLEV;
		ScoreOption scopt = null;
		double min = DEFAULT_MIN;
		
		int nArgNdx = 0;
		while (nArgNdx < args.length) {
			final String arg = args[nArgNdx];
			// Anything starting with "-" is an option, including "-" alone, which selects standard
			// input.
			if (arg.startsWith("-")) {
				// an option, parsed below
			}
			else {
				files.add(makeFile(arg));
				++nArgNdx;
				continue;
			}
			
			// Ends option parsing; the arguments after "--" are all file names.
			if ("--".equals(arg)) {
				while (++nArgNdx < args.length) {
					files.add(makeFile(args[nArgNdx]));
				}
				break;
			}
			else if ("-h".equals(arg) || "-help".equals(arg)) {
				fatal(null);	// display synopsis and help, on System.err
			}
			
			else if ("-dist".equals(arg)) {
				damlev = true;
			}
			
			else if ("-max".equals(arg)) {
				++nArgNdx;
				if (nArgNdx >= args.length || args[nArgNdx].startsWith("-")) {	// no negative values
					fatal("Missing value for " + arg);
				}
				String val =  args[nArgNdx];
					try {
					// we only support ints so far
					maxDist = Integer.parseInt(val);
					if (maxDist <= 0) {
						fatal("Invalid value for -max:" + val + "\n  must be greater than zero");
					}
				} catch (NumberFormatException e) {
					fatal("Invalid value for -max:" + val);
				}
			}
			
			else if ("-stdin".equals(arg) || "-".equals(arg)) {
				readStdin = true;
			}
			
			else if ("-min".equals(arg)) {
				// Rejects -min only when -dist came earlier on the command line.
				if (damlev) {
					fatal("-min is not available for -dist");
				}
				++nArgNdx;
				if (nArgNdx >= args.length || args[nArgNdx].startsWith("-")) {	// no negative values
					fatal("Missing value for " + arg);
				}
				String val =  args[nArgNdx];
				try {
					min = Double.parseDouble(val);
					// The accepted range is (0..1]: zero is excluded and 1 is allowed.
					if (min <= 0.0D || min > 1.0D) {
						fatal("Invalid value for -min:" + val + "\n  must be in range (0..1]");
					}
				} catch (NumberFormatException e) {
					fatal("Invalid value for -min:" + val);
				}
			}
			else {
				// A later metric option replaces an earlier one.
				for (ScoreOption sopt : ScoreOption.values()) {
					if (sopt.cmdopt.equals(arg)) {
						scopt = sopt;
						break;
					}
				}
				if (null == scopt || !scopt.cmdopt.equals(arg)) {
					fatal("Invalid option: " + arg);
				}
			}
			++nArgNdx;
		}
		
		if (files.isEmpty() && !readStdin) {
			fatal("No inputs specified"); 
		}

		try {
			if (damlev) {
				new ScoreMain().processDamlev(files, readStdin, maxDist);
				return;
			}
			// DAMLEV is the default, matching the "(default)" mark printed by fatal.
			if (null == scopt) {
				scopt = ScoreOption.DAMLEV;
			}
			StringScorer scorer = scopt.scorerClass.newInstance();
			// Copies min into a final local, because min is reassigned above and the lambda cannot
			// capture it.
			final double mind = min;
			// Inclusive filter: scores equal to the minimum are printed.
			new ScoreMain().processScorer(files, readStdin, scorer, (score) -> score >= mind);
		} catch (InstantiationException | IllegalAccessException | IOException e) {
			// Failures are only printed, and main then returns normally.
			e.printStackTrace();
		}
	}

	/**
	 * Do Damerau-Levenshtein
	 * @param files
	 * @param readStdin
	 * @param maxDistBetween
	 * @throws IOException
	 */
	void processDamlev(List<File> files, boolean readStdin, int maxDistBetween) throws IOException {
		final DamerauLevenshteinDistance damlevDistance = new DamerauLevenshteinDistance();
		this.collectLinesAndProcess(files, readStdin, (s, t) -> {
			final int dist = damlevDistance.distance(s, t);
			// Inclusive: pairs at exactly the maximum distance are printed.
			if (dist <= maxDistBetween) {
				String line = String.format("%d\t%s\t%s", dist, s, t);
				System.out.println(line);
			}
		});
	}
	/**
	 * Process any string scorer, using the predicate as a filter on each score, output
	 * for any that succeed.
	 * @param files List<File> can be empty
	 * @param readStdin boolean
	 * @param providedScorer {@link StringScorer} to apply to each constructed pair
	 * @param applyMethod DoublePredicate to test each score for acceptance
	 * @throws IOException on any fault with input
	 */
	void processScorer(List<File> files, boolean readStdin, StringScorer providedScorer, DoublePredicate applyMethod) throws IOException {
		this.collectLinesAndProcess(files, readStdin, (s, t) -> {
			final double score = providedScorer.score(s, t);
			if (applyMethod.test(score)) {
				String line = String.format("%5.3f\t%s\t%s", score, s, t);
				System.out.println(line);
			}
		});
	}
	/**
	 * Helper method to marshall input lines and pass them on to some method to process pairs.
	 * @param files List<File> can be an empty list
	 * @param readStdin boolean
	 * @param applyMethod BiConsumer&lt;String,String&gt; receives each constructed pair
	 * @throws IOException on any fault with input
	 */
	private void collectLinesAndProcess(List<File> files, boolean readStdin, BiConsumer<String, String> applyMethod) throws IOException {
		Scanner scan = null;
		// Lines are trimmed and de-duplicated, so each distinct text is paired once. HashSet order
		// is unspecified, so pair order and which string comes first can vary.
		Set<String> items = new HashSet<String>();
		for (File file : files) {
			// A missing file throws FileNotFoundException, an IOException, out of this method.
			scan = new Scanner(file);
			while (scan.hasNextLine()) {
				String line = scan.nextLine();
				items.add(line.trim());
			}
			scan.close();
		}

		if (readStdin) {
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while (null != (line = br.readLine())) {
				items.add(line.trim());
			}
		}

		Pairer<String> pairMaker = new Pairer<String>(new ArrayList<String>(items));
		// The predicate always allows, so every pair is processed and no CancellationException
		// occurs.
		pairMaker.forEachPair(applyMethod, (i) -> true);
	}
	/**
	 * Can bundle a method to be applied for each pair with an IntPredicate for how many can go
	 *
	 * @param <T> Typically String
	 */
	static class Pairer<T> {
		private List<T> items;
		public final int totalPairCount;
		private final int nItems;
		public Pairer(List<T> items) {
			this.items = items;
			this.nItems = items.size();
			// Unordered pairs without self-pairs; e.g. 4 items give 6.
			this.totalPairCount = this.nItems * (this.nItems-1) / 2;
		}
		/**
		 * For each pair, while the predicate allows, apply the given BiConsumer argument.
		 * @param applyMethod receives each pair
		 * @param ifOkayToContinue tested with the running pair count
		 */
		public void forEachPair(BiConsumer<T, T> applyMethod, final IntPredicate ifOkayToContinue) throws CancellationException {
			int nPairCount = 0;

			for (int nAt = 0; nAt < this.nItems; nAt++) {
				T first = this.items.get(nAt);
				// The view starts at nAt + 1, so each pair appears once with the earlier item
				// first and no item pairs with itself. The last item's sublist is empty.
				List<T> sublist = this.items.subList(1 + nAt, this.nItems);
				nPairCount = doPairs(nPairCount, first, sublist, applyMethod, ifOkayToContinue);
				// doPairs returns -1 when the predicate refuses a pair, and that becomes a
				// CancellationException.
				if (nPairCount < 0) {
					throw new CancellationException("doPairs returned " + nPairCount);
				}
			}
		}

		/**
		 * Returns the updated running count, or -1 as soon as a pair is refused.
		 */
		private int doPairs(int nPairCount, T first, List<T> sublist, BiConsumer<T, T> applyMethod, IntPredicate mayContinue) {
			for (final T other : sublist) {
				++nPairCount;
				// The predicate sees the count including the current pair, before that pair runs;
				// e.g. n <= 10 allows exactly 10 pairs.
				if (mayContinue.test(nPairCount)) {
					applyMethod.accept(first, other);
				}
				else {
					return -1;
				}
			}
			return nPairCount;
		}
	}

}
