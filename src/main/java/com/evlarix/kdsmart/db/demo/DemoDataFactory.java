package com.evlarix.kdsmart.db.demo;

import com.evlarix.kdsmart.KDSmartApplication;
import com.evlarix.kdsmart.db.ImportTrialResult;
import com.evlarix.kdsmart.db.csvio.ImportDataProviderFactory;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.PlotIdentCollector;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.util.Either;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The demo data of a new database: four tags, four traits and two trials. "Demo Trial" is built
 * here, 4 columns by 5 rows with two specimens per plot, its scores generated on request;
 * "Demo Nursery" is imported from the trial CSV DemoNursery.csv beside this class.
 */
public class DemoDataFactory {

	/**
	 * Stores the parts of a trial that DemoDataFactory leaves to the database: the trial's and
	 * plots' attributes and its trait instances.
	 */
	public interface DemoDataTrialConsumer {
		/**
		 * @param plotAttributes ids here are temporary keys, as in the plots' plotAttributeValues
		 * @param traitInstanceNumbers the instances to create for each trait
		 * @param instanceDescriptionsByLevel descriptions that instances may be given
		 */
		void consumeTrialDetails(Trial trial,
				List<TrialAttribute> trialAttributes,
				List<PlotAttribute> plotAttributes,
				Map<Trait, Set<Integer>> traitInstanceNumbers,
				List<Plot> plots,
				Map<TraitLevel, String[]> instanceDescriptionsByLevel) throws IOException;
	}

	private static final String[][] TAGS = {
		// label, description
		{ "Lodging", "Plants have fallen over" },
		{ "Disease", "Signs of disease" },
		{ "Pests", "Insect damage" },
		{ "Recheck", "Score this plot again" },
	};

	private static final String[][] TRAITS = {
		// name, data type, level, unit, validation rule, values used when generating scores
		{ "PlantHeight", "DECIMAL", "PLOT", "cm", "0.0 <= x <= 300.0", "88.5|94.0|101.5|107.0|112.5" },
		{ "Vigour", "CATEGORICAL", "PLOT", "", "CHOICE(1|2|3|4|5)", "2|3|4|5" },
		{ "DaysToFlowering", "ELAPSED_DAYS", "PLOT", "days", "ERANGE(0..200)", "61|64|66|70" },
		{ "TillerCount", "INTEGER", "SPECIMEN", "", "0 <= x <= 50", "4|6|7|9|12" },
	};

	/** PlantHeight is scored twice; the other traits once. */
	private static final Map<String, Set<Integer>> INSTANCE_NUMBERS_BY_TRAIT_NAME = new HashMap<>();
	static {
		INSTANCE_NUMBERS_BY_TRAIT_NAME.put("PlantHeight", new LinkedHashSet<>(Arrays.asList(1, 2)));
	}

	private static final String[] VARIETIES = { "Alpha", "Bravo", "Charlie" };

	private static final int N_COLUMNS = 4;
	private static final int N_ROWS = 5;
	private static final int SPECIMENS_PER_PLOT = 2;

	/** Temporary key of the plot attribute "Variety" until the consumer stores it. */
	private static final int VARIETY_TMP_ID = 1;

	private final DemoEntityFactory entityFactory;

	private final ImportDataProviderFactory importDataProviderFactory;

	private final boolean generateTraitValues;

	/** Fixed seed: the same scores on every run. */
	private final Random random = new Random(0L);

	public DemoDataFactory(DemoEntityFactory entityFactory,
			ImportDataProviderFactory importDataProviderFactory,
			boolean generateTraitValues)
	{
		this.entityFactory = entityFactory;
		this.importDataProviderFactory = importDataProviderFactory;
		this.generateTraitValues = generateTraitValues;
	}

	public void addTags() throws IOException {
		for (String[] t : TAGS) {
			Tag tag = new Tag();
			tag.setLabel(t[0]);
			tag.setDescription(t[1]);
			entityFactory.addTag(tag);
		}
	}

	public void addTraits() throws IOException {
		for (String[] t : TRAITS) {
			Trait trait = new Trait();
			trait.setTraitName(t[0]);
			trait.setTraitDataType(TraitDataType.valueOf(t[1]));
			trait.setTraitLevel(TraitLevel.valueOf(t[2]));
			trait.setTraitUnit(t[3]);
			trait.setTraitValRule(t[4]);
			entityFactory.addTrait(trait);
		}
	}

	/**
	 * Needs the traits and tags already added.
	 */
	public void addTrials(DemoDataTrialConsumer trialConsumer) throws IOException {
		addDemoTrial(trialConsumer);
		addDemoNursery();
	}

