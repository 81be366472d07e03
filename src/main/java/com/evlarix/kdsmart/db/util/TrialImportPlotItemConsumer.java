/*
 * Imports parsed CSV plot lines into a trial, either building a new Trial from the first line or,
 * when the TrialAddon reports a pre-existing trial, adding samples to that trial's matching plots.
 * consumeItem is called once per line; the first line triggers processFirstDataLine, which copies
 * chosen Trial fields, inserts a new trial and groups trait columns by Trait into
 * instanceInfoStoreByTrait, creating missing Traits and TraitInstances. Each later step inserts
 * the Plot, any specimens, plot attribute values and one Sample per trait column, checking each
 * value against the trait's data type and a cached ValidationRule. Failures are returned as
 * ImportError rather than thrown, while counts and created traits build up in importTrialResult.
 * setAllFieldsByName must be called before the first line, because processFirstDataLine reads the
 * Trial field map.
 */
package com.evlarix.kdsmart.db.util;

import android.util.Log;

import com.evlarix.android.CancelChecker;
import com.evlarix.daldb.InvalidRuleException;
import com.evlarix.daldb.ValidationRule;
import com.evlarix.kdsmart.KDSmartApplication;
import com.evlarix.kdsmart.db.ImportTrialResult;
import com.evlarix.kdsmart.db.KDSmartDbUtil;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading;
import com.evlarix.kdsmart.db.csvio.ImportAsInfo;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.csvio.PlotIdentCollector;
import com.evlarix.kdsmart.db.entities.ParsedTraitName;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.TraitNameAndInstanceParser;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.kdsmart.db.entities.TraitValueType;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.settings.KDSmartPreferences;
import com.evlarix.util.Check;
import com.j256.ormlite.field.DatabaseField;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import net.privozo.util.StringUtil;

import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Factory;

/**
 * One instance serves one import: state built while handling the first line is reused for every
 * later line.
 */
public class TrialImportPlotItemConsumer implements ParsedHeadingInfo.ItemConsumer<Plot> {
    /**
     * One trait column of the CSV: the heading parsed into trait name, instance number and
     * specimen number, plus its column index and the heading itself.
     */
    class InstanceInfo {
        public final ParsedTraitName parsedTraitName;
        public final int headingIndex;
        public final ImportAsHeading importAsHeading;

        InstanceInfo(ParsedTraitName ptn, int headingIndex, ImportAsHeading iashdg) {
            this.parsedTraitName = ptn;
            this.headingIndex = headingIndex;
            this.importAsHeading = iashdg;
        }
    }

    /**
     * Groups every column that resolves to the same Trait; importPlotsSpecimenAndSamples walks
     * instanceInfoList to make one sample per column.
     */
    class InstanceInfoStore {
        final Trait trait;
        final List<InstanceInfo> instanceInfoList = new ArrayList<InstanceInfo>();

        InstanceInfoStore(Trait t) {
            trait = t;
        }
    }

    /**
     * Field maps by class, supplied through setAllFieldsByName; processFirstDataLine reads the
     * Trial entry to map chosen headings onto Trial fields.
     */
    private Map<Class<?>, Map<String, Field>> allFieldsByName;

    /**
     * Per-trait caches filled lazily during import: the parsed ValidationRule (NO_VALIDATION_RULE
     * when the trait has none) and, for categorical traits, the allowed values.
     */
    private final Map<Trait,ValidationRule> validationRuleByTrait = new HashMap<Trait,ValidationRule>();
    private final Map<Trait,Set<String>> choicesByTrait = new HashMap<Trait,Set<String>>();

    /**
     * Stamped on every scored sample; unscored samples get a null measure time.
     */
    private final Date importMeasureDateTime;

    private final Factory<Sample> sampleFactory;

    private final PlotIdentCollector plotIdentCollector;
    private final Map<Integer,ImportAsHeading> traitImportAsHeadingByColumnIndex;
    private final CancelChecker cancelChecker;
    private final ItemConsumerHelper itemConsumerHelper;
    private final DateFormat elapsedDaysDateFormat = TraitValue.getTraitValueDateFormat();
    private final boolean elapsedDaysShouldBeInteger;

    /**
     * Sorted by Trait order, which fixes each trait's scoringSortOrder and the order samples are
     * created in; as a TreeMap it needs Trait to be comparable.
     */
    private final SortedMap<Trait, InstanceInfoStore> instanceInfoStoreByTrait = new TreeMap<Trait,InstanceInfoStore>();

    /**
     * Collects the new trial, the plot and sample counts, and the traits created.
     */
    private final ImportTrialResult importTrialResult = new ImportTrialResult();
    private final TraitNameAndInstanceParser traitNameAndInstanceParser;
    /**
     * The first line's ImportAsInfo, kept so processFirstDataLine can read the trial-level columns
     * and the SpecimenCount heading.
     */
    private ImportAsInfo initialImportAsInfo;
    /**
     * Stays null unless processFirstDataLine finds a SpecimenCount heading; when set, plots get
     * specimens numbered from that column.
     */
    private ImportAsHeading specimenCountImportAsHeading = null;

