/*
 * Runs each command in a child JVM on the current classpath, with stdout and stderr sent to
 * temporary files. After each run the exit code and stderr are kept in fields, and the output is
 * returned as a set of lines whose two names are sorted. The tests check the similarity scores
 * above the default and the given minimum, the scorer chosen by each metric option, the
 * edit-distance modes and their maximum, and the usage message with exit code 1 on bad arguments.
 */
package net.privozo.scorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ScoreMain and DamerauLevenshteinDistance as commands, each in a child JVM. */
public class ScoreMainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * These hold the last `run` only, so they must be checked before the next call.
	 */
	private int exitCode;
	private String stderr;

	/** Runs the command; returns its output lines with each pair in name order (pair order is unspecified). */
	private Set<String> run(String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		File out = folder.newFile();
		File err = folder.newFile();
		// Output goes to files, so the child never blocks on a full pipe while this thread waits.
		Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
		exitCode = p.waitFor();
		stderr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
		Set<String> lines = new HashSet<>();
		for (String line : Files.readAllLines(out.toPath())) {
			// Each line must have at least three tab-separated fields; the names are put in
			// `compareTo` order, so "0.857\tJonson\tJohnson" becomes "0.857\tJohnson\tJonson".
			String[] f = line.split("\t");
			lines.add(f[0] + "\t" + (f[1].compareTo(f[2]) < 0 ? f[1] + "\t" + f[2] : f[2] + "\t" + f[1]));
		}
		return lines;
	}

	private String names() throws IOException {
		File f = folder.newFile("names.txt");
		// a repeated name (after trimming) is paired once, never with itself
		Files.write(f.toPath(), Arrays.asList("Smith", "Smyth", "Johnson", "Jonson", "Johnston",
				"Martha", "Marhta", "Williams", "William", "zebra", "  Smith "));
		return f.getPath();
	}

	private static Set<String> set(String... lines) {
		return new HashSet<>(Arrays.asList(lines));
	}

	@Test
	public void printsThePairsScoringAtLeastTheMinimum() throws Exception {
		String names = names();
		// With no option only three pairs are printed; "-min 0.8" below adds Marhta/Martha and
		// Smith/Smyth.
		assertEquals(set("0.875\tJohnson\tJohnston", "0.857\tJohnson\tJonson", "0.875\tWilliam\tWilliams"),
				run("net.privozo.scorer.ScoreMain", names));
		assertEquals(0, exitCode);
		assertEquals(set("0.875\tJohnson\tJohnston", "0.857\tJohnson\tJonson", "0.875\tWilliam\tWilliams",
				"0.833\tMarhta\tMartha", "0.800\tSmith\tSmyth"),
				run("net.privozo.scorer.ScoreMain", "-min", "0.8", names));
		// file names after "--" are read too
		assertEquals(3, run("net.privozo.scorer.ScoreMain", "--", names).size());
	}

	@Test
	public void eachMetricOptionSelectsItsScorer() throws Exception {
		File f = folder.newFile("pairs.txt");
		Files.write(f.toPath(), Arrays.asList("MARTHA", "MARHTA", "John Smith", "Smith John", "PLOT12345", "XPLOT12345"));
		String file = f.getPath();
		assertTrue(run("net.privozo.scorer.ScoreMain", "-jarow", file).contains("0.961\tMARHTA\tMARTHA"));
		assertTrue(run("net.privozo.scorer.ScoreMain", "-jaro", file).contains("0.944\tMARHTA\tMARTHA"));
		assertTrue(run("net.privozo.scorer.ScoreMain", "-jwtf", file).contains("1.000\tJohn Smith\tSmith John"));
		// `-right` and `-damlev` give the same 0.900 for the names that differ by one leading
		// letter.
		assertEquals(set("0.900\tPLOT12345\tXPLOT12345"), run("net.privozo.scorer.ScoreMain", "-right", file));
		assertEquals(set("0.900\tPLOT12345\tXPLOT12345"), run("net.privozo.scorer.ScoreMain", "-damlev", file));
	}

	@Test
	public void distanceModesPrintThePairsWithinTheMaximum() throws Exception {
		String names = names();
		Set<String> within1 = set("1\tJohnson\tJohnston", "1\tJohnson\tJonson", "1\tWilliam\tWilliams",
				"1\tMarhta\tMartha", "1\tSmith\tSmyth");
		Set<String> within2 = new HashSet<>(within1);
		// Johnston to Jonson drops the h and the t, a distance of 2.
		within2.add("2\tJohnston\tJonson");
		assertEquals(within2, run("net.privozo.scorer.ScoreMain", "-dist", "-max", "2", names));
		assertEquals(0, exitCode);
		assertEquals(within1, run("net.privozo.scorer.DamerauLevenshteinDistance", "-max", "1", names));
		assertEquals(0, exitCode);
		assertEquals(within1, run("net.privozo.scorer.DamerauLevenshteinDistance", "-max", "1", "--", names));
	}

	@Test
	public void badOptionsOrNoInputPrintTheUsageAndExit1() throws Exception {
		String names = names();
		// The cases are no arguments, an unknown option alone or after a valid one, a minimum
		// above 1, "-min" with "-dist", and "-max" with no value.
		String[][] bad = { {}, { "-bogus", names }, { "-jaro", "-bogus", names }, { "-min", "1.5", names },
				{ "-dist", "-min", "0.8", names }, { "-max" } };
		for (String[] args : bad) {
			assertEquals(set(), run("net.privozo.scorer.ScoreMain", args));
			assertEquals(Arrays.toString(args), 1, exitCode);
			assertTrue(stderr, stderr.contains("Synopsis 1: ScoreMain -dist"));
		}
		// `DamerauLevenshteinDistance` reports an invalid option with its own message instead of
		// the usage text.
		run("net.privozo.scorer.DamerauLevenshteinDistance", "-x", names);
		assertEquals(1, exitCode);
		assertTrue(stderr, stderr.startsWith("?Invalid option: -x"));
	}
}