	private void addDemoTrial(DemoDataTrialConsumer trialConsumer) throws IOException {
		Map<Trait, Set<Integer>> traitInstanceNumbers = new LinkedHashMap<>();
		Map<String, String[]> valuesByTraitName = new HashMap<>();
		for (String[] t : TRAITS) {
			valuesByTraitName.put(t[0], t[5].split("\\|"));
		}
		for (Trait trait : entityFactory.getAllTraits()) {
			if (valuesByTraitName.containsKey(trait.getTraitName())) {
				Set<Integer> numbers = INSTANCE_NUMBERS_BY_TRAIT_NAME.get(trait.getTraitName());
				traitInstanceNumbers.put(trait, numbers != null ? numbers : Collections.singleton(1));
			}
		}

		Trial trial = new Trial();
		trial.setTrialName("Demo Trial");
		trial.setTrialPlantingDate(new GregorianCalendar(2024, 8, 2).getTime());
		entityFactory.addTrial(trial);

		PlotIdentCollector plotIdentCollector = new PlotIdentCollector(KDSmartApplication.getInstance());
		plotIdentCollector.setUsingAllPlotIdentifiers();

		List<Plot> plots = new ArrayList<>();
		Date measured = new Date();
		for (int x = 1; x <= N_COLUMNS; ++x) {
			for (int y = 1; y <= N_ROWS; ++y) {
				Plot plot = new Plot();
				plot.setTrialId(trial.getTrialId());
				plot.setUserPlotId(plots.size() + 1);
				plot.setPlotColumn(x);
				plot.setPlotRow(y);
				if (plots.size() % 7 == 3) {
					plot.setTagLabels(Collections.singleton(TAGS[plots.size() % TAGS.length][0]));
				}
				plotIdentCollector.collectPlotIdentifiers(0, plot);
				entityFactory.addPlot(plot);

				PlotAttributeValue pav = new PlotAttributeValue();
				pav.setTrialId(trial.getTrialId());
				pav.setPlotId(plot.getPlotId());
				pav.setAttributeId(VARIETY_TMP_ID);
				pav.setAttributeValue(VARIETIES[plots.size() % VARIETIES.length]);
				plot.plotAttributeValues = Collections.singletonList(pav);

				for (int s = 1; s <= SPECIMENS_PER_PLOT; ++s) {
					Specimen specimen = new Specimen();
					specimen.setTrialId(trial.getTrialId());
					specimen.setPlotId(plot.getPlotId());
					specimen.setSpecimenNumber(s);
					entityFactory.addSpecimen(plot, specimen);
				}

				for (Trait trait : traitInstanceNumbers.keySet()) {
					int nSpecimens = TraitLevel.SPECIMEN == trait.getTraitLevel() ? SPECIMENS_PER_PLOT : 0;
					for (Integer instanceNumber : traitInstanceNumbers.get(trait)) {
						// Plot traits are scored on the plot (specimen 0), specimen traits on each specimen.
						for (int s = nSpecimens == 0 ? 0 : 1; s <= nSpecimens; ++s) {
							Sample sample = new SampleImpl();
							sample.setTrialId(trial.getTrialId());
							sample.setPlotId(plot.getPlotId());
							sample.setSpecimenNumber(s);
							sample.setTraitId(trait.getTraitId());
							sample.setTraitInstanceNumber(instanceNumber);
							if (generateTraitValues) {
								String[] values = valuesByTraitName.get(trait.getTraitName());
								sample.setTraitValue(values[random.nextInt(values.length)]);
								sample.setMeasureDateTime(measured);
							}
							entityFactory.addSample(sample);
						}
					}
				}
				plots.add(plot);
			}
		}

		trial.setPlotIdentSummary(plotIdentCollector.getPlotIdentSummary());
		trial.setPlotIdentOption(PlotIdentOption.create(trial.getPlotIdentSummary()));
		entityFactory.updateTrial(trial);

		TrialAttribute site = new TrialAttribute();
		site.setTrialAttributeName("Site");
		site.setTrialAttributeValue("Demo Farm");

		PlotAttribute variety = new PlotAttribute();
		variety.setPlotAttributeName("Variety");
		variety.setPlotAttributeId(VARIETY_TMP_ID);

		Map<TraitLevel, String[]> instanceDescriptionsByLevel = new HashMap<>();
		instanceDescriptionsByLevel.put(TraitLevel.PLOT, new String[] { "At flowering", "At harvest" });
		instanceDescriptionsByLevel.put(TraitLevel.SPECIMEN, new String[] { "Main stem" });

		trialConsumer.consumeTrialDetails(trial,
				Collections.singletonList(site),
				Collections.singletonList(variety),
				traitInstanceNumbers,
				plots,
				instanceDescriptionsByLevel);
	}

	/**
	 * Imported as a CSV trial: plots by id, column and row, with a Genotype attribute and
	 * scores of two traits.
	 */
	private void addDemoNursery() throws IOException {
		Trial trial = new Trial();
		trial.setTrialName("Demo Nursery");

		PlotIdentCollector plotIdentCollector = new PlotIdentCollector(KDSmartApplication.getInstance());
		plotIdentCollector.setUsingAllPlotIdentifiers();

		Either<ImportError, ImportTrialResult> either = entityFactory.loadCsvTrial(trial,
				new Date(),
				importDataProviderFactory.create("DemoNursery.csv"),
				plotIdentCollector,
				Trial.DEFAULT_TRAIT_NAME_STYLE,
				null,
				() -> false,
				null);
		if (either.isLeft()) {
			throw new IOException("DemoNursery.csv: " + either.left());
		}
	}
}