    private static final String TAG = "TrialIPIC";

    /**
     * Filled by createPlotAttributes on the first line and read by createPlotAttributeValues on
     * each line, keyed by CSV heading.
     */
    private final Map<String,PlotAttribute> plotAttributeByName = new HashMap<String,PlotAttribute>();
    private final String trialName;

    /**
     * The Trial field mapped to the TrialPlantingDate column; processFirstDataLine compares fields
     * against it by identity to skip a blank planting date.
     */
    private final Field plantingDateField;

	private final TrialAddon trialAddon;

	public TrialImportPlotItemConsumer(
			final String trialName,
			boolean elapsedDaysAsInteger,
			final Date importMeasureDateTime,
			final Factory<Sample> sampleFactory,
			final PlotIdentCollector plotIdentCollector,
			final TraitNameStyle traitNameStyle,
			final Map<Integer,ImportAsHeading> traitImportAsHeadingByColumnIndex,
			CancelChecker cancelChecker,
			ItemConsumerHelper itemConsumerHelper,
			final TrialAddon trialAddon) {

		this.trialAddon = trialAddon;
		this.trialName = trialName;
		this.elapsedDaysShouldBeInteger = elapsedDaysAsInteger;
		this.importMeasureDateTime = importMeasureDateTime;
		this.sampleFactory = sampleFactory;
		this.plotIdentCollector = plotIdentCollector;
		this.cancelChecker = cancelChecker;
		this.itemConsumerHelper = itemConsumerHelper;
		this.traitImportAsHeadingByColumnIndex = traitImportAsHeadingByColumnIndex;
		this.traitNameAndInstanceParser = new TraitNameAndInstanceParser(traitNameStyle);

		// Finds the field by its ORMLite column annotation, not by field name; the constructor
		// fails at once if none matches, so later code never sees null here.
		Field tpd = null;
        for (Field field : Trial.class.getDeclaredFields()) {
            DatabaseField dbf = field.getAnnotation(DatabaseField.class);
            if (dbf != null && "TrialPlantingDate".equals(dbf.columnName())) {
            	tpd = field;
            	break;
            }
        }
        plantingDateField = tpd;
        if (plantingDateField == null) {
        	throw new RuntimeException("plantingDateField not found");
        }
	}

	@Override
	public void setAllFieldsByName(Map<Class<?>, Map<String, Field>> allFieldsByName) {
	    this.allFieldsByName = allFieldsByName;
    }

	public ImportTrialResult getImportTrialResult() {
		return importTrialResult;
	}

