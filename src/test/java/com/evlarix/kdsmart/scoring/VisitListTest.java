/*
 * Builds a stored trial in a fresh SQLite database before each test and closes the database after
 * it. The trial has three columns and two rows of plots, each with a Height and a Weight sample,
 * and plot 21 is already scored. `build` collects plots and trait instances from the database on
 * each call and turns them into a `PlotVisitList` through `PlotVisitListBuilder`; `walk` flattens
 * that list to text. The tests check the visit orders, drive `NextUnscoredSampleRowFinder` through
 * the unscored samples while saving each score, and round-trip the list's position through the
 * JSON info file that `savePlotVisitListInfo` writes.
 */
package com.evlarix.kdsmart.scoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.PlotsAndTraitInstances;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.SqliteKDSmartDatabase;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.evlarix.kdsmart.db.util.ProgressUpdater;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.scoring.NextUnscoredSampleRowFinder.UnscoredSampleSearchResult;
import com.evlarix.kdsmart.scoring.setup.PlotVisitListBuildParams;
import com.evlarix.util.Orientation;
import com.evlarix.util.Traversal;
import com.evlarix.util.VisitOrder2D;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A stored trial of 3 x 2 plots, each with a Height and a Weight sample; the user plot id is column
 * then row ("21" is column 2, row 1, row 1 at the bottom), and plot 21 is already scored.
 */
public class VisitListTest {

	/**
	 * Holds the database file, the media folder and the saved visit-list file that the last test
	 * reads back from the folder root.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private KDSmartDatabase db;
	private Trial trial;

	/**
	 * Passed to `collectPlotsFor`; it never asks to cancel and ignores all progress calls.
	 */
	private static final ProgressUpdater QUIET = new ProgressUpdater() {
		@Override
		public boolean isCancelRequested() {
			return false;
		}

		@Override
		public void setMax(int count) {
		}

		@Override
		public void setProgress(int count) {
		}

		@Override
		public void startProgressSection(String msg) {
		}
	};

	/**
	 * Fills an `IntRange` by adding its two ends, as for the user plot ids 11 to 32, the columns 1
	 * to 3 and the rows 1 to 2 below.
	 */
	private static IntRange range(int min, int max) {
		IntRange r = new IntRange();
		r.add(min);
		r.add(max);
		return r;
	}

	@Before
	public void storeTrial() throws IOException {
		db = new SqliteKDSmartDatabase("test", new File(folder.getRoot(), "kdsmart.db"), new File(folder.getRoot(), "media"));
		db.initialise();
		trial = new Trial();
		trial.setTrialName("T1");
		// The ranges are given as user plot ids, then columns, then rows, matching the plots made
		// in the loop below.
		trial.setPlotIdentSummary(new PlotIdentSummary(range(11, 32), range(1, 3), range(1, 2)));
		TrialLayout layout = new TrialLayout();
		// Horizontal, two-way, with a run of 3 across the 3 columns; the first test checks that
		// `findMatch` maps this to `LL_RIGHT_SERPENTINE`.
		layout.setOrientation(Orientation.HORIZONTAL);
		layout.setTraversal(Traversal.TWO_WAY);
		layout.setRunLength(3);
		trial.setTrialLayout(layout);
		// The trial is saved first because the trait instances and plots below read
		// `trial.getTrialId()`.
		db.saveTrial(trial);

		// The `LinkedHashSet` keeps insertion order, and `instances.size()` gives Height sort
		// order 0 and Weight 1, which is why each plot yields Height before Weight.
		Set<TraitInstance> instances = new LinkedHashSet<>();
		for (String name : new String[] { "Height", "Weight" }) {
			Trait trait = new Trait();
			trait.setTraitName(name);
			db.saveTrait(trait, false);
			TraitInstance ti = new TraitInstance();
			ti.setTrialId(trial.getTrialId());
			ti.setTraitId(trait.getTraitId());
			ti.setInstanceNumber(1);
			ti.setScoringSortOrder(instances.size());
			ti.setUsedForScoring(true);
			instances.add(ti);
		}
		db.saveTraitInstances(instances);

		// Rows outer, columns inner; the user plot id is 10 * column + row, so column 2, row 1 is
		// 21.
		for (int y = 1; y <= 2; y++) {
			for (int x = 1; x <= 3; x++) {
				Plot plot = new Plot();
				plot.setTrialId(trial.getTrialId());
				plot.setUserPlotId(10 * x + y);
				plot.setPlotColumn(x);
				plot.setPlotRow(y);
				db.savePlot(plot, false);
				for (TraitInstance ti : instances) {
					SampleImpl sample = new SampleImpl();
					sample.setTrialId(trial.getTrialId());
					sample.setPlotId(plot.getPlotId());
					sample.setTraitId(ti.getTraitId());
					sample.setTraitInstanceNumber(1);
					// Only plot 21 gets both of its samples scored before they are saved.
					if (x == 2 && y == 1) {
						score(sample);
					}
					db.saveSample(sample, false);
				}
			}
		}
	}

