/*
 * Checks that populateWithDemoData fills a freshly initialised SQLite database with the expected
 * traits, tags, two trials and their scores. scoredValues visits every sample of a trial, keeps
 * only non-null values and sorts them, so the assertions do not depend on visit order. The test
 * initialises the database before populating it, and shuts it down in a finally block even when an
 * assertion fails.
 */
package com.evlarix.kdsmart.db.demo;

import static org.junit.Assert.assertEquals;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.KDSmartDatabase.WithTraitOption;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.SqliteKDSmartDatabase;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.ProgressUpdater;
import com.evlarix.kdsmart.db.util.SampleOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DemoDataTest {

	/**
	 * Each test gets a new temporary folder that is deleted afterwards, so the database file and
	 * media folder never carry over between runs.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The scored values of a trial's samples, sorted. */
	private static List<String> scoredValues(KDSmartDatabase db, Trial trial) throws IOException {
		List<String> values = new ArrayList<>();
		// ALL_UNORDERED gives no fixed order, which is why the list is sorted before it is
		// returned.
		db.visitSamplesForTrial(SampleGroupChoice.ANY_SAMPLE_GROUP, trial.getTrialId(), SampleOrder.ALL_UNORDERED,
				new TrialItemVisitor<Sample>() {
					@Override
					public void setExpectedItemCount(int count) { }

					@Override
					public boolean consumeItem(Sample sample) {
						// Unscored samples have a null value and are left out, so the list size
						// counts only scored samples.
						if (sample.getTraitValue() != null) {
							values.add(sample.getTraitValue());
						}
						return true;
					}
				});
		// The sort is by string, not by number: "101.5" comes before "2", and "2" before "85.5",
		// as the nursery assertion expects.
		Collections.sort(values);
		return values;
	}

	@Test
	public void populateWithDemoDataFillsAnEmptyDatabase() throws Exception {
		KDSmartDatabase db = new SqliteKDSmartDatabase("test", folder.newFile("kdsmart.db"), folder.newFolder("media"));
		try {
			db.initialise();
			// The updater never asks to cancel and ignores all progress reports, so population
			// runs to the end.
			db.populateWithDemoData(true, new ProgressUpdater() {
				@Override public boolean isCancelRequested() { return false; }
				@Override public void setMax(int count) { }
				@Override public void setProgress(int count) { }
				@Override public void startProgressSection(String msg) { }
			});

			// Trait names and then tag labels go into one list, so the expected list is the four
			// traits followed by the four tags, each in the order the database returns them.
			List<String> names = new ArrayList<>();
			for (Trait trait : db.getTraits()) {
				names.add(trait.getTraitName());
			}
			for (Tag tag : db.getAllTags()) {
				names.add(tag.getLabel());
			}
			assertEquals(Arrays.asList("PlantHeight", "Vigour", "DaysToFlowering", "TillerCount",
					"Lodging", "Disease", "Pests", "Recheck"), names);

			List<Trial> trials = db.getTrials();
			assertEquals(2, trials.size());
			// The assertions rely on getTrials returning the demo trial first and the nursery
			// second.
			Trial demoTrial = trials.get(0);
			assertEquals("Demo Trial", demoTrial.getTrialName());
			assertEquals(20, db.getPlotCount(demoTrial));
			assertEquals(40, db.getSpecimenCount(demoTrial));
			// ALL_WITH_TRAITS counts every trait instance of the trial, which is five here.
			assertEquals(5, db.getTraitInstances(demoTrial.getTrialId(), WithTraitOption.ALL_WITH_TRAITS).size());
			// generated scores: 20 plots x 4 plot trait instances + 40 specimens x TillerCount
			assertEquals(120, scoredValues(db, demoTrial).size());

			Trial nursery = trials.get(1);
			assertEquals("Demo Nursery", nursery.getTrialName());
			// The nursery has nine plots, and the comment below says plot 8 has no score, so it
			// adds nothing to the value list.
			assertEquals(9, db.getPlotCount(nursery));
			// the CSV's values; plot 8 is unscored
			assertEquals(Arrays.asList("101.5", "104.0", "2", "2", "3", "3", "3", "4", "4", "5",
					"85.5", "88.0", "90.5", "92.5", "97.0", "99.0"), scoredValues(db, nursery));
		} finally {
			db.shutdown();
		}
	}
}