	/**
	 * Runs once per import. Resolves each trait column to a Trait by name, creating unknown
	 * traits, checks the heading's specimen suffix against an existing trait's level, groups
	 * columns per trait, then for a new trial creates one TraitInstance per distinct instance
	 * number. Returns null on success or the first ImportError; an IOException from loading traits
	 * is wrapped as CreateItemException.
	 */
	private ImportError buildInstanceInfoByTrait(final int lineNumber) throws CreateItemException {

		Map<String,Trait> traitByTraitName = new HashMap<String,Trait>();
		try {
			// Name lookup over all stored traits; newly created traits are added too, so a second
			// column with the same new name reuses the first trait.
			for (Trait trait : itemConsumerHelper.getAllTraits(null)) {
				traitByTraitName.put(trait.getTraitName(), trait);
			}
		}
		catch (IOException e1) {
			throw new CreateItemException(e1);
		}

		List<Trait> newTraits = new ArrayList<Trait>();

		// Process the TTIs
		for (Integer headingIndex : traitImportAsHeadingByColumnIndex.keySet()) {
			ImportAsHeading iashdg = traitImportAsHeadingByColumnIndex.get(headingIndex);

			ParsedTraitName ptn = traitNameAndInstanceParser.parseNameAndInstanceNumber(iashdg.csvHeading);
			String traitName = ptn.traitName;

			Trait trait = traitByTraitName.get(traitName);
			if (trait == null) {
				trait = new Trait();
				trait.setTraitName(traitName);
				// A new trait only gets SPECIMEN level from a specimen suffix; otherwise its level
				// is left at the Trait default.
				if (ptn.specimenNumber > 0) {
					trait.setTraitLevel(TraitLevel.SPECIMEN);
				}
				itemConsumerHelper.createNewItemInDatabase(Trait.class, trait);

				newTraits.add(trait);
				traitByTraitName.put(traitName, trait);
			}
			else {
				TraitLevel traitLevel = trait.getTraitLevel();
				if (traitLevel != null) {
					// A PLOT trait rejects a specimen suffix and a SPECIMEN trait requires one;
					// UNDECIDABLE passes here but is rejected later when samples are made.
					switch (traitLevel) {
					case PLOT:
						if (ptn.specimenNumber > 0) {
							return new ImportError(lineNumber, iashdg,
									"Trait '" + trait.getTraitName() + "' level=" + traitLevel
									+ " invalid for SpecimenNumber=" + ptn.specimenNumber);
						}
						break;

					case SPECIMEN:
						if (ptn.specimenNumber <= 0) {
							return new ImportError(lineNumber, iashdg,
									"Trait '" + trait.getTraitName() + "' level=" + traitLevel
									+ " invalid for Non-Specimen");
						}
						break;

					case UNDECIDABLE:
						break;

					default:
						return new ImportError(lineNumber, iashdg, "Unsupported TraitLevel: " + traitLevel);
					}
				}
			}

			InstanceInfoStore instanceInfoStore = instanceInfoStoreByTrait.get(trait);
			if (instanceInfoStore == null) {
				instanceInfoStore = new InstanceInfoStore(trait);
				instanceInfoStoreByTrait.put(trait, instanceInfoStore);
			}

			InstanceInfo info = new InstanceInfo(ptn, headingIndex, iashdg);
			instanceInfoStore.instanceInfoList.add(info);
		}

		// Needs the trial id, so the trial must already be inserted; processFirstDataLine does
		// that before calling here.
		int trialId = getActiveTrial().getTrialId();

		// Setup the TraitInstances
		int scoringSortOrder = -1;
		for (Trait trait : instanceInfoStoreByTrait.keySet()) {
			++scoringSortOrder;
			InstanceInfoStore instanceInfoStore = instanceInfoStoreByTrait.get(trait);

			// Distinct instance numbers: columns for one trait with instances 1 and 2 give two
			// TraitInstances, while two columns both with instance 1 (say with different specimen
			// suffixes) give one.
			Set<Integer> instanceNumbers = new HashSet<Integer>();

			// An existing trial keeps its own trait instances, so none are created.
			if (trialAddon.hasPreExistingTrial()) {
				// we use the existing TTIs
			}
			else {
				for (InstanceInfo instanceInfo : instanceInfoStore.instanceInfoList) {
					instanceNumbers.add(instanceInfo.parsedTraitName.instanceNumber);
				}
				for (Integer instanceNumber : instanceNumbers) {
					TraitInstance ti = new TraitInstance();
					ti.setTrialId(trialId);
					ti.setTraitId(trait.getTraitId());
					ti.setInstanceNumber(instanceNumber);
					ti.setScoringSortOrder(scoringSortOrder);
					ti.setUsedForScoring(true);
					itemConsumerHelper.createNewItemInDatabase(TraitInstance.class, ti);

					System.out.println("Creating a new Trait Instance for " + ti.getTraitName());

					if (trialAddon != null) {
						trialAddon.addInstance(ti);
					}
				}
			}
		}

		// Only traits created in this pass are reported and announced.
		if (! newTraits.isEmpty()) {
			importTrialResult.traitsAdded.addAll(newTraits);
			itemConsumerHelper.notifyNewTraitsCreated(newTraits);
		}

		// Marks the one-time setup done so consumeItem does not repeat it for a pre-existing
		// trial.
		if (trialAddon != null) {
			trialAddon.setTrialProcessed(true);
		}

		return null;
	}

	/**
	 * Samples belong to the addon's trial when importing into an existing trial, otherwise to the
	 * trial built from the first line.
	 */
	private Trial getActiveTrial() {
		if (trialAddon.hasPreExistingTrial()) {
			return trialAddon.trial;
		}
		return importTrialResult.trial;
	}