	@After
	public void shutdown() {
		db.shutdown();
	}

	/**
	 * Gives the sample a value and a measure time; the plot 21 samples and every sample passed to
	 * `scoreAndFindNext` are scored this way.
	 */
	private static void score(Sample sample) {
		sample.setTraitValue("7");
		sample.setMeasureDateTime(new Date());
	}

	/**
	 * Collects plots from the database on every call, so scores saved earlier in a test are
	 * included, then applies the chosen order and group size with the default gradient.
	 */
	private PlotVisitList build(VisitOrder2D order, PlotsPerGroup ppg) throws IOException {
		PlotsAndTraitInstances pati = db.collectPlotsFor(trial, SampleGroupChoice.KDSMART_SAMPLE_GROUP,
				KDSmartDatabase.WithPlotAttributesOption.WITHOUT_PLOT_ATTRIBUTES, QUIET);
		PlotVisitListBuildParams params = new PlotVisitListBuildParams(trial.getTrialId());
		params.visitOrder = order;
		params.plotsPerGroup = ppg;
		return new PlotVisitListBuilder(pati).create(trial, params, GradientChoice.DEFAULT_GRADIENT_CHOICE);
	}

	/**
	 * Groups are joined by a space and the plots of a group by "+"; a null slot prints "--",
	 * giving for example "32+22 31+21 12+-- 11+--".
	 */
	private static String walk(PlotVisitList pvl) {
		StringBuilder sb = new StringBuilder();
		for (PlotVisitGroup group : pvl.getPlotVisitGroups()) {
			String sep = sb.length() == 0 ? "" : " ";
			for (Plot p : group.getPlots()) {
				sb.append(sep).append(p == null ? "--" : p.getUserPlotId());
				sep = "+";
			}
		}
		return sb.toString();
	}

	/** "21 Weight" */
	private static String name(PlotVisitList pvl, Sample sample) {
		return pvl.getPlotByPlotId(sample.getPlotId()).getUserPlotId() + " " + pvl.getTrait(sample.getTraitId()).getTraitName();
	}

	/** Scores the sample, saves it and moves on. */
	private UnscoredSampleSearchResult scoreAndFindNext(NextUnscoredSampleRowFinder finder, Sample sample) throws IOException {
		// The score is saved before the search, which is given no predicate here.
		score(sample);
		db.saveSample(sample);
		return finder.findNextScoreRequiredSample(sample, null);
	}

	@Test
	public void visitListWalksTheChosenOrderAndTheFinderMovesToTheNextUnscoredSample() throws Exception {
		// A null second argument makes `findMatch` take the order from the trial layout alone.
		VisitOrder2D ofTrial = VisitOrder2D.findMatch(trial.getTrialLayout(), null);
		assertSame(VisitOrder2D.LL_RIGHT_SERPENTINE, ofTrial);
		// One plot per group: row 1 left to right, then row 2 right to left.
		assertEquals("11 21 31 32 22 12", walk(build(ofTrial, PlotsPerGroup.ONE)));

		// Starting top right and going down, groups pair column 3 with column 2; column 1 has no
		// partner, so its groups end in an empty slot.
		PlotVisitList pvl = build(VisitOrder2D.UR_DOWN_ZIGZAG, PlotsPerGroup.TWO);
		assertEquals("32+22 31+21 12+-- 11+--", walk(pvl));

		NextUnscoredSampleRowFinder finder = new NextUnscoredSampleRowFinder(pvl);
		// The current plot iterates its samples in sort order, so Height comes first.
		Sample first = pvl.getCurrentPlot().iterator().next();
		assertEquals("32 Height", name(pvl, first));
		UnscoredSampleSearchResult next = scoreAndFindNext(finder, first);
		assertEquals("32 Weight", name(pvl, next.sample));
		// A null `plotIndexInGroup` means the next sample is on the same plot.
		assertNull(next.plotIndexInGroup);

		next = scoreAndFindNext(finder, next.sample);
		assertEquals("22 Height", name(pvl, next.sample));
		// Moving to the second plot of the same group gives index 1 and no groups moved, and the
		// list's current plot and sample follow the finder.
		assertEquals(Integer.valueOf(1), next.plotIndexInGroup);
		assertEquals(0, next.nGroupsMoved);
		assertEquals(Integer.valueOf(22), pvl.getCurrentPlot().getUserPlotId());
		assertSame(next.sample, pvl.getCurrentSample());
	}

