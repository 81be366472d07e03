/*
 * Each test opens a `SqliteKDSmartDatabase` on a database file and media folder in a temporary
 * folder, calls `initialise`, and then drives it through the `KDSmartDatabase` calls. `open`
 * stores the instance in `db`, which the helpers use and which `shutdown` closes after each test.
 * Reopening therefore means calling `db.shutdown()` and then `open()` again on the same files. The
 * cases cover storing and reading back after a reopen, removing a trial with its plots, samples
 * and tag uses, and tag queries filtered by `SampleGroupChoice`. They also cover refusals of
 * wildcard or unknown ids, and `doBatch` keeping or discarding a batch's writes.
 */
package com.evlarix.kdsmart.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evlarix.kdsmart.db.KDSmartDatabase.WithPlotAttributesOption;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.util.SampleOrder;
import com.evlarix.util.Either;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SqliteKDSmartDatabaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by `open`, read by every helper, and null only if a test never opened a database.
	 */
	private KDSmartDatabase db;

	private KDSmartDatabase open() throws IOException {
		// The file names are fixed inside the rule's root, so a second `open` in the same test
		// reaches the same stored data.
		db = new SqliteKDSmartDatabase("test", new File(folder.getRoot(), "kdsmart.db"), new File(folder.getRoot(), "media"));
		return db;
	}

	@After
	public void shutdown() {
		// Skips tests that never opened a database; `shutdown` runs once more even when a test
		// already shut down before reopening.
		if (db != null) {
			db.shutdown();
		}
	}

	/**
	 * Saves the trial first so it has an id for its plots. Plot i gets user id i, column i and row
	 * 1, so 2 plots sit at (1,1) and (2,1).
	 */
	private Trial newTrialWithPlots(int nPlots) throws IOException {
		Trial trial = new Trial();
		trial.setTrialName("T1");
		db.saveTrial(trial);
		for (int i = 1; i <= nPlots; i++) {
			Plot plot = new Plot();
			plot.setTrialId(trial.getTrialId());
			plot.setUserPlotId(i);
			plot.setPlotColumn(i);
			plot.setPlotRow(1);
			db.savePlot(plot, true);
		}
		return trial;
	}

	private Tag newTag(String label) throws IOException {
		Tag tag = new Tag();
		tag.setLabel(label);
		tag.setDescription(label + " seen");
		db.addOrSaveTag(tag);
		return tag;
	}

	/**
	 * Visits the trial's plots for the given group without plot attributes, and requires the visit
	 * to end as a right holding true.
	 */
	private List<Plot> plots(Trial trial, SampleGroupChoice choice) {
		List<Plot> plots = new ArrayList<>();
		Either<? extends Throwable, Boolean> either = db.visitPlotsForTrial(trial.getTrialId(), choice,
				WithPlotAttributesOption.WITHOUT_PLOT_ATTRIBUTES, visitor(plots));
		assertTrue(either.isRight() && either.right());
		return plots;
	}

	/**
	 * Collects the trial's samples ordered by plot, trait, instance and specimen; the first
	 * argument is passed as null.
	 */
	private List<Sample> samples(int trialId) throws IOException {
		List<Sample> samples = new ArrayList<>();
		db.visitSamplesForTrial(null, trialId,
				SampleOrder.ALL_BY_PLOT_ID_THEN_TRAIT_ID_THEN_INSTANCE_NUMBER_ORDER_THEN_SPECIMEN_NUMBER, visitor(samples));
		return samples;
	}

	private static <T> TrialItemVisitor<T> visitor(List<T> into) {
		return new TrialItemVisitor<T>() {
			@Override
			public void setExpectedItemCount(int count) {
			}

			@Override
			public boolean consumeItem(T item) {
				// Returns what `add` returns, which for an `ArrayList` is always true.
				return into.add(item);
			}
		};
	}

	@Test
	public void storedTrialIsReadBackAfterReopeningAndDeletedWithItsPlotsAndSamples() throws Exception {
		// A new database file reports `isPlotVisitListClearRequired`; the reopen below reports
		// false.
		assertTrue(open().initialise().isPlotVisitListClearRequired());
		Trait height = new Trait();
		height.setTraitName("Height");
		height.setTraitDataType(TraitDataType.DECIMAL);
		height.setTraitLevel(TraitLevel.PLOT);
		db.saveTrait(height, true);
		Tag lodging = newTag("Lodging");
		Trial trial = newTrialWithPlots(2);
		TraitInstance ti = new TraitInstance();
		ti.setTrialId(trial.getTrialId());
		ti.setTraitId(height.getTraitId());
		ti.setInstanceNumber(1);
		db.saveTraitInstances(Collections.singleton(ti));
		List<Plot> stored = plots(trial, SampleGroupChoice.KDSMART_SAMPLE_GROUP);
		for (Plot plot : stored) {
			SampleImpl sample = new SampleImpl();
			sample.setTrialId(trial.getTrialId());
			sample.setPlotId(plot.getPlotId());
			sample.setTraitId(height.getTraitId());
			sample.setTraitInstanceNumber(1);
			// The value is the user plot id followed by "2.5": plot 1 gives "12.5" and plot 2
			// gives "22.5". The asserts after the reopen use this to tell which plot each sample
			// belongs to.
			sample.setTraitValue(plot.getUserPlotId() + "2.5");
			sample.setMeasureDateTime(new Date());
			db.saveSample(sample);
		}
		db.setPlotComments(stored.get(1), 0, stored.get(1), 0, Arrays.asList(lodging), null);
		// Closes the database so the next `open` must read everything back from the file.
		db.shutdown();

		assertFalse(open().initialise().isPlotVisitListClearRequired());
		Trait trait = db.getTraits().get(0);
		assertEquals("Height", trait.getTraitName());
		assertEquals(TraitDataType.DECIMAL, trait.getTraitDataType());
		assertEquals(TraitLevel.PLOT, trait.getTraitLevel());
		assertEquals("Lodging seen", db.getAllTags().get(0).getDescription());
		// The name "t1" finds the trial saved as "T1", so this lookup ignores case.
		Trial read = db.findTrialByName("t1");
		assertEquals(trial.getTrialId(), read.getTrialId());
		assertEquals(1, db.getTraitInstances(read.getTrialId(), KDSmartDatabase.WithTraitOption.ALL_WITH_TRAITS).size());
		List<Plot> plots = plots(read, SampleGroupChoice.KDSMART_SAMPLE_GROUP);
		assertEquals(2, plots.size());
		assertEquals(Arrays.asList("Lodging"), new ArrayList<>(plots.get(1).getTagLabels()));
		Map<Integer, String> valueByPlotId = new HashMap<>();
		for (Sample s : samples(read.getTrialId())) {
			valueByPlotId.put(s.getPlotId(), s.getTraitValue());
		}
		assertEquals("12.5", valueByPlotId.get(plots.get(0).getPlotId()));
		assertEquals("22.5", valueByPlotId.get(plots.get(1).getPlotId()));

		// `removeTrials` returns the removed ids. The trial's plots, samples and tag uses go with
		// it, while the trait, which belongs to no trial, stays.
		assertEquals(Arrays.asList(read.getTrialId()), db.removeTrials(new int[] { read.getTrialId() }));
		assertTrue(db.getTrials().isEmpty());
		assertEquals(0, db.getPlotCount(read));
		assertTrue(samples(read.getTrialId()).isEmpty());
		List<Object> tagUses = new ArrayList<>();
		db.visitTagsForTrial(read.getTrialId(), tagUses::add);
		assertTrue(tagUses.isEmpty());
		assertEquals(1, db.getTraits().size());
	}

	@Test
	public void tagQueriesFollowTheSampleGroupChoice() throws Exception {
		open().initialise();
		Tag a = newTag("A"), b = newTag("B");
		Trial trial = newTrialWithPlots(1);
		Plot plot = plots(trial, null).get(0);
		Specimen specimen = db.addNewSpecimenToPlot(trial, plot, Collections.emptySet()).first;
		// As the queries below show, the second number is the specimen and the fourth the sample
		// group. These calls give A to the plot in group 0, B to the plot in group 2, and B to
		// specimen 1 in group 0.
		db.setPlotComments(plot, 0, plot, 0, Arrays.asList(a), null);
		db.setPlotComments(plot, 0, plot, 2, Arrays.asList(b), null);
		db.setPlotComments(plot, 1, specimen, 0, Arrays.asList(b), null);

		int t = trial.getTrialId(), p = plot.getPlotId();
		Map<Integer, Set<Integer>> both = new HashMap<>();
		both.put(0, Collections.singleton(a.getTagId()));
		both.put(2, Collections.singleton(b.getTagId()));
		// For specimen 0, `ANY_SAMPLE_GROUP` and a null choice both return every group, while
		// `KDSMART_SAMPLE_GROUP` returns only group 0. A numbered choice returns its own group,
		// and `NO_TAGS_SAMPLE_GROUP` returns nothing.
		assertEquals(both, db.getTagIdsBySampleGroupIdFor(t, p, 0, SampleGroupChoice.ANY_SAMPLE_GROUP));
		assertEquals(both, db.getTagIdsBySampleGroupIdFor(t, p, 0, null));
		assertEquals(Collections.singletonMap(0, Collections.singleton(a.getTagId())),
				db.getTagIdsBySampleGroupIdFor(t, p, 0, SampleGroupChoice.KDSMART_SAMPLE_GROUP));
		assertEquals(Collections.singletonMap(2, Collections.singleton(b.getTagId())),
				db.getTagIdsBySampleGroupIdFor(t, p, 0, new SampleGroupChoice(2)));
		assertTrue(db.getTagIdsBySampleGroupIdFor(t, p, 0, SampleGroupChoice.NO_TAGS_SAMPLE_GROUP).isEmpty());
		assertEquals(Collections.singletonMap(0, Collections.singleton(b.getTagId())),
				db.getTagIdsBySampleGroupIdFor(t, p, 1, SampleGroupChoice.KDSMART_SAMPLE_GROUP));

		// the plots visited carry the tags of the chosen group, on the plot and its specimens
		Plot tagged = plots(trial, SampleGroupChoice.KDSMART_SAMPLE_GROUP).get(0);
		// The plot carries A and its specimen 1 carries B, both from group 0. B in group 2 is left
		// out.
		assertEquals(Arrays.asList("A"), new ArrayList<>(tagged.getTagLabels()));
		assertEquals(Arrays.asList("B"), new ArrayList<>(tagged.getSpecimen(1).getTagLabels()));
		assertTrue(plots(trial, SampleGroupChoice.NO_TAGS_SAMPLE_GROUP).get(0).getTagLabels().isEmpty());

		// a tag is removed from its own group only
		db.setPlotComments(plot, 0, plot, 0, null, new HashSet<>(Arrays.asList(a, b)));
		// Removing A and B from group 0 drops A, and B in group 2 survives, so only the group-2
		// entry is left.
		assertEquals(Collections.singletonMap(2, Collections.singleton(b.getTagId())),
				db.getTagIdsBySampleGroupIdFor(t, p, 0, SampleGroupChoice.ANY_SAMPLE_GROUP));
	}

	@Test
	public void unknownOrWildcardIdsAreRefusedOrFindNothing() throws Exception {
		open().initialise();
		Trial trial = newTrialWithPlots(1);
		Plot plot = plots(trial, null).get(0);

		// A null choice resolves to group 0 and a numbered choice to its number. The two wildcard
		// choices throw `IllegalArgumentException`.
		assertEquals(0, KDSmartDbUtil.checkSampleGroupId(null));
		assertEquals(3, KDSmartDbUtil.checkSampleGroupId(new SampleGroupChoice(3)));
		for (SampleGroupChoice wildcard : Arrays.asList(SampleGroupChoice.ANY_SAMPLE_GROUP, SampleGroupChoice.NO_TAGS_SAMPLE_GROUP)) {
			try {
				KDSmartDbUtil.checkSampleGroupId(wildcard);
				fail("accepted " + wildcard.sampleGroupId);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// Adding a media file needs one concrete group, so the `ANY` wildcard is refused here
			// as well.
			db.addMediaFile(SampleGroupChoice.ANY_SAMPLE_GROUP, trial, plot, 0, new File(folder.getRoot(), "x.jpg"));
			fail("media file added to ANY group");
		} catch (IllegalArgumentException expected) {
		}

		// Only the stored trial's id is valid, and null is not. Trait 1 is invalid because this
		// test saves no trait.
		assertTrue(db.isValidTrialId(trial.getTrialId()));
		assertFalse(db.isValidTrialId(trial.getTrialId() + 1));
		assertFalse(db.isValidTrialId(null));
		assertFalse(db.isValidTraitId(1));
		// Unknown trial and comment ids give null, whereas `getTrait` throws `IOException` for an
		// unknown id.
		assertNull(db.getTrial(trial.getTrialId() + 1));
		assertNull(db.getTrialInfo(trial.getTrialId() + 1));
		assertNull(db.getComment(99));
		try {
			db.getTrait(99);
			fail("no trait 99");
		} catch (IOException expected) {
		}

		// an attribute of another trial is refused
		TrialAttribute foreign = new TrialAttribute();
		// The attribute names a trial id one past the saved trial's, so `saveTrial` throws and
		// stores no attribute.
		foreign.setTrialId(trial.getTrialId() + 1);
		foreign.setTrialAttributeName("Site");
		try {
			db.saveTrial(trial, Arrays.asList(foreign), false);
			fail("attribute of another trial accepted");
		} catch (IOException expected) {
		}
		assertTrue(db.getAllTrialAttributes(trial.getTrialId()).isEmpty());
	}

	@Test
	public void doBatchRollsBackWhenCallThrowsOrIsRefused() throws Exception {
		open().initialise();
		IllegalStateException boom = new IllegalStateException("boom");
		Either<Exception, Boolean> thrown = db.doBatch(batch("Thrown", () -> {
			throw boom;
		}));
		// A throwing call is returned as a left holding the same exception instance.
		assertSame(boom, thrown.left());

		Either<Exception, Boolean> refused = db.doBatch(batch("Refused", () -> false));
		// When `checkSuccess` gives false, the result is a right holding false, and the tag added
		// inside the batch is not kept, like the "Thrown" one.
		assertTrue(refused.isRight() && ! refused.right());
		assertTrue(db.getAllTags().isEmpty());

		assertTrue(db.doBatch(batch("Kept", () -> true)).right());
		// Only a batch whose check passes keeps its tag.
		assertEquals("Kept", db.getAllTags().get(0).getLabel());
	}

	/**
	 * Each batch adds a tag named by `label` before producing its outcome, and `checkSuccess`
	 * passes that outcome through. The tags left afterwards therefore show which batches kept
	 * their writes.
	 */
	private BatchHandler<Boolean> batch(String label, java.util.concurrent.Callable<Boolean> outcome) {
		return new BatchHandler<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				newTag(label);
				return outcome.call();
			}

			@Override
			public boolean checkSuccess(Boolean ok) {
				return ok;
			}
		};
	}
}