	@Override
	public ImportError consumeItem(
			int lineNumber,
			Plot item,
			ImportAsInfo importAsInfo,
			Map<Integer,String> traitValuesByColumnIndex)
	{
		// Existing-trial path: each line only adds specimens and samples to the matching plot; no
		// plot, trial or attribute rows are created.
		if (trialAddon.hasPreExistingTrial()) {
			Trial trial = trialAddon.trial;
			if (!trialAddon.processedTrial()) {

				// set up the trait instances and do validation
				ImportError error = processFirstDataLine(lineNumber);
				if (error != null) {
					return error;
				}
			}
			try {
				// we are data importing
				Plot existingPlot = trialAddon.getExistingPlot(item);
				List<Plot> missedPlots = new ArrayList<Plot>();

				if (existingPlot == null) {
					missedPlots.add(item);
				} else {
					Integer[] specimenNumbers = null;
					if (specimenCountImportAsHeading != null) {
						// make sure there are no specimen offsets
						for (Trait trait : instanceInfoStoreByTrait.keySet()) {
							InstanceInfoStore instanceInfoStore = instanceInfoStoreByTrait.get(trait);
							for (InstanceInfo iinfo : instanceInfoStore.instanceInfoList) {
								if (iinfo.parsedTraitName.specimenNumber > 0) {
									return new ImportError(lineNumber, specimenCountImportAsHeading,
											"Can't use SpecimenCount as well as specimen number suffixes");
								}
							}
						}

						ImportError error = addNeededSpecimen(existingPlot, lineNumber, specimenNumbers, importAsInfo);
						if (error != null) {
							return error;
						}
					}
					ImportError error = importPlotsSpecimenAndSamples(existingPlot, specimenNumbers, importAsInfo, lineNumber, trial.getTrialPlantingDate());
					if (error != null) {
						return error;
					}

					if (cancelChecker.isCancelRequested()) {
						return ImportError.createCancelled(lineNumber);
					}
				}

				if (! missedPlots.isEmpty()) {
					new ImportError(lineNumber, missedPlots.size() + " Plots not found.");
				}

			} catch (CreateItemException e) {
				e.printStackTrace();
			}

			return null;
		}

		// New-trial path: the trial is built on the first line only, from preference defaults,
		// which the first line's trial-level columns can then override.
		if (importTrialResult.trial == null) {
			initialImportAsInfo = importAsInfo;

			KDSmartPreferences prefs = KDSmartApplication.getInstance().getPreferences();

			importTrialResult.trial = new Trial();
			importTrialResult.trial.setTrialName(trialName);

			importTrialResult.trial.setTraitNameStyle(traitNameAndInstanceParser.getTraitNameStyle());
			importTrialResult.trial.setOrganismType(prefs.getDefaultOrganismType());
			importTrialResult.trial.setNameForPlot(prefs.getDefaultNameForPlot());
			importTrialResult.trial.setNameForColumn(prefs.getDefaultNameForColumn());
			importTrialResult.trial.setNameForRow(prefs.getDefaultNameForRow());

			// set up the trait instances and do validation
			ImportError error = processFirstDataLine(lineNumber);
			if (error != null) {
				return error;
			}

			error = createTrialAttributes(lineNumber, importAsInfo);
			if (error != null) {
				return error;
			}

			error = createPlotAttributes(lineNumber, importAsInfo);
			if (error != null) {
				return error;
			}
		}

        // The collector may reject the line before any plot row is stored.
        ImportError error = plotIdentCollector.collectPlotIdentifiers(lineNumber, item);
        if (error != null) {
        	return error;
        }

		try {
			// Inserted before specimens, attribute values and samples, all of which copy
			// item.getPlotId().
			item.setTrialId(importTrialResult.trial.getTrialId());
			itemConsumerHelper.createNewItemInDatabase(Plot.class, item);
			++importTrialResult.plotCount;

			// Check for SpecimenCount thing
			Integer[] specimenNumbers = null;
			if (specimenCountImportAsHeading != null) {

				// make sure there are no specimen offsets
				for (Trait trait : instanceInfoStoreByTrait.keySet()) {
					InstanceInfoStore instanceInfoStore = instanceInfoStoreByTrait.get(trait);
					for (InstanceInfo iinfo : instanceInfoStore.instanceInfoList) {
						if (iinfo.parsedTraitName.specimenNumber > 0) {
							return new ImportError(lineNumber, specimenCountImportAsHeading,
									"Can't use SpecimenCount as well as specimen number suffixes");
						}
					}
				}

				error = addNeededSpecimen(item, lineNumber, specimenNumbers, importAsInfo);
				if (error != null) {
					return error;
				}
			}

			error = createPlotAttributeValues(lineNumber, item, importAsInfo);
			if (error != null) {
				return error;
			}

			Date plantingDate = importTrialResult.trial.getTrialPlantingDate();
			error = importPlotsSpecimenAndSamples(item, specimenNumbers, importAsInfo, lineNumber, plantingDate);
			if (error != null) {
				return error;
			}

			// Cancellation is checked after each fully imported line, so lines already stored stay
			// stored.
			if (! cancelChecker.isCancelRequested()) {
				return null;
			}

			return ImportError.createCancelled(lineNumber);
		}
		catch (CreateItemException e) {
			// Any insert failure on this line becomes a Database Problem error.
			return new ImportError(lineNumber, "Database Problem", e);
		}
	}

	/**
	 * Creates specimens numbered 1 to count for the plot: "3" gives 1, 2 and 3. A blank value or a
	 * count of zero or less creates none, and a non-integer returns an ImportError. The count
	 * comes from the line's importAsInfo.
	 */
	private ImportError addNeededSpecimen(Plot item, Integer lineNumber, Integer[] specimenNumbers, ImportAsInfo importAsInfo) throws CreateItemException {
		String value = importAsInfo.getValue(specimenCountImportAsHeading);
		if (value != null && ! value.trim().isEmpty()) {
			// We need to create specimen records
			try {
				List<Integer> list = new ArrayList<Integer>();
				int count = Integer.parseInt(value.trim());
				for (int i = 1; i<= count; ++i) {
					list.add(i);
				}
				specimenNumbers = list.toArray(new Integer[list.size()]);
				for (Integer number : specimenNumbers) {
					addSpecimen(item, number);
				}
			}
			catch (NumberFormatException e) {
				return new ImportError(lineNumber,
						specimenCountImportAsHeading,
						"Invalid integer: " + value);
			}
		}
		return null;
	}

	/**
	 * Copies the plot's trial, id, column and row, inserts the specimen, then registers it on the
	 * plot object, where addSpecimenSamples looks it up with getPlotOrSpecimen.
	 */
	private void addSpecimen(Plot item, Integer number) throws CreateItemException {
		Specimen specimen = new Specimen();
		specimen.setSpecimenNumber(number);
		specimen.setTrialId(item.getTrialId());
		specimen.setPlotId(item.getPlotId());
		specimen.setPlotColumn(item.getPlotColumn());
		specimen.setPlotRow(item.getPlotRow());
		itemConsumerHelper.createNewItemInDatabase(Specimen.class, specimen);
		item.addSpecimen(specimen, false);
	}