	@Test
	public void finderSkipsScoredSamplesAndEmptySlotsAndStopsWhenNothingIsLeft() throws Exception {
		PlotVisitList pvl = build(VisitOrder2D.UR_DOWN_ZIGZAG, PlotsPerGroup.TWO);
		NextUnscoredSampleRowFinder finder = new NextUnscoredSampleRowFinder(pvl);
		// Group 1 is "31+21"; `setCurrentPlot` on its first plot returns that plot's samples.
		Sample sample = pvl.setCurrentPlot(pvl.getPlotVisitGroupByIndex(1).getPlots()[0].getPlotId()).iterator().next();
		assertEquals("31 Height", name(pvl, sample));
		// With a predicate that returns false for every sample, the search finds nothing.
		assertNull(finder.findNextScoreRequiredSample(sample, s -> false));

		StringBuilder found = new StringBuilder();
		// Scores the current sample and takes the next until the finder returns null, logging each
		// hit with the groups it moved.
		for (UnscoredSampleSearchResult next; (next = scoreAndFindNext(finder, sample)) != null; sample = next.sample) {
			found.append(name(pvl, next.sample)).append('/').append(next.nGroupsMoved).append(' ');
		}
		// Plot 21 is already scored and the "--" slots hold no plot, so after 31 the finder goes
		// one group on to 12 and then one more to 11.
		assertEquals("31 Weight/0 12 Height/1 12 Weight/0 11 Height/1 11 Weight/0 ", found.toString());
		// After the last sample the list stays on plot 11, the last plot it visited.
		assertEquals(Integer.valueOf(11), pvl.getCurrentPlot().getUserPlotId());
	}

	@Test
	public void visitListInfoIsSavedAsJsonAndRebuildsTheListWhereItWas() throws Exception {
		PlotVisitList pvl = build(VisitOrder2D.UR_DOWN_ZIGZAG, PlotsPerGroup.TWO);
		// Plot index 1 of group 1 is 21, the second plot of "31+21".
		pvl.setCurrentPlot(pvl.getPlotVisitGroupByIndex(1).getPlots()[1].getPlotId());
		db.savePlotVisitListInfo(new PlotVisitListInfo(pvl));
		// The info is written as `PlotVisitList-<trialId>.txt` in the folder root, and its visit
		// order is stored by enum name.
		String json = new String(Files.readAllBytes(new File(folder.getRoot(), "PlotVisitList-" + trial.getTrialId() + ".txt").toPath()), "UTF-8");
		assertTrue(json, json.startsWith("{") && json.contains("\"visitOrder\":\"UR_DOWN_ZIGZAG\""));

		PlotVisitListInfo back = db.getPlotVisitListInfo(trial.getTrialId());
		assertEquals(2, back.traitInstances.size());
		PlotsAndTraitInstances pati = db.collectPlotsFor(trial, SampleGroupChoice.KDSMART_SAMPLE_GROUP,
				KDSmartDatabase.WithPlotAttributesOption.WITHOUT_PLOT_ATTRIBUTES, QUIET);
		// Rebuilds from the saved info's build parameters and gradient, then restores the saved
		// position.
		PlotVisitList rebuilt = new PlotVisitListBuilder(pati).create(trial, new PlotVisitListBuildParams(back), back.gradientChoice);
		rebuilt.changePlotVisitPositionTo(back.plotVisitPosition);
		assertEquals(walk(pvl), walk(rebuilt));
		// the rebuilt list is back at the group, on its first plot
		assertEquals(Integer.valueOf(31), rebuilt.getCurrentPlot().getUserPlotId());
	}
}