	/**
	 * For each trait column, in trait order, checks a non-blank value and then makes the sample. A
	 * blank value skips checking but still yields a sample, which createSample stores unscored.
	 * The ValidationRule is parsed once per trait and cached; an unparsable rule fails the line.
	 */
	private ImportError importPlotsSpecimenAndSamples(
			final Plot plot,
			Integer[] specimenNumbers,
			final ImportAsInfo importAsInfo, Integer lineNumber, Date plantingDate) throws CreateItemException {

		// Look for and add samples
		for (Trait trait : instanceInfoStoreByTrait.keySet()) {
			InstanceInfoStore instanceInfoStore = instanceInfoStoreByTrait.get(trait);
			for (InstanceInfo iinfo : instanceInfoStore.instanceInfoList) {
				String traitValue = importAsInfo.getValue(iinfo.importAsHeading);
				if (! traitValue.isEmpty()) {
					// Do we have a value to import?
					ValidationRule validationRule = validationRuleByTrait.get(trait);
					if (validationRule == null) {
						// No ValidationRule
						String traitValRule = trait.getTraitValRule();
						// A trait with no rule text gets NO_VALIDATION_RULE, cached so the rule is
						// not looked at again.
						if (Check.isEmpty(traitValRule)) {
							if (TraitDataType.TEXT == trait.getTraitDataType()) {
								// Don't need one
							}
							validationRule = ValidationRule.NO_VALIDATION_RULE;
							validationRuleByTrait.put(trait, validationRule);
						}
						else {
							try {
								validationRule = ValidationRule.create(trait.getTraitValRule());
								validationRuleByTrait.put(trait, validationRule);
							}
							catch (InvalidRuleException e) {
								ImportAsHeading iashdg = iinfo.importAsHeading;
								return new ImportError(lineNumber, iashdg, "Invalid Validation Rule (1)",
										trait.getTraitValRule());
							}
						}
					}

					ImportError ierr = null;

					// Values classed as NA or MISSING are normalised and not checked against the
					// data type; only SET values go through applyTraitDataType.
					TraitValueType traitValueType = TraitValue.classifyImportValue(traitValue);
					switch (traitValueType) {
						case NA:
							traitValue = "N/A";
							break;
						case MISSING:
							traitValue = "\ufffd";
							break;
						case SET:
							// Check if it's legit
							ierr = applyTraitDataType(trait, traitValue, validationRule, lineNumber, iinfo);
							if (ierr != null) {
								return ierr;
							}
							break;
						default:
							break;
					}
				}

				try {
					ImportError e;
					// The trait level decides the sample shape: one plot-level sample, or one per
					// specimen.
					switch (trait.getTraitLevel()) {
					case PLOT:
						addPlotSample(plot, trait, iinfo.parsedTraitName.instanceNumber, traitValue, plantingDate);
						break;

					case SPECIMEN:
						// Null means the specimen number comes from the heading's suffix;
						// otherwise every listed specimen gets the same value.
						if (specimenNumbers == null) {
							// Use specimen #
							addSpecimenSamples(plot, trait,
									iinfo.parsedTraitName.instanceNumber, traitValue,
									plantingDate, iinfo.parsedTraitName.specimenNumber);
						}
						else {
							addSpecimenSamples(plot, trait,
									iinfo.parsedTraitName.instanceNumber, traitValue,
									plantingDate, specimenNumbers);
						}
						break;

					case UNDECIDABLE:
						e = new ImportError(lineNumber,
								"UNDECIDABLE TraitLevel in Trait: " + trait.getTraitName(),
								traitValue);
						return e;

					default:
						break;
					}
				}
				catch (ElapsedDaysException e) {
					return new ImportError(lineNumber, e.getMessage(), traitValue);
				}
			}
		}

		return null;
	}

	/**
	 * Checks a SET value against the trait's data type, returning null when it passes or when the
	 * type has no check here, such as TEXT.
	 */
	private ImportError applyTraitDataType(
			Trait trait,
			String traitValue,
			ValidationRule validationRule,
			int lineNumber,
			InstanceInfo iinfo)
	{
		ImportError ierr = null;
		switch (trait.getTraitDataType()) {
		case ELAPSED_DAYS:
			ierr = checkInteger(validationRule, traitValue, lineNumber, iinfo.importAsHeading);
			if (ierr != null) {
				return ierr;
			}
			break;

		case DATE:
			// Any value that parseImportDate cannot read (a null result) is rejected.
			Date dateValue = KDSmartDbUtil.parseImportDate(traitValue);
			boolean ok = null != dateValue;
			if (! ok) {
				ImportAsHeading iashdg = iinfo.importAsHeading;
				return new ImportError(lineNumber, iashdg, "Value is not in a recognised Date format", traitValue);
			}
			break;

		case INTEGER:
			ierr = checkInteger(validationRule, traitValue, lineNumber, iinfo.importAsHeading);
			if (ierr != null) {
				return ierr;
			}
			break;

		case DECIMAL:
			ierr = checkDecimal(validationRule, traitValue, lineNumber, iinfo.importAsHeading);
			if (ierr != null) {
				return ierr;
			}
			break;

		case CALC:
			// A CALC trait needs a Calculated rule; its embedded range rule decides whether the
			// value is checked as an integer or as a decimal.
			if (! (validationRule instanceof ValidationRule.Calculated)) {
				ImportAsHeading iashdg = iinfo.importAsHeading;
				return new ImportError(lineNumber, iashdg, "ValidationRule is not CALC", traitValue);
			}

			ValidationRule.Calculated calc = (ValidationRule.Calculated) validationRule;
			ValidationRule.Range rangeCheckRule = calc.getRangeCheckRule();
			if (rangeCheckRule.isIntegralRange()) {
				ierr = checkInteger(rangeCheckRule, traitValue, lineNumber, iinfo.importAsHeading);
			}
			else {
				ierr = checkDecimal(rangeCheckRule, traitValue, lineNumber, iinfo.importAsHeading);
			}
			if (ierr != null) {
				return ierr;
			}
			break;

		case CATEGORICAL:
			// Choices are read from the rule once per trait and kept sorted; a rule without
			// choices throws UnsupportedOperationException, reported as an invalid rule.
			Set<String> choices = choicesByTrait.get(trait);
			if (choices == null) {
				try {
					List<String> choicesList = validationRule.getChoices();
					choices = new TreeSet<String>(choicesList);
					choicesByTrait.put(trait, choices);
				}
				catch (UnsupportedOperationException e) {
					ImportAsHeading iashdg = iinfo.importAsHeading;
					return new ImportError(lineNumber, iashdg, "Invalid Validation Rule (2)",
							trait.getTraitValRule());
				}
			}
			// Membership is an exact, case-sensitive string match.
			if (! choices.contains(traitValue)) {
				ImportAsHeading iashdg = iinfo.importAsHeading;
				return new ImportError(lineNumber, iashdg,
						"Category Value must be one of: "
								+ StringUtil.join("|", new Object[] { choices }),
						traitValue);
			}
			break;

		default:
			break;
		}
		return ierr;
	}

	/**
	 * Parses with Double.valueOf, which also takes exponent forms: with a range of 0 to 100, "1e3"
	 * parses to 1000.0 and fails as above maximum.
	 */
	private ImportError checkDecimal(
			ValidationRule validationRule,
			String traitValue,
			int lineNumber,
			ImportAsHeading importAsHeading)
	{
		try {
			double value = Double.valueOf(traitValue);
			String errmsg = getRangeCheckError(value, validationRule);
			if (errmsg == null) {
				return null;
			}
			return new ImportError(lineNumber, importAsHeading, errmsg, traitValue);
		}
		catch (NumberFormatException e) {
			return new ImportError(lineNumber, importAsHeading, "Invalid Decimal number", traitValue);
		}
	}

	/**
	 * Accepts plain integers and integers with an all-zero fraction, then range-checks the value
	 * as a double.
	 */
	private ImportError checkInteger(
			final ValidationRule validationRule,
			final String traitValue,
			int lineNumber,
			ImportAsHeading iashdg)
	{
		int intValue;
		try {
			intValue = Integer.valueOf(traitValue);
		} catch (NumberFormatException e) {
			// Also accept values such as "12.00" as integers
			String[] parts = traitValue.split("\\.", -1);
			if (parts.length == 2 && parts[1].matches("^0+$")) {
				try {
					intValue = Integer.valueOf(parts[0]);
				} catch (NumberFormatException e2) {
					return new ImportError(lineNumber, iashdg, "Invalid Integer", traitValue);
				}
			}
			else {
				return new ImportError(lineNumber, iashdg, "Invalid Integer", traitValue);
			}
		}

		String errmsg = getRangeCheckError(intValue, validationRule);
		if (errmsg != null) {
			return new ImportError(lineNumber, iashdg, errmsg, traitValue);
		}

		return null;
	}

	/**
	 * Returns null when the rule is not a range or the value lies inside it. rangeLimits[0] is the
	 * minimum and [1] the maximum, each inclusive or exclusive: with an exclusive minimum of 0, a
	 * value of 0 gives below minimum. The minimum is tested first, so at most one message comes
	 * back.
	 */
	private String getRangeCheckError(double value, ValidationRule validationRule) {
		String msg = null;
		if (validationRule.isRange()) {
			double[] rangeLimits = validationRule.getRangeLimits();
			if (validationRule.isRangeStartIncluded()) {
				if (value < rangeLimits[0]) {
					msg = "value is below minimum";
				}
			}
			else if (value <= rangeLimits[0]) {
				msg = "value is below minimum";
			}
			if (msg == null) {
				if (validationRule.isRangeEndIncluded()) {
					if (value > rangeLimits[1]) {
						msg = "value is above maximum";
					}
				}
				else if (value >= rangeLimits[1]) {
					msg = "value is above maximum";
				}
			}
		}
		return msg;
	}

	/**
	 * Called only for the first line, so each trial attribute takes its value from that line; a
	 * null heading list creates none.
	 */
	private ImportError createTrialAttributes(int lineNumber, ImportAsInfo importAsInfo) {
		List<ImportAsHeading> trialAttributeHeadings = importAsInfo.getImportAsHeadings(TrialAttribute.class);
		if (trialAttributeHeadings != null) {
			for (ImportAsHeading iashdg : trialAttributeHeadings) {
				TrialAttribute trialAttribute = new TrialAttribute();
				trialAttribute.setTrialId(importTrialResult.trial.getTrialId());
				trialAttribute.setTrialAttributeName(iashdg.csvHeading);
				String value = importAsInfo.getValue(iashdg);
				trialAttribute.setTrialAttributeValue(value);
				try {
					itemConsumerHelper.createNewItemInDatabase(TrialAttribute.class, trialAttribute);
				} catch (CreateItemException e) {
					return new ImportError(lineNumber, iashdg, "Unable to create TrialAttribute", value, e);
				}
			}
		}
		return null;
	}

	/**
	 * Per line, stores one value per plot attribute column for this plot, using the PlotAttribute
	 * made on the first line; a heading without one fails the line. A null value is stored as an
	 * empty string.
	 */
	private ImportError createPlotAttributeValues(
			int lineNumber,
			Plot item,
			ImportAsInfo importAsInfo) throws CreateItemException
	{
		List<ImportAsHeading> plotAttributeHeadings = importAsInfo.getImportAsHeadings(PlotAttribute.class);
		if (! plotAttributeHeadings.isEmpty()) {
			for (ImportAsHeading iashdg : plotAttributeHeadings) {
				PlotAttribute plotAttribute = plotAttributeByName.get(iashdg.csvHeading);
				if (plotAttribute == null) {
					return new ImportError(lineNumber, iashdg, "Missing PlotAttribute");
				}

				PlotAttributeValue pav = new PlotAttributeValue();
				pav.setAttributeId(plotAttribute.getPlotAttributeId());
				pav.setTrialId(importTrialResult.trial.getTrialId());
				pav.setPlotId(item.getPlotId());
				String value = importAsInfo.getValue(iashdg);
				pav.setAttributeValue(value == null ? "" : value);
				itemConsumerHelper.createNewItemInDatabase(PlotAttributeValue.class, pav);
			}
		}
		return null;
	}

	/**
	 * Creates one PlotAttribute per distinct heading name for the new trial, so a repeated heading
	 * maps to a single attribute.
	 */
	private ImportError createPlotAttributes(int lineNumber, ImportAsInfo importAsInfo) {
		List<ImportAsHeading> plotAttributeHeadings = importAsInfo.getImportAsHeadings(PlotAttribute.class);
		if (! plotAttributeHeadings.isEmpty()) {
			for (ImportAsHeading iashdg : plotAttributeHeadings) {
				PlotAttribute plotAttribute = plotAttributeByName.get(iashdg.csvHeading);
				if (plotAttribute == null) {
					plotAttribute = new PlotAttribute();
					plotAttribute.setPlotAttributeName(iashdg.csvHeading);
					plotAttribute.setTrialId(importTrialResult.trial.getTrialId());
					try {
						itemConsumerHelper.createNewItemInDatabase(PlotAttribute.class, plotAttribute);
					} catch (CreateItemException e) {
						return new ImportError(lineNumber, iashdg, "Unable to create PlotAttribute", e);
					}
					plotAttributeByName.put(plotAttribute.getPlotAttributeName(), plotAttribute);
				}
			}
		}
		return null;
	}

	/**
	 * Builds but does not insert a sample. Blank or UNSCORED leaves value and measure time null;
	 * otherwise the time is importMeasureDateTime, MISSING and NA or N/A map to the stored
	 * markers, and any other value is kept as given.
	 */
	private Sample createSample(
			Plot plot, Trait trait,
			final int specimenNumber, int instanceNumber,
			String traitValue, Date plantingDate) throws ElapsedDaysException
	{
		Sample sample = sampleFactory.create();
		sample.setTrialId(getActiveTrial().getTrialId());
		sample.setPlotId(plot.getPlotId());
		sample.setSpecimenNumber(specimenNumber);
		sample.setTraitId(trait.getTraitId());
		sample.setTraitInstanceNumber(instanceNumber);

		if (Check.isEmpty(traitValue) || "UNSCORED".equals(traitValue)) {
			sample.setMeasureDateTime(null);
			sample.setTraitValue(null);
		}
		else {
			sample.setMeasureDateTime(importMeasureDateTime);

			if ("MISSING".equals(traitValue)) {
				sample.setTraitValue("\ufffd");
			} 
			else if ("NA".equals(traitValue) || "N/A".equals(traitValue)) {
				sample.setTraitValue("N/A");
			}
			else {
				sample.setTraitValue(traitValue);
				if (TraitDataType.ELAPSED_DAYS.equals(trait.getTraitDataType())) {
					// A one-element array lets the anonymous callback hand back the rejected
					// value, since it cannot assign a local variable.
					final String[] invalidTraitValue = new String[1];
					Closure<String> invalidDateSample = new Closure<String>() {
						@Override
						public void execute(String traitValue) {
							invalidTraitValue[0] = traitValue;
						}
					};

					// Elapsed-days values are checked with the trial's planting date and the
					// integer setting; a rejected value reaches the callback and becomes an
					// ElapsedDaysException.
					TraitValue.ensureTraitValueOkForElapsedDays(
							this.elapsedDaysShouldBeInteger,
							this.elapsedDaysDateFormat,
							importTrialResult.trial.getTrialPlantingDate(),
							sample, invalidDateSample);

					if (invalidTraitValue[0] != null) {
						throw new ElapsedDaysException(invalidTraitValue[0],
								"Not INT or DATE: '" + invalidTraitValue[0] + "'");
					}
				}
			}
		}
		return sample;
	}

	private void addSpecimenSamples(
			Plot plot, Trait trait,
			int instanceNumber,
			String traitValue,
			Date plantingDate,
			Integer ... specimenNumbers)
			throws CreateItemException, ElapsedDaysException {

		for (Integer specimenNumber : specimenNumbers) {
			// A specimen-number suffix may name a specimen that the plot doesn't have yet.
			if (plot.getPlotOrSpecimen(specimenNumber) == null) {
				addSpecimen(plot, specimenNumber);
			}
			Sample sample = createSample(plot, trait, specimenNumber, instanceNumber, traitValue, plantingDate);
			// Counted per specimen, so three specimen numbers add three to specimenSampleCount for
			// one trait column.
			itemConsumerHelper.createNewItemInDatabase(sample.getClass(), sample);
			++importTrialResult.specimenSampleCount;
		}
	}

	private void addPlotSample(Plot plot, Trait trait, int instanceNumber, String traitValue,
			Date activePlantingDate) throws CreateItemException, ElapsedDaysException {

		// ORGANISM_NUMBER_IS_PLOT as the specimen number marks a plot-level sample.
		Sample sample = createSample(plot, trait, PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT,
				instanceNumber, traitValue, activePlantingDate);
		Class<? extends Sample> sampleClass = sample.getClass();
		itemConsumerHelper.createNewItemInDatabase(sampleClass, sample);

		++importTrialResult.plotSampleCount;
	}

	/**
	 * One-time setup; the Trial field map from setAllFieldsByName is read here. With the first
	 * line's ImportAsInfo present, it takes the SpecimenCount heading and stores each heading
	 * chosen as a Trial field into the new trial by reflection. It then inserts a new trial and
	 * builds the trait instances; insert failures and invalid field values become ImportErrors.
	 */
	private ImportError processFirstDataLine(int lineNumber) {
		Map<String, Field> trialFields = allFieldsByName.get(Trial.class);

		try {
			if (initialImportAsInfo != null) {
				specimenCountImportAsHeading = initialImportAsInfo.specimenCountImportAsHeading;
				// Find the User's Choices
				List<ImportAsHeading> importAsHeadings = initialImportAsInfo.getImportAsHeadings(Trial.class);
				if (importAsHeadings != null) {
					for (ImportAsHeading iasHdg : importAsHeadings) {
						ImportAsHeading.ImportAs chosen = iasHdg.importAsChosen;
						if (chosen.fieldName != null) {
							Field field = trialFields.get(chosen.fieldName);
							// Unknown Trial field names are logged and skipped instead of failing
							// the line.
							if (field == null) {
								Log.w(TAG, "No field for Trial." + chosen.fieldName + ", line#" + lineNumber);
								continue;
							}

							String value = initialImportAsInfo.getValue(iasHdg);
							// A blank planting date is not stored, so that field is left as it
							// was.
							if (Check.isEmpty(value) && plantingDateField == field) {
								// We don't want to set it in this case.
								continue;
							}

							iasHdg.storeValueInField(value, field, importTrialResult.trial);
						}
					}
				}
			}

			// Inserted after the fields are set, so the row carries them, and before
			// buildInstanceInfoByTrait, which needs its id.
			if (! trialAddon.hasPreExistingTrial()) {
				// we don't have an existing trial to work with
				itemConsumerHelper.createNewItemInDatabase(Trial.class, importTrialResult.trial);
			}
			return buildInstanceInfoByTrait(lineNumber);
			
		} catch (CreateItemException e) {
			return new ImportError(lineNumber, "Database Problem", e);
		} catch (InvalidValueException e) {
			return new ImportError(lineNumber, e.importAsHeading, e.getMessage(), e.value);
		}		
	}

	public void notifyCreatedTTT() {
		itemConsumerHelper.notifyCreatedTTT();
	}

	/**
	 * Lets callers update rows through the same helper that inserts them.
	 */
	public <T> void updateItemInDatabase(Class<T> itemClass, T item) throws IOException {
		itemConsumerHelper.updateItemInDatabase(itemClass, item);
	}

	public TrialAddon getTrialAddon() {
	    return trialAddon;
    }

}
