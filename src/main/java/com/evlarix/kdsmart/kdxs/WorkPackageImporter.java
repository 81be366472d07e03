/*
 * Imports a work package into a KDSmart database inside one database batch. The package is either
 * a trial with its traits, trait instances, plots, specimens, samples, tags and attributes, or
 * only traits, or only tags. importWorkPackage and importFile wrap processWorkPackage in
 * KDSmartDatabase.doBatch, and processWorkPackage picks the trial, trait-only or tag-only path.
 * The trial path runs a fixed order: match or create the trial, add tags, reconcile traits, then
 * trait instances, plot tags, specimens, samples and plot attribute values, and finally convert
 * elapsed-days values and bulk-add the samples. The inner store classes index import and database
 * entities by id or by lowercased name, so import ids can be mapped to database ids, and every
 * step appends to the package's shared errors and warnings lists.
 */
package com.evlarix.kdsmart.kdxs;

import com.evlarix.daldb.InvalidRuleException;
import com.evlarix.daldb.ValidationRule;
import com.evlarix.kdsmart.db.BatchHandler;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.KDSmartDbEntity;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.util.CopyOnImport;
import com.evlarix.kdsmart.db.util.CreateItemException;
import com.evlarix.kdsmart.db.util.ElapsedDaysException;
import com.evlarix.kdsmart.db.util.ItemConsumerHelper;
import com.evlarix.kdsmart.db.util.Util;
import com.evlarix.kdsmart.kdxs.wpsupp.CombinedPlotStore;
import com.evlarix.kdsmart.kdxs.wpsupp.TagStore;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.Check;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Bag;
import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.bag.HashBag;

public abstract class WorkPackageImporter {

	private final KDSmartDatabase kdsmartDatabase;
	protected final WorkPackageImportHelper importHelper;
	protected final ItemConsumerHelper itemConsumerHelper;

	/**
	 * One timestamp, taken when the importer is built. Every trait, trait instance and specimen
	 * this instance creates gets it as its download date, so an importer reused for a later import
	 * still stamps this first time.
	 */
	protected final Date importDate = new Date();

	public WorkPackageImporter(KDSmartDatabase kdsdb, WorkPackageImportHelper helper) {
		this.kdsmartDatabase = kdsdb;
		this.importHelper = helper;

		// The item helper is fetched once here. Every createNewItemInDatabase,
		// updateItemInDatabase and notifyCreatedTTT call in this class goes through it.
		this.itemConsumerHelper = kdsmartDatabase.getItemConsumerHelper();
	}

	/**
	 * Passed to TraitValue.ensureTraitValueOkForElapsedDays for each scored elapsed-days sample,
	 * so each subclass decides how strictly those values are checked.
	 */
	protected abstract boolean elapsedDaysShouldBeInteger();

	/**
	 * Runs an already parsed package in one batch. A false result from processWorkPackage ends the
	 * call with false. Attachments are copied and notifyCreatedTTT fires only when no errors were
	 * recorded. A PackageImportException thrown inside the batch is rethrown unchanged and any
	 * other exception is wrapped. report runs only for a true result, so a package that only
	 * collected errors returns here without printing them, unlike importFile.
	 */
	public void importWorkPackage(final WorkPackage workPackage) throws PackageImportException {
		// A one-element array is used because the anonymous handler can only capture effectively
		// final locals. The count is set inside the batch and read back afterwards for report.
		final int[] attachmentCount = new int[1];
		BatchHandler<Boolean> callable = new BatchHandler<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (!processWorkPackage(workPackage)) {
					return false;
				}

				if (workPackage.errors.isEmpty()) {
					attachmentCount[0] = extractAttachments(workPackage);
					itemConsumerHelper.notifyCreatedTTT();
				}
				return workPackage.errors.isEmpty();
			}

			@Override
			public boolean checkSuccess(Boolean result) {
				// Tells doBatch whether the call succeeded. A null result counts as failure, the
				// same as false.
				return result != null && result;
			}

		};

		// The Either holds on its left the exception thrown by the handler, or on its right the
		// handler's result.
		Either<Exception, Boolean> either = this.kdsmartDatabase.doBatch(callable);
		if (!either.isRight()) {
			Exception err = either.left();
			if (err instanceof PackageImportException) {
				throw (PackageImportException) err;
			}
			throw new PackageImportException(err);
		}

		Boolean ok = either.right();
		if (ok != null && ok) {
			report(workPackage, attachmentCount[0]);
		}
	}

	/**
	 * Reads a file and processes it in one batch, which succeeds only when the resulting package
	 * has no errors. Unlike importWorkPackage, report always runs and the package is returned, so
	 * callers see its errors and warnings even when checkSuccess was false.
	 */
	public WorkPackage importFile(final File workPackageFile) throws PackageImportException {
		final int[] attachmentCount = new int[1];
		BatchHandler<WorkPackage> callable = new BatchHandler<WorkPackage>() {
			@Override
			public WorkPackage call() throws Exception {
				// processData discards processWorkPackage's boolean. Success here is judged only
				// from wp.errors.
				WorkPackage wp = processData(workPackageFile);
				if (wp.errors.isEmpty()) {
					attachmentCount[0] = extractAttachments(wp);
				}
				return wp;
			}

			@Override
			public boolean checkSuccess(WorkPackage result) {
				return result.errors.isEmpty();
			}
		};

		Either<Exception, WorkPackage> either = kdsmartDatabase.doBatch(callable);
		
		if (!either.isRight()) {
			Exception err = either.left();
			if (err instanceof PackageImportException) {
				throw (PackageImportException) err;
			}
			throw new PackageImportException(err);
		}

		WorkPackage workPackage = either.right();
		report(workPackage, attachmentCount[0]);

		return workPackage;
	}

	/**
	 * Copies attachments only when databaseTrial is set, which doImportTrial does as its last step
	 * after a clean import. Trait-only and tag-only packages therefore report 0.
	 */
	private int extractAttachments(WorkPackage workPackage) throws PackageImportException {
		int result = 0;
		if (workPackage.databaseTrial != null) {
			File attachmentsFolder = importHelper.getAttachmentsFolder(workPackage.databaseTrial.getTrialId());

			result = WorkPackageReader.copyAttachments(kdsmartDatabase, workPackage,
					importHelper, attachmentsFolder, workPackage.warnings);
		}
		return result;
	}

	/**
	 * Prints the trial name and attachment count, then the warnings and the errors, each as a
	 * count followed by a numbered list starting at 1. The dashed separator appears only if either
	 * list was non-empty.
	 */
	public void report(WorkPackage workPackage, int attachmentCount) throws PackageImportException {
		Trial dbTrial = workPackage.databaseTrial;

		importHelper.println("Imported: " + (dbTrial == null ? "NO TRIAL" : dbTrial.getTrialName()));
		importHelper.println("Attachment Count: " + attachmentCount);

		boolean warnOrError = false;

		if (!workPackage.warnings.isEmpty()) {
			warnOrError = true;

			importHelper.printError("Import Warnings: " + workPackage.warnings.size());
			int n=0;
			for (String w : workPackage.warnings) {
				importHelper.printError((++n) + ": " + w);
			}
		}

		if (!workPackage.errors.isEmpty()) {
			warnOrError = true;

			importHelper.printError("Import Errors: " + workPackage.errors.size());
			int n=0;
			for (String e : workPackage.errors) {
				importHelper.printError((++n) + ": " + e);
			}
		}

		if (warnOrError) {
			importHelper.printError("- - - - - -");
		}
	}

	/**
	 * doImportTrial calls this as soon as the database trial id is known, before any tags, traits
	 * or plots are touched.
	 */
	protected abstract void prepareImportHelper(int trialId) throws IOException;

	/**
	 * When true, an existing trial with the same name aborts the import, and
	 * PlotAttributeExistenceChecker skips reading stored plot attribute values.
	 */
	protected abstract boolean isRunningOnKDSmart();

	/**
	 * Trait store for consultation.
	 * Can create missing traits in database.
	 */
	class TraitStore {

		/**
		 * Both name maps are keyed by the lowercased trait name, so lookups ignore case. When two
		 * traits share a name apart from case, the later one in the list replaces the earlier.
		 */
		public final Map<String, Trait> importTraitByName = new HashMap<>();
		public final Map<Integer, Trait> importTraitById = new HashMap<>();
		public final Map<String, Trait> dbTraitByName = new HashMap<>();
		public final Map<Integer, Trait> dbTraitById = new HashMap<>();

		/**
		 * Database traits are indexed first, then the package's traits. Nothing is written to the
		 * database until checkAndCreateMissingTraits runs.
		 */
		public TraitStore(WorkPackage workPackage) throws IOException {

			init(kdsmartDatabase.getTraits(), dbTraitByName, dbTraitById);

			init(workPackage.traits, importTraitByName, importTraitById);
		}

		private void init(List<Trait> traits, Map<String, Trait> traitByName, Map<Integer, Trait> traitById) {
			for (Trait t : traits) {
				traitByName.put(t.getTraitName().toLowerCase(), t);
				traitById.put(t.getTraitId(), t);
			}
		}

		/**
		 * Maps an import trait id to a database trait through the import trait's name. For
		 * example, import id 7 named 'Height' finds the database trait stored under 'height',
		 * whatever that trait's id is. Returns null when either lookup misses.
		 */
		public Trait getDatabaseTraitForImport(final int importTraitId) {
			Trait result = null;

			Trait importTrait = importTraitById.get(importTraitId);
			if (importTrait != null) {
				result = dbTraitByName.get(importTrait.getTraitName().toLowerCase());
			}

			return result;
		}

		public Trait getImportTraitById(final int traitId) {
			return importTraitById.get(traitId);
		}

		public Trait getDatabaseTraitByName(final String importTraitName) {
			final Trait result = dbTraitByName.get(importTraitName.toLowerCase());
			return result;
		}

		/**
		 * Matches every import trait to a database trait by name. A missing one is built from the
		 * import trait. A same-typed one may take the import rule and unit. Differing types go
		 * through checkForCompatibleTraitDataTypes. The errors list is the package's shared list,
		 * so an error from any earlier step also prevents the save at the end.
		 */
		public List<Trait> checkAndCreateMissingTraits(List<String> warnings, List<String> errors)
				throws IOException, CreateItemException {

			final List<Trait> newOrChangedTraits = new ArrayList<>();
			for (Trait importTrait : importTraitById.values()) {
				Trait dbTrait = getDatabaseTraitByName(importTrait.getTraitName());
				if (dbTrait == null) {
					dbTrait = new Trait();
					dbTrait.setBarcode(importTrait.getBarcode());
					dbTrait.setDateChangedInKDS(importTrait.getDateChangedInKDS());
					dbTrait.setDateDownloaded(importDate);
					Integer idDownloaded = importTrait.getIdDownloaded();
					// Only a positive downloaded id is copied; null, zero or a negative id leaves
					// the new trait's default.
					if (idDownloaded != null && idDownloaded.intValue()>0) {
						dbTrait.setIdDownloaded(idDownloaded);
					}
					dbTrait.setTraitAlias(importTrait.getTraitAlias());
					dbTrait.setTraitDataType(importTrait.getTraitDataType());

					String desc = importTrait.getTraitDescription();
					// Descriptions longer than 1024 characters are cut to their first 1024; a
					// description of 1024 characters or fewer passes unchanged.
					if (desc != null && desc.length() > 1023) {
						desc = desc.substring(0, 1024);
					}
					dbTrait.setTraitDescription(desc);
					dbTrait.setTraitName(importTrait.getTraitName());
					dbTrait.setTraitLevel(importTrait.getTraitLevel());
					dbTrait.setTraitUnit(importTrait.getTraitUnit());
					dbTrait.setTraitValRule(importTrait.getTraitValRule());
					dbTrait.setOrigTraitValRule(importTrait.getOrigTraitValRule());

					newOrChangedTraits.add(dbTrait);
				}
				else { // existing trait
					// With different data types, the database trait is queued for saving only when
					// the compatibility check rewrote its validation rule.
					if (!dbTrait.getTraitDataType().equals(importTrait.getTraitDataType())) {
						boolean saveRequired = checkForCompatibleTraitDataTypes(dbTrait, importTrait, warnings, errors);
						if(saveRequired) {
							newOrChangedTraits.add(dbTrait);
						}
					}
					else { // TraitDataType is same

						switch (dbTrait.getTraitDataType()) {

							case DATE:
							case TEXT:
								break; // no need to worry

							case ELAPSED_DAYS: {
								// Elapsed-days traits are never modified here; a range that
								// differs only adds an error.
								addErrorIfElapsedDaysRulesDiffer(dbTrait, importTrait, errors);
							}
							break;
							
							case CALC:
							case CATEGORICAL:
							case DECIMAL:
							case INTEGER: {
								// A null message means the traits are compatible. The database
								// trait then takes the import rule and unit and is queued for
								// saving, even if neither value actually changed.
								String errmsg = dbTrait.isCompatibleWith(importTrait, false); // check db <> import
								if (errmsg == null) {
									Trait.updateTraitValRule(dbTrait, importTrait);
									dbTrait.setTraitUnit(importTrait.getTraitUnit());
									newOrChangedTraits.add(dbTrait);
								}
								else {
									errors.add(dbTrait.getTraitName() + ": " + errmsg);
								}
							}
							break;

							default: {
								errors.add("Unknown TraitDataType=" + dbTrait.getTraitDataType());
							}
						}
					}
				}
			}

			// Saving waits until every import trait has been checked, so a single error leaves all
			// traits unsaved. The maps are refreshed after bulkAddTraits using the ids read back
			// from the saved traits, so later lookups by id or name find them.
			if (errors.isEmpty() && !newOrChangedTraits.isEmpty()) {
				// now we can add these newly created traits to the database.
				importHelper.bulkAddTraits(newOrChangedTraits);
				for (Trait t : newOrChangedTraits) {
					dbTraitById.put(t.getTraitId(), t);
					dbTraitByName.put(t.getTraitName().toLowerCase(), t);
				}
			}

			return newOrChangedTraits;
		}

		/**
		 * Two empty rules agree, and exactly one empty rule is an error. Otherwise both rules are
		 * parsed and their inclusive range limits must match exactly: limits 0 to 100 against 0 to
		 * 120 give an error. A rule that cannot be parsed, or one without range limits, is also an
		 * error.
		 */
		private void addErrorIfElapsedDaysRulesDiffer(Trait dbTrait, Trait importTrait, List<String> errors) {
			String dbrule_s = dbTrait.getTraitValRule();
			String imrule_s = importTrait.getTraitValRule();

			boolean error = false;

			if (Check.isEmpty(dbrule_s)) {
				if (!Check.isEmpty(imrule_s)) {
					error = true;
				}
			}
			else {
				if (Check.isEmpty(imrule_s)) {
					error = true;
				}
				else {
		            try {
		            	ValidationRule dbrule = ValidationRule.create(dbrule_s);
		            	double[] dblimits = dbrule.getInclusiveRangeLimits();

		            	ValidationRule imrule = ValidationRule.create(imrule_s);
		            	double[] imlimits = imrule.getInclusiveRangeLimits();

		            	if (dblimits == null || imlimits == null
		            			|| dblimits[0] != imlimits[0]
		            		    || dblimits[1] != imlimits[1]) {
		            		error = true;
		            	}
					} catch (InvalidRuleException e) {
						error = true;
					}
				}
			}
			if (error) {
				errors.add("Elapsed Days ranges differ: db=>>" + dbrule_s + "<<  import=>>" + imrule_s + "<<");
			}
		}

		/**
		 * Called only when the two data types differ. Returns true when dbTrait's validation rule
		 * was changed and must be saved; the database trait's data type is never altered here. An
		 * incoming TEXT trait only warns, and a TEXT database trait is checked against the
		 * incoming type. Any other pair of differing types returns false with no message.
		 */
		private boolean checkForCompatibleTraitDataTypes(Trait dbTrait, Trait importTrait,
				List<String> warnings, List<String> errors) {
			boolean result = false; // dbTrait has not been changed

			final String valRuleFromNewTrait = importTrait.getTraitValRule();
			final TraitDataType dataTypeFromNewTrait = importTrait.getTraitDataType();
			
			if (TraitDataType.TEXT == dataTypeFromNewTrait) {
				warnings.add("Trait '" + importTrait.getTraitName() + "' already defined as " + dbTrait.getTraitDataType());
			}
			else if (TraitDataType.TEXT == dbTrait.getTraitDataType()) {
				if(Check.isEmpty(valRuleFromNewTrait)) {
					// Set ValidationRule to CHOICE(date) or CHOICE(elapsed_days)
					switch(dataTypeFromNewTrait) {
					// With no rule, a DATE or ELAPSED_DAYS import gives the TEXT database trait
					// the matching CHOICE rule and asks for a save.
					case DATE:
						result = true;
						dbTrait.setTraitValRule("CHOICE(date)");
						warnings.add("Trait '" + dbTrait.getTraitName() + "' set to " + dataTypeFromNewTrait.name());
						break;
					case ELAPSED_DAYS:
						result = true;
						dbTrait.setTraitValRule("CHOICE(elapsed_days)");
						warnings.add("Trait '" + dbTrait.getTraitName() + "' set to " + dataTypeFromNewTrait.name());
						break;

					case CALC:
					case CATEGORICAL:
					case DECIMAL:
					case INTEGER:
						// These types need a rule. Because this case runs on into default, such a
						// trait gets both this error and the unchecked-type error.
						errors.add("No ValidationRule provided for '" + importTrait.getTraitName() + "'");
						// falls through

					default:
						errors.add("Unchecked TraitDataType " +  dataTypeFromNewTrait.name() + " for '" + importTrait.getTraitName() + "'");
					}
				}
				else { // there is a ValidationRule
					// The rule itself determines a data type; a left result is the error message
					// produced while reading it.
					Either<String, Pair<TraitDataType, String>> either = 
							TraitDataType.computeTraitDataTypeFromValidationRule(valRuleFromNewTrait);
				
					if (!either.isRight()) {
						String msg = either.left();
						errors.add(msg);
					}
					else {
						Pair<TraitDataType, String> pair = either.right();
						// pair.second is null when the ValidationRule was ok
						// it is a new validation rule if the original was invalid
						if (pair.second != null) {
							result = true; // TraitValRule needs updating
							dbTrait.setTraitValRule(pair.second);
							warnings.add("ValidationRule for '" + dbTrait.getTraitName() + "' set to '" + dbTrait.getTraitValRule() + "'");
						}

						TraitDataType dataTypeFromRule = pair.first;
						if (dataTypeFromNewTrait == null) {
							errors.add("Internal error: null data type for incoming trait '" + importTrait.getTraitName() + "'");
						}
						else {
							// An elapsed-days trait may carry a rule that reads as INTEGER. Every
							// other mismatch between the declared type and the rule's type is an
							// error.
							if (TraitDataType.ELAPSED_DAYS == dataTypeFromNewTrait
									&&
								TraitDataType.INTEGER == dataTypeFromRule) {

								// OK
							}
							else if (dataTypeFromNewTrait != dataTypeFromRule) {
								errors.add("DataType " + dataTypeFromNewTrait.name() + " is not consistent with ValidationRule '"
										   + valRuleFromNewTrait + "'");
							}
						}
					}
				}
			}
			return result;
		}

	}

	/**
	 * Being static, this store gets the database, item helper and import date as arguments instead
	 * of from the importer. Instances are keyed as 'traitId/instanceNumber', so trait 12 instance
	 * 2 is '12/2'. The import map uses import trait ids, while the database map uses database
	 * trait ids.
	 */
	public static class TraitInstanceStore {

		/**
		 * Holds every instance this store writes to the database, in creation order;
		 * getGeneratedScoringSortOrderNumber scans it.
		 */
		public final List<TraitInstance> newTraitInstances = new ArrayList<>();

		public final  List<TraitInstance> importTraitInstances;
		public final Map<String, TraitInstance> importInstanceByTraitAndInstance = new HashMap<>();
		public final Map<String, TraitInstance> dbInstanceByTraitAndInstance = new HashMap<>();

		private final ItemConsumerHelper itemConsumerHelper;
		private final Date importDate;

		/**
		 * Indexes the package's instances, then visits every stored instance of the trial together
		 * with its trait, recording each one under its key.
		 */
		public TraitInstanceStore(KDSmartDatabase kdsdb, ItemConsumerHelper ich, WorkPackage workPackage, Trial dbTrial, Date importDate) throws IOException {
			this.itemConsumerHelper = ich;
			this.importDate = importDate;

			this.importTraitInstances = workPackage.traitInstances;
			for (TraitInstance ti : importTraitInstances) {
				importInstanceByTraitAndInstance.put(makeKey(ti), ti);
			}

			Predicate<TraitInstance> dbTraitInstanceVisitor = new Predicate<TraitInstance>() {
				@Override
				public boolean evaluate(TraitInstance ti) {
					dbInstanceByTraitAndInstance.put(makeKey(ti), ti);
					return true;
				}
			};

			kdsdb.visitTraitInstancesForTrial(
					dbTrial.getTrialId(),
					KDSmartDatabase.WithTraitOption.ALL_WITH_TRAITS,
					dbTraitInstanceVisitor);
		}

		private String makeKey(TraitInstance ti) {
			return makeKey(ti.getTraitId(), ti.getInstanceNumber());
		}

		private String makeKey(int traitId, int instanceNumber) {
			return traitId + "/" + instanceNumber;
		}

		/**
		 * Looks up the import instance under the sample's import trait id and throws when there is
		 * none. It then finds, or creates, the database instance under the database trait's id
		 * with the same instance number, copying the description, dates, downloaded id and scoring
		 * settings from the import instance. A created instance is cached, so later samples with
		 * the same key reuse it.
		 */
		public TraitInstance getDatabaseInstanceViaImportSample(final int dbTrialId, Trait dbTrait, Sample importSample) throws CreateItemException, PackageImportException {
			int importSampleInstanceNumber = importSample.getTraitInstanceNumber();

			String tikey = makeKey(importSample.getTraitId(), importSampleInstanceNumber);

			TraitInstance importInstance = importInstanceByTraitAndInstance.get(tikey);
			if (importInstance == null) {
				throw new PackageImportException("Missing ImportInstance TraitId#" + tikey);
			}

			TraitInstance result = dbInstanceByTraitAndInstance.get(makeKey(dbTrait.getTraitId(), importSampleInstanceNumber));
			if (result == null) {
				result = new TraitInstance();

				result.setDateChangedInKDS(importInstance.getDateChangedInKDS());
				result.setDateDownloaded(importDate);
				result.setDescription(importInstance.getDescription());
				result.setIdDownloaded(importInstance.getIdDownloaded());
				result.setInstanceNumber(importSampleInstanceNumber);
				result.setTraitId(dbTrait.getTraitId());
				result.setTrialId(dbTrialId);
				result.setUsedForScoring(importInstance.isUsedForScoring());
				result.setScoringSortOrder(importInstance.getScoringSortOrder());

				itemConsumerHelper.createNewItemInDatabase(TraitInstance.class, result);
				newTraitInstances.add(result);
				dbInstanceByTraitAndInstance.put(makeKey(result), result);
			}

			return result;
		}

		/**
		 * Runs in two passes that share missingTraitIds, so each trait id is reported once across
		 * both. The first pass creates database instances for import instances whose trait
		 * resolves. The second covers samples whose trait and instance number has no instance in
		 * the package, and synthesises one.
		 */
		public void checkAndCreateDatabaseTraitInstances(final int dbTrialId, TraitStore traitStore, WorkPackage workPackage)
				throws CreateItemException {

			boolean anyErrors = false;

			Set<Integer> traitIdWarnedDifferentScoringOrder = new HashSet<>();

			Set<Integer> missingTraitIds = new HashSet<>();
			for (TraitInstance importInstance : importTraitInstances) {
				Trait dbTrait = traitStore.getDatabaseTraitForImport(importInstance.getTraitId());
				if (dbTrait == null) {
					anyErrors = true;
					// Set.add returns false for an id already present, so each missing trait id is
					// reported only once.
					if (missingTraitIds.add(importInstance.getTraitId())) {
						workPackage.errors.add("Missing Import Trait#" + importInstance.getTraitId());
					}
				}
				else {
					String importId = makeKey(dbTrait.getTraitId(), importInstance.getInstanceNumber());
					TraitInstance dbInstance = dbInstanceByTraitAndInstance.get(importId);
					if (dbInstance == null) {
						dbInstance = new TraitInstance();
						dbInstance.setTrialId(dbTrialId);
						dbInstance.setTraitId(dbTrait.getTraitId());
						dbInstance.setInstanceNumber(importInstance.getInstanceNumber());
						dbInstance.setDescription(importInstance.getDescription());
						dbInstance.setDateDownloaded(importDate);
						dbInstance.setDateChangedInKDS(importInstance.getDateChangedInKDS());
						Integer idDownloaded = importInstance.getIdDownloaded();
						if (idDownloaded != null && idDownloaded > 0) {
							dbInstance.setIdDownloaded(idDownloaded);
						}
						dbInstance.setUsedForScoring(importInstance.isUsedForScoring());
						dbInstance.setScoringSortOrder(importInstance.getScoringSortOrder());
						// anyErrors only becomes true on a missing trait. Instances met before the
						// first missing trait are still created; later ones are built but not
						// written.
						if (!anyErrors) {
							itemConsumerHelper.createNewItemInDatabase(TraitInstance.class, dbInstance);
							newTraitInstances.add(dbInstance);

							dbInstanceByTraitAndInstance.put(makeKey(dbInstance), dbInstance);
						}
					}
					else {
						// Existing instances are kept unchanged. A differing scoring order only
						// adds a warning, once per database trait id.
						if (dbInstance.getScoringSortOrder() != importInstance.getScoringSortOrder()) {
							if (traitIdWarnedDifferentScoringOrder.add(dbInstance.getTraitId())) {
								workPackage.warnings.add(dbTrait.getTraitName() + ".ScoringSortOrder is different");
							}
						}
					}
				}
			}
			for (Sample sample : workPackage.samples) {
				Trait dbTrait = traitStore.getDatabaseTraitForImport(sample.getTraitId());
				if (dbTrait == null) {
					anyErrors = true;
					if (missingTraitIds.add(sample.getTraitId())) {
						workPackage.errors.add("Missing Database Trait for Sample Trait#" + sample.getTraitId());
					}
				}
				else {
					String importId = makeKey(sample.getTraitId(), sample.getTraitInstanceNumber());
					TraitInstance importInstance = importInstanceByTraitAndInstance.get(importId);
					// The synthetic import instance is stored under the import key. Later samples
					// with the same trait and instance number then skip this branch, and
					// getDatabaseInstanceViaImportSample can find the instance.
					if (importInstance == null) {
						final TraitInstance createdInstance = new TraitInstance();
						createdInstance.setTraitId(sample.getTraitId());
						createdInstance.setTrialId(dbTrialId);
						createdInstance.setInstanceNumber(sample.getTraitInstanceNumber());

						int scoringOrder = getGeneratedScoringSortOrderNumber(createdInstance);

						createdInstance.setScoringSortOrder(scoringOrder);
						createdInstance.setUsedForScoring(true);

						importInstanceByTraitAndInstance.put(makeKey(sample.getTraitId(), sample.getTraitInstanceNumber()), createdInstance);
						// will continue with the newly created instance

						final TraitInstance dbTraitInstance = new TraitInstance();
						// After copying, the database trait id replaces the import trait id that
						// createdInstance carries.
						copyTraitInstances(createdInstance, dbTraitInstance);
						dbTraitInstance.setTraitId(dbTrait.getTraitId());

						itemConsumerHelper.createNewItemInDatabase(TraitInstance.class, dbTraitInstance);
						newTraitInstances.add(dbTraitInstance);
						dbInstanceByTraitAndInstance.put(makeKey(dbTraitInstance), dbTraitInstance);
					}
				}
			}
		}

		private void copyTraitInstances(final TraitInstance createdInstance, final TraitInstance dbTraitInstance) {
			dbTraitInstance.setDescription(createdInstance.getDescription());
			dbTraitInstance.setUsedForScoring(createdInstance.isUsedForScoring());
			dbTraitInstance.setTraitId(createdInstance.getTraitId());
			dbTraitInstance.setScoringSortOrder(createdInstance.getScoringSortOrder());
			dbTraitInstance.setInstanceNumber(createdInstance.getInstanceNumber());
			dbTraitInstance.setTrialId(createdInstance.getTrialId());
			dbTraitInstance.setDateChangedInKDS(createdInstance.getDateChangedInKDS());
			dbTraitInstance.setIdDownloaded(createdInstance.getIdDownloaded());
			dbTraitInstance.setDateDownloaded(createdInstance.getDateDownloaded());
		}

		/**
		 * Returns one more than the highest scoring order among instances this store has already
		 * created with the same instance number, or 0 if there are none. Orders 0 and 3 for
		 * instance number 1 give 4.
		 */
		private int getGeneratedScoringSortOrderNumber(TraitInstance instance) {
			int scoringOrder = -1;
			for (TraitInstance tr : newTraitInstances) {
				if (tr.getInstanceNumber() == instance.getInstanceNumber() && tr.getScoringSortOrder() > scoringOrder) {
					scoringOrder = tr.getScoringSortOrder();
				}
			}
			scoringOrder += 1;
			return scoringOrder;
		}

	}

	/**
	 * Caches the trial's stored specimens by id and by plot and specimen number. The key is
	 * 'specimenNumber@plotId', so specimen 3 in plot 40 is '3@40'.
	 */
	class DatabaseSpecimenStore {
		final Map<Integer, Specimen> specimenById = new HashMap<>(); 
		final Map<String, Specimen> specimenByPlotAndNumber = new HashMap<>(); 

		private final int dbTrialId;

		/**
		 * The visitor passes every stored specimen of the trial into both maps before any import
		 * specimen is looked up.
		 */
		DatabaseSpecimenStore(int trialId) throws IOException {
			this.dbTrialId = trialId;
			Predicate<Specimen> visitor = new Predicate<Specimen>() {
				@Override
				public boolean evaluate(Specimen specimen) {
					addDbSpecimenToStore(specimen);
					return true;
				}
			};
			kdsmartDatabase.visitSpecimensForTrial(trialId, visitor);
		}

		private String makeKey(int plotId, int specNumber) {
			return specNumber + "@" + plotId;
		}

		private void addDbSpecimenToStore(Specimen specimen) {
			specimenById.put(specimen.getSpecimenId(), specimen);
			String key = makeKey(specimen.getPlotId(), specimen.getSpecimenNumber());
			specimenByPlotAndNumber.put(key, specimen);
		}

		public Specimen getByPlotAndNumber(int plotId, int specimenNumber) {
			String key = makeKey(plotId, specimenNumber);
			return specimenByPlotAndNumber.get(key);
		}

		/**
		 * Builds the database specimen from the import one, using the database plot id, the trial
		 * id and this import's download date. It saves the specimen, then caches it so a repeated
		 * plot and number in the package reuses it instead of creating it again.
		 */
		public Specimen createSpecimenInDatabase(Specimen in, Plot dbPlot, TagStore tagStore) throws IOException {
			Specimen out = new Specimen();

			out.setPlotId(dbPlot.getPlotId());
			out.setSpecimenNumber(in.getSpecimenNumber());
			out.setDateDownloaded(importDate);
			out.setDateChangedInKDS(in.getDateChangedInKDS());
			out.setIdDownloaded(in.getIdDownloaded());
			out.setBarcode(in.getBarcode());

			out.setTagLabels(in.getTagLabels());

			out.setNote(in.getNote());
			out.setPlantingDate(in.getPlantingDate());
			out.setPlotColumn(in.getPlotColumn());
			out.setPlotRow(in.getPlotRow());
			out.setTrialId(dbTrialId);

			out.setWhenDeactivated(in.getWhenDeactivated());

			kdsmartDatabase.saveSpecimen(out, false);
			addDbSpecimenToStore(out);
			return out;
		}
	}
	
	/**
	 * Trial attribute names are matched exactly here, unlike plot attribute and trait names, which
	 * are lowercased.
	 */
	class TrialAttributeStore {
		public final Map<Integer, TrialAttribute> importTrialAttributeById = new HashMap<>();
		public final Map<String, TrialAttribute> importTrialAttributeByName = new HashMap<>();
		
		public final Map<String, TrialAttribute> dbTrialAttributeByName = new HashMap<>();
		
		TrialAttributeStore(WorkPackage workPackage, TrialInfo dbTrialInfo) {
			for (TrialAttribute ta : workPackage.trialInfo.trialAttributes) {
				importTrialAttributeById.put(ta.getTrialAttributeId(), ta);
				importTrialAttributeByName.put(ta.getTrialAttributeName(), ta);
			}
			for (TrialAttribute ta : dbTrialInfo.trialAttributes) {
				dbTrialAttributeByName.put(ta.getTrialAttributeName(), ta);
			}
		}
		
		/**
		 * The new attribute gets only a name and value before it is created. It is then cached by
		 * name, so a later import attribute with the same name is compared with it rather than
		 * created again.
		 */
		public TrialAttribute addDatabaseTrialAttributeFromImport(TrialAttribute import_ta) throws CreateItemException {
			TrialAttribute db_ta = new TrialAttribute();
			db_ta.setTrialAttributeName(import_ta.getTrialAttributeName());
			db_ta.setTrialAttributeValue(import_ta.getTrialAttributeValue());
			itemConsumerHelper.createNewItemInDatabase(TrialAttribute.class, db_ta);
			dbTrialAttributeByName.put(db_ta.getTrialAttributeName(), db_ta);
			return db_ta;
		}
	}


	/**
	 * Both constructors index by id and by lowercased name. One reads a TrialInfo's attributes,
	 * the other a plain list.
	 */
	class PlotAttributeStore {
		public final Map<Integer, PlotAttribute> plotAttributeById = new HashMap<>();
		public final Map<String, PlotAttribute> plotAttributeByName = new HashMap<>();

		PlotAttributeStore(TrialInfo trialInfo) {
			for (PlotAttribute pa : trialInfo.plotAttributes) {
				plotAttributeById.put(pa.getPlotAttributeId(), pa);
				plotAttributeByName.put(pa.getPlotAttributeName().toLowerCase(), pa);
			}
		}

		PlotAttributeStore(List<PlotAttribute> importPlotAttributes) {
			for (PlotAttribute pa : importPlotAttributes) {
				plotAttributeById.put(pa.getPlotAttributeId(), pa);
				plotAttributeByName.put(pa.getPlotAttributeName().toLowerCase(), pa);
			}
		}
	}

	/**
	 * Throws at once, listing every error so far, when the package lacks trial traits, traits,
	 * trait instances or samples. A trial with the same name is merged into, except on KDSmart,
	 * where that aborts. Otherwise a new trial is created and its id kept in newTrialId, so
	 * doImportTrial can remove it on failure. A different trait name style is an error, while a
	 * missing planting date or a different layout only warns; these checks run after the trial was
	 * created or merged.
	 */
	private TrialInfo checkWorkPackageAndCreateDatabaseTrialInfo(WorkPackage workPackage,
			List<TrialAttribute> newTrialAttributes,
			List<PlotAttribute> newPlotAttributes)
					throws IOException, PackageImportException, CreateItemException {

		Trial importTrial = workPackage.trialInfo.trial;

		if (workPackage.trialInfo.trialTraitIds == null || workPackage.trialInfo.trialTraitIds.isEmpty()) {
			workPackage.errors.add("No Traits for Trial");
		}
		if (workPackage.traits == null || workPackage.traits.isEmpty()) {
			workPackage.errors.add("No Traits");
		}
		if (workPackage.traitInstances == null || workPackage.traitInstances.isEmpty()) {
			workPackage.errors.add("No Trait Instances");
		}
		if (workPackage.samples == null || workPackage.samples.isEmpty()) {
			workPackage.errors.add("No Samples");
		}

		// The error list may already hold entries added before this call, and all of them go into
		// the message.
		if (!workPackage.errors.isEmpty()) {
			StringBuilder sb = new StringBuilder("Errors: ").append(workPackage.errors.size());
			for (String e : workPackage.errors) {
				sb.append('\n').append(e);
			}
			throw new PackageImportException(sb.toString());
		}

		Trial db_trial = kdsmartDatabase.findTrialByName(importTrial.getTrialName());

		TrialInfo dbTrialInfo = null;
		if (db_trial == null) {
			dbTrialInfo = createNewTrialInfo(workPackage, newTrialAttributes, newPlotAttributes);
			workPackage.newTrialId = dbTrialInfo.trial.getTrialId();
		}
		else {
			if (isRunningOnKDSmart()) {
				throw new PackageImportException("Trial already exists: " + workPackage.trialInfo.trial.getTrialName());
			}
			dbTrialInfo = addImportDataToExistingTrial(db_trial, workPackage, newTrialAttributes, newPlotAttributes);
		}

		if (importTrial.getTrialPlantingDate() == null) {
			workPackage.warnings.add("No Planting Date");
		}

		if (!dbTrialInfo.trial.getTraitNameStyle().equals(importTrial.getTraitNameStyle())) {
			workPackage.errors.add("Different Trait Name Style: db='" + dbTrialInfo.trial.getTraitNameStyle()
					               + "' <> '" + importTrial.getTraitNameStyle() +"'");
		}

		if (!dbTrialInfo.trial.getTrialLayout().equals(importTrial.getTrialLayout())) {
			workPackage.warnings.add("Different Trial Layout: db='" + dbTrialInfo.trial.getTrialLayout()
		                               + "' <> '" + importTrial.getTrialLayout()+"'");
		}

		return dbTrialInfo;
	}

	/**
	 * Adds missing plot attributes and trial attributes, fills empty CopyOnImport fields and
	 * widens the three plot identity ranges. The trial row is updated only while the package still
	 * has no errors.
	 */
	private TrialInfo addImportDataToExistingTrial(Trial dbTrial, WorkPackage workPackage,
			List<TrialAttribute> newTrialAttributes, List<PlotAttribute> newPlotAttributes)
					throws CreateItemException, IOException {

		TrialInfo importTrialInfo = workPackage.trialInfo;
		Trial importTrial = importTrialInfo.trial;

		TrialInfo dbTrialInfo = kdsmartDatabase.getTrialInfo(dbTrial.getTrialId());
		addNewTrialPlotAttributes(importTrialInfo, dbTrialInfo, newPlotAttributes);

		addTrialAttributesFromImportToExistingTrial(workPackage, dbTrialInfo, newTrialAttributes);

		copyFieldTaggedWithCopyOnImport(workPackage, Trial.class, importTrial, dbTrial);

		PlotIdentSummary importSummary = importTrial.getPlotIdentSummary();
		PlotIdentSummary dbSummary = dbTrial.getPlotIdentSummary();
		
		IntRange piNew = checkRange(importSummary.plotIdentRange, dbSummary.plotIdentRange,
				"Incompatible Plot Id ranges", workPackage.errors);

		IntRange xNew = checkRange(importSummary.xColumnRange, dbSummary.xColumnRange,
				"Incompatible X range", workPackage.errors);

		IntRange yNew = checkRange(importSummary.yRowRange, dbSummary.yRowRange,
				"Incompatible Y range", workPackage.errors);

		if (workPackage.errors.isEmpty()) {
			dbTrial.setPlotIdentSummary(new PlotIdentSummary(piNew, xNew, yNew));
			itemConsumerHelper.updateItemInDatabase(Trial.class, dbTrial);
		}

		return dbTrialInfo;
	}

	/**
	 * Collects every non-static field marked with CopyOnImport on the class and its superclasses,
	 * up to Object. A database value that isNullOrEmpty treats as empty takes the import value. A
	 * non-empty database value is kept, and a differing non-empty import value only adds a warning
	 * naming the annotation's value.
	 */
	private static <T> void copyFieldTaggedWithCopyOnImport(
			final WorkPackage workPackage,
			final Class<T> tclass,
			final T imObject,
			final T dbObject) {

		List<Pair<Field,CopyOnImport>> pairs = new ArrayList<>();
		Class<?> clz = tclass;
		while (Object.class != clz) {
			for (Field field : clz.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					CopyOnImport copy = field.getAnnotation(CopyOnImport.class);
					if (copy != null) {
						field.setAccessible(true);
						pairs.add(new Pair<>(field, copy));
					}
				}
			}
			clz = clz.getSuperclass();
		}

		for (Pair<Field, CopyOnImport> pair : pairs) {
			Field field = pair.first;
			CopyOnImport copy = pair.second;

			try {
				Object dbValue = field.get(dbObject);

				try {
					Object imValue = field.get(imObject);
					if (isNullOrEmpty(dbValue)) {
						if (!isNullOrEmpty(imValue)) {
							
							field.set(dbObject, imValue);
						}
					}
					else {
						if (!isNullOrEmpty(imValue)) {
							if (!(dbValue.equals(imValue))) {
								workPackage.warnings.add(copy.value() + " NOT overridden by imported value: " + imValue);
							}
						}
					}
				}
				catch (IllegalArgumentException | IllegalAccessException e) {
					// This inner catch also covers failures in writing the database field, which
					// are reported as import access errors.
					workPackage.errors.add("Unable to access Import " + tclass.getSimpleName() + "." + copy.value());
				}
			}
			catch (IllegalArgumentException | IllegalAccessException e) {
				workPackage.errors.add("Unable to access Database " + tclass.getSimpleName() + "." + copy.value());
			}

		}
	}

	/**
	 * Null, an empty String and a Date at epoch time 0 count as empty. Any other value, including
	 * a numeric zero, does not.
	 */
	private static boolean isNullOrEmpty(Object value) {
		if (value==null) {
			return true;
		}
		
		if (value instanceof String) {
			return ((String)value).isEmpty();
		}
		if (value instanceof Date) {
			return 0==((Date)value).getTime();
		}
		
		return false;
	}

	/**
	 * Attributes that already exist must have equal values. After the first mismatch no further
	 * new attributes are created, but the remaining ones are still compared and reported.
	 */
	private void addTrialAttributesFromImportToExistingTrial(final WorkPackage workPackage, final TrialInfo dbTrialInfo,
			final List<TrialAttribute> newTrialAttributes) throws CreateItemException {

		TrialAttributeStore taStore = new TrialAttributeStore(workPackage, dbTrialInfo);

		boolean anyErrors = false;
		for (TrialAttribute import_ta : workPackage.trialInfo.trialAttributes) {
			final String import_taName = import_ta.getTrialAttributeName();
			TrialAttribute db_ta = taStore.dbTrialAttributeByName.get(import_taName);
			if (db_ta == null) {
				if (!anyErrors) {
					db_ta = taStore.addDatabaseTrialAttributeFromImport(import_ta);
					newTrialAttributes.add(db_ta);
				}
			}
			else {
				String db_taValue = db_ta.getTrialAttributeValue();
				String import_taValue = import_ta.getTrialAttributeValue();
				if (!import_taValue.equals(db_taValue)) {
					workPackage.errors.add("Trial Attribute: " + import_taName
							+ " db='" + db_ta.getTrialAttributeValue()+"'"
							+ " <> import='" + import_ta.getTrialAttributeValue() + "'");
					anyErrors = true;
				}
			}
		}
	}

	/**
	 * Saves a new trial copied from the import trial and reloads its TrialInfo. It then adds every
	 * plot attribute and trial attribute from the package to it.
	 */
	private TrialInfo createNewTrialInfo(WorkPackage workPackage,
			List<TrialAttribute> newTrialAttributes,
			List<PlotAttribute> newPlotAttributes)
					throws IOException, CreateItemException, PackageImportException {

		TrialInfo importTrialInfo = workPackage.trialInfo;
		Trial dbTrial = createNewTrialFrom(importTrialInfo.trial);
		TrialInfo dbTrialInfo = kdsmartDatabase.getTrialInfo(dbTrial.getTrialId(), false);

		addNewTrialPlotAttributes(importTrialInfo, dbTrialInfo, newPlotAttributes);

		addNewTrialTrialAttributesFromImport(importTrialInfo, dbTrialInfo, newTrialAttributes);

		return dbTrialInfo;
	}

	/**
	 * Every import trial attribute is created for the new trial and appended to dbTrialInfo, so
	 * later steps see it.
	 */
	private void addNewTrialTrialAttributesFromImport(TrialInfo importTrialInfo, TrialInfo dbTrialInfo, List<TrialAttribute> newTrialAttributes)
			throws CreateItemException {

		for (TrialAttribute ta : importTrialInfo.trialAttributes) {
			TrialAttribute new_ta = new TrialAttribute();
			new_ta.setTrialId(dbTrialInfo.trial.getTrialId());
			new_ta.setTrialAttributeName(ta.getTrialAttributeName());
			new_ta.setTrialAttributeValue(ta.getTrialAttributeValue());

			itemConsumerHelper.createNewItemInDatabase(TrialAttribute.class, new_ta);

			newTrialAttributes.add(new_ta);
			dbTrialInfo.trialAttributes.add(new_ta);
		}
	}

	/**
	 * Decides whether an import plot attribute value still needs creating. The flag array is
	 * shared with addPlotAttributesFromImport, so an error found by either stops further creation.
	 * Only one plot's stored values are cached at a time, which is why the caller sorts the values
	 * by plot id first.
	 */
	private class PlotAttributeExistenceChecker {
		private Pair<Integer,List<PlotAttributeValue>> plotIdAndDbPlotAttributeValues = null;
		private final WorkPackage workPackage;
		private final int dbTrialId;
		private final PlotIdentOption plotIdentOption; 

		private final boolean[] anyErrors;

		PlotAttributeExistenceChecker(WorkPackage workPackage, int dbTrialId, PlotIdentOption pio, boolean[] anyErrors) {
			this.workPackage = workPackage;
			this.dbTrialId = dbTrialId;
			this.plotIdentOption = pio;

			this.anyErrors = anyErrors;
		}

		/**
		 * When not on KDSmart, looks for a stored value of the same attribute on this plot. A
		 * matching stored value gives false. A differing one adds an error naming the plot by its
		 * ident string and the attribute. With no stored value the result is true, unless an error
		 * was already seen. On KDSmart no lookup is done, so every value counts as new.
		 */
		public boolean shouldAddNewPlotAttributeValue(Plot db_plot,
				PlotAttribute db_pa, PlotAttributeValue import_pav) throws IOException, CreateItemException {

			boolean result = false;

			PlotAttributeValue foundDbPav = null;
			if (!isRunningOnKDSmart()) {
				// The cached list is reloaded only when the plot changes. Unsorted input would
				// reread a plot several times but reach the same answers.
				if (plotIdAndDbPlotAttributeValues==null || !plotIdAndDbPlotAttributeValues.first.equals(db_plot.getPlotId())) {
					List<PlotAttributeValue> list = kdsmartDatabase.getPlotAttributeValues(dbTrialId, db_plot.getPlotId());
					plotIdAndDbPlotAttributeValues = new Pair<Integer,List<PlotAttributeValue>>(db_plot.getPlotId(), list);
				}
				for (PlotAttributeValue dbPav : plotIdAndDbPlotAttributeValues.second) {
					if (dbPav.getAttributeId() == db_pa.getPlotAttributeId()) {
						foundDbPav = dbPav;
						break;
					}
				}
			}

			if (foundDbPav != null) {
				if (!foundDbPav.getAttributeValue().equals(import_pav.getAttributeValue())) {
					String plotIdent = plotIdentOption.createPlotIdentString(db_plot, "/");
					String errmsg = String.format("Diff PlotAttributeValue for Plot[%s]: PlotAttribute[%s] db='%s' import='%s'",
							plotIdent,
							db_pa.getPlotAttributeName(),
							foundDbPav.getAttributeValue(),
							import_pav.getAttributeValue());
					workPackage.errors.add(errmsg);
					anyErrors[0] = true;
				}
			}
			else {
				if (!anyErrors[0]) {
					result = true;
				}
			}
			return result;
		}
	}

	/**
	 * Matches each import value's attribute by id within the package, then by lowercased name in
	 * the database, and finds its plot through the combined plot store. Each missing attribute id,
	 * name or plot is reported once. Values that pass the existence check are created, with a null
	 * value stored as an empty string.
	 */
	private void addPlotAttributesFromImport(WorkPackage workPackage,
			TrialInfo importTrialInfo,
			TrialInfo dbTrialInfo,
			CombinedPlotStore combinedPlotStore,
			List<PlotAttributeValue> newPlotAttributeValues)
					throws CreateItemException, IOException {

		PlotAttributeStore dbPlotAttributeStore = new PlotAttributeStore(dbTrialInfo);
		PlotAttributeStore importPlotAttributeStore = new PlotAttributeStore(importTrialInfo.plotAttributes);

		final int dbTrialId = dbTrialInfo.trial.getTrialId();
		final boolean[] anyErrors = new boolean[1];

		Set<Integer> missingImportPavIds = new HashSet<>();
		Set<String> missingImportPaNames = new HashSet<>();
		Set<Integer> missingDbPlotIds = new HashSet<>();

		// Sorting by plot id keeps each plot's values together for the checker's one-plot cache.
		// Collections.sort is stable, so order within a plot is kept. This reorders the package's
		// own list.
		Collections.sort(workPackage.plotAttributeValues, new Comparator<PlotAttributeValue>() {
			@Override
			public int compare(PlotAttributeValue o1, PlotAttributeValue o2) {
				int p1 = o1.getPlotId();
				int p2 = o2.getPlotId();
				if (p1 < p2) {
					return -1;
				}
				if (p1 > p2) {
					return 1;
				}
				return 0;
			}
		});
		PlotAttributeExistenceChecker existenceChecker = new PlotAttributeExistenceChecker(workPackage, dbTrialId, dbTrialInfo.trial.getPlotIdentOption(), anyErrors);
		for (PlotAttributeValue import_pav : workPackage.plotAttributeValues) {
			PlotAttribute import_pa = importPlotAttributeStore.plotAttributeById.get(import_pav.getAttributeId());
			if (import_pa == null) {
				anyErrors[0] = true;
				if (missingImportPavIds.add(import_pav.getAttributeId())) {
					workPackage.errors.add("Missing PlotAttributeValue for import: " + import_pav.getAttributeId());
				}
			}
			else {
				String import_pa_loname = import_pa.getPlotAttributeName().toLowerCase();
				PlotAttribute db_pa = dbPlotAttributeStore.plotAttributeByName.get(import_pa_loname);
				if (db_pa == null) {
					anyErrors[0] = true;
					if (missingImportPaNames.add(import_pa_loname)) {
						workPackage.errors.add("Missing Database Plot Attribute '" + import_pa.getPlotAttributeName() + "'");
					}
				}
				else {
					Plot db_plot = combinedPlotStore.getDbPlotFromImportPlotId(import_pav.getPlotId(), importHelper);
					if (db_plot == null) {
						anyErrors[0] = true;
						if (missingDbPlotIds.add(import_pav.getPlotId())) {
							workPackage.errors.add("Missing Database Plot for import plotId=" + import_pav.getPlotId());
						}
					}
					else {
						if (existenceChecker.shouldAddNewPlotAttributeValue(db_plot, db_pa, import_pav)) {
							// already existing values don't need to be added again
							PlotAttributeValue pav = new PlotAttributeValue();
							pav.setAttributeId(db_pa.getPlotAttributeId());
							pav.setPlotId(db_plot.getPlotId());
							pav.setTrialId(dbTrialId);
							String value = import_pav.getAttributeValue();
							pav.setAttributeValue(value == null ? "" : value);

							itemConsumerHelper.createNewItemInDatabase(PlotAttributeValue.class, pav);
							newPlotAttributeValues.add(pav);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the file and runs the import; the returned package's errors decide success.
	 */
	private WorkPackage processData(File workPackageFile) throws PackageImportException, IOException, CreateItemException {
		WorkPackageReader wpreader = new WorkPackageReader();

		WorkPackage workPackage = wpreader.read(workPackageFile);

		processWorkPackage(workPackage);

		return workPackage;
	}

	/**
	 * Trial info takes precedence over traits, and traits over tags, so a package carrying several
	 * of them imports only the first one present. A package with none of them is rejected.
	 */
	private boolean processWorkPackage(WorkPackage workPackage) throws IOException, PackageImportException, CreateItemException {
		if (workPackage.trialInfo != null) {
			return doImportTrial(workPackage);
		}
		if (workPackage.traits != null) {
			return doImportTraits(workPackage);
		}
		if (workPackage.tags != null) {
			return doImportTags(workPackage);
		}
		throw new PackageImportException("No TrialInfo, Traits or Tags to import");
	}

	/**
	 * Trait-only import: creates or updates traits by name and succeeds when no errors were
	 * recorded.
	 */
	private boolean doImportTraits(WorkPackage workPackage) throws IOException, PackageImportException, CreateItemException {

		TraitStore traitStore = new TraitStore(workPackage);
		traitStore.checkAndCreateMissingTraits(workPackage.warnings, workPackage.errors);

		return workPackage.errors.isEmpty();
	}

	/**
	 * Tag-only import: adds tags whose labels are not yet in the database.
	 */
	private boolean doImportTags(WorkPackage workPackage) throws IOException, PackageImportException, CreateItemException {

		TagStore tagStore = new TagStore(this.kdsmartDatabase);
		addNewTagsToDatabase(tagStore, workPackage);

		return workPackage.errors.isEmpty();
	}

	/**
	 * The order matters. The trial must exist before prepareImportHelper and the instance lookups.
	 * Traits must be resolved before instances and samples. Plots and specimens must be mapped
	 * before samples refer to them. Later steps run only while errors stay empty, and
	 * databaseTrial is set only at the very end, which is what lets extractAttachments run.
	 */
	private boolean doImportTrial(WorkPackage workPackage) throws IOException, PackageImportException, CreateItemException {

		final List<PlotAttribute> newPlotAttributes = new ArrayList<>();
		final List<TrialAttribute> newTrialAttributes = new ArrayList<>();
		final List<PlotAttributeValue> newPlotAttributeValues = new ArrayList<>();
		

		final TrialInfo dbTrialInfo = checkWorkPackageAndCreateDatabaseTrialInfo(workPackage, newTrialAttributes, newPlotAttributes);
		final Trial dbTrial = dbTrialInfo.trial;

		// The helper is prepared before tags are added; addNewTagsToDatabase passes it to the tag
		// store.
		prepareImportHelper(dbTrial.getTrialId());

		TagStore tagStore = new TagStore(this.kdsmartDatabase);
		addNewTagsToDatabase(tagStore, workPackage);

		TraitStore traitStore = new TraitStore(workPackage);
		traitStore.checkAndCreateMissingTraits(workPackage.warnings, workPackage.errors);
		if (!workPackage.errors.isEmpty()) {
			// Only a trial created by this import is removed; an existing trial that was merged
			// into stays. An IOException from the removal is dropped, so the exception below still
			// carries the import errors.
			if (workPackage.newTrialId != null) {
				try {
					kdsmartDatabase.removeTrials(new int[] { workPackage.newTrialId });
				}
				catch (IOException e) { }
			}
			StringBuilder sb = new StringBuilder("Errors: ").append(workPackage.errors.size());
			for (String e : workPackage.errors) {
				sb.append('\n').append(e);
			}
			throw new PackageImportException(sb.toString());
		}

		TraitInstanceStore instanceStore = new TraitInstanceStore(kdsmartDatabase, itemConsumerHelper, workPackage, dbTrial, importDate);
		instanceStore.checkAndCreateDatabaseTraitInstances(dbTrial.getTrialId(), traitStore, workPackage);

		// Built after the instances. Plots, specimens, samples and attribute values all use it to
		// map import plot ids to database plots.
		CombinedPlotStore combinedPlotStore = new CombinedPlotStore(kdsmartDatabase, dbTrial, workPackage, tagStore);

		// add tags
		processPlots(workPackage, tagStore, combinedPlotStore);
		workPackage.combinedPlotStore = combinedPlotStore;

		final DatabaseSpecimenStore dbSpecimenStore = new DatabaseSpecimenStore(dbTrial.getTrialId());
		processSpecimens(workPackage, tagStore, combinedPlotStore, dbSpecimenStore, workPackage.specimens);

		// Created even when errors already exist, but samples are only fed into it when there are
		// none.
		SampleTracker sampleTracker = new SampleTracker(workPackage);

		if (workPackage.errors.isEmpty()) {
			processSamples(dbTrial.getTrialId(), tagStore, traitStore, instanceStore, workPackage, combinedPlotStore, sampleTracker);
		}

		Map<Integer, Trait> traitById = new HashMap<>();

		if (workPackage.errors.isEmpty()) {
			addPlotAttributesFromImport(workPackage, workPackage.trialInfo, dbTrialInfo, combinedPlotStore, newPlotAttributeValues);

			if (workPackage.errors.isEmpty()) {
				// The full id map starts from the database traits. Traits saved for waiting
				// samples are then added under their new ids.
				traitById.putAll(traitStore.dbTraitById);
				sampleTracker.addTraitIdsForNewImportTraits(traitById);
			}
		}

		if (workPackage.errors.isEmpty()) {
			// Check for unconverted date values

			Bag<String> invalidDateSampleValues = convertElapsedDaysSampleValues(workPackage, dbTrial, traitById,
					sampleTracker.samplesToAddForExistingTraits);

			// Each distinct bad value becomes one error with its count: a value seen three times
			// yields one message ending '(3 occurrences)'.
			if (!invalidDateSampleValues.isEmpty()) {
				for (String traitValue : invalidDateSampleValues.uniqueSet()) {
					workPackage.errors.add("Invalid EDAYS value: '" + traitValue + "'  (" + invalidDateSampleValues.getCount(traitValue) + " occurrences)");
				}
			}

			if (workPackage.errors.isEmpty()) {
				// Samples are written in a single bulk call, and only when every check above has
				// passed.
				importHelper.bulkAddSamples(sampleTracker.samplesToAddForExistingTraits);
				workPackage.databaseTrial = dbTrial;
			}
		}

		return workPackage.errors.isEmpty();
	}

	/**
	 * Applies only tags to each mapped plot, through setPlotComments with the helper's sample
	 * group id.
	 */
	private void processPlots(WorkPackage workPackage, TagStore tagStore, CombinedPlotStore combinedPlotStore) throws IOException {

		for (Plot importPlot : workPackage.plots) {
			Plot dbPlot = combinedPlotStore.getDbPlotFromImportPlotId(importPlot.getPlotId(), importHelper);

			// plots that could not be looked up are skipped
			if (dbPlot != null) {
				List<Tag> newDbTags = tagStore.collectOrCreateNewDbTags(importPlot);
				kdsmartDatabase.setPlotComments(
						dbPlot,
						dbPlot.getSpecimenNumber(),
						dbPlot,
						importHelper.getSampleGroupId(),
						newDbTags,
						null);
			}
		}
	}

	/**
	 * Collects the samples to write and detects duplicates in two ways. addImportSample checks the
	 * package's own samples in order, before any mapping. addNewSample checks samples once they
	 * carry database trait ids. Samples of traits with no database trait wait in
	 * samplesByImportTrait until addTraitIdsForNewImportTraits saves those traits.
	 */
	class SampleTracker {

		final WorkPackage workPackage;

		/**
		 * Holds samples for database traits and, after addTraitIdsForNewImportTraits, for the
		 * traits that method saves; this is the list bulk-added at the end.
		 */
		final List<Sample> samplesToAddForExistingTraits = new ArrayList<>();

		final Map<Trait, List<Sample>> samplesByImportTrait = new HashMap<>();

		/**
		 * For each duplicated key, the sequence numbers of all import samples that share it.
		 */
		final Map<String, Set<Integer>> errorImportSeqnumsByKey = new HashMap<>(); 
		final Map<String, Integer> importSampleSeqByKey = new HashMap<>(); 
		final Map<String, Sample> newSamplesByKey = new HashMap<>();

		SampleTracker(WorkPackage wp) {
			this.workPackage = wp;
		}

		/**
		 * For each waiting import trait, saves a copy as a new database trait and records it in
		 * traitById under its saved id. Its samples are then moved onto that id, and each is
		 * checked for database duplicates.
		 */
		public void addTraitIdsForNewImportTraits(Map<Integer, Trait> traitById) throws IOException {

			for (Trait importTrait : samplesByImportTrait.keySet()) {

				Trait newTrait = new Trait();
				newTrait.setBarcode(importTrait.getBarcode());
				newTrait.setDateChangedInKDS(importTrait.getDateChangedInKDS());
				newTrait.setDateDownloaded(importDate);
				newTrait.setIdDownloaded(importTrait.getIdDownloaded());
				newTrait.setTraitAlias(importTrait.getTraitAlias());
				newTrait.setTraitDataType(importTrait.getTraitDataType());
				newTrait.setTraitDescription(importTrait.getTraitDescription());
				newTrait.setTraitName(importTrait.getTraitName());
				newTrait.setTraitLevel(importTrait.getTraitLevel());
				newTrait.setTraitUnit(importTrait.getTraitUnit());
				newTrait.setTraitValRule(importTrait.getTraitValRule());

				kdsmartDatabase.saveTrait(newTrait, false, false);

				traitById.put(newTrait.getTraitId(), newTrait);

				List<Sample> newSamples = samplesByImportTrait.get(importTrait);
				int newTraitId = newTrait.getTraitId();
				for (Sample s : newSamples) {
					s.setTraitId(newTraitId);
					addNewSample(s);
				}
				samplesToAddForExistingTraits.addAll(newSamples);
			}
		}

		public void addNewSampleForDatabaseTrait(final Trait dbTrait, Sample newSample) {
			newSample.setTraitId(dbTrait.getTraitId());
			samplesToAddForExistingTraits.add(newSample);
			addNewSample(newSample);
		}

		public void addNewSampleForImportTrait(final Trait importTrait, Sample newSample) {
			List<Sample> list = samplesByImportTrait.get(importTrait);
			if (list == null) {
				list = new ArrayList<>();
				samplesByImportTrait.put(importTrait, list);
			}
			list.add(newSample);
		}

		/**
		 * The key comes from Util.createUniqueSampleKey after the trait id was set to the database
		 * id. A second sample with the same key adds an error, but it still replaces the first one
		 * in the map.
		 */
		private void addNewSample(Sample s) {
			String key = Util.createUniqueSampleKey(s);
			Sample old = newSamplesByKey.put(key, s);
			if (old != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("Duplicate database Sample detected: key=").append(key);
				workPackage.errors.add(sb.toString());
			}
		}

		/**
		 * @param sample
		 * @param sampleSequenceNumber
		 * @return true if the sample duplicates an earlier one
		 */
		public boolean addImportSample(final Sample sample, final int sampleSequenceNumber) {
			// The map keeps the latest sequence number for each key. On the first repeat both the
			// earlier and the current numbers go into the error set; later repeats add only their
			// own. Samples 2, 5 and 9 sharing a key give {2, 5, 9}.
			boolean error = false;

			String key = Util.createUniqueSampleKey(sample);

			Integer previousSeqno = importSampleSeqByKey.put(key, sampleSequenceNumber);
			if (previousSeqno != null) {
				error = true;

				Set<Integer> set = errorImportSeqnumsByKey.get(key);
				if (set == null) {
					set = new HashSet<>();
					errorImportSeqnumsByKey.put(key, set);
					set.add(previousSeqno);
				}
				set.add(sampleSequenceNumber);
			}

			return error;
		}

		public void addWorkPackageErrors() {
			for (String key : errorImportSeqnumsByKey.keySet()) {
				Set<Integer> seqnums = errorImportSeqnumsByKey.get(key);
				StringBuilder sb = new StringBuilder();
				sb.append("Duplicate import Sample detected: key=").append(key);

				String sep = " @";
				for (Integer seqnum : seqnums) {
					sb.append(sep).append(seqnum);
					sep = ",";
				}

				workPackage.errors.add(sb.toString());
			}
		}

	}

	/**
	 * Checks every scored sample of an ELAPSED_DAYS trait against the trial planting date, using
	 * the trait value date format. Invalid values are counted into the bag through the closure,
	 * and ElapsedDaysException messages go to errors. The loop stops at the first sample whose
	 * trait id is not in traitById.
	 */
	private Bag<String> convertElapsedDaysSampleValues(WorkPackage workPackage, Trial dbTrial, Map<Integer,Trait> traitById, List<Sample> samplesToAddForExistingTraits) {

		final Bag<String> invalidDateSampleValues = new HashBag<>();

		Closure<String> invalidDateSample = new Closure<String>() {
			@Override
			public void execute(String traitValue) {
				invalidDateSampleValues.add(traitValue);						
			}
		};

		DateFormat traitValueDateFormat = TraitValue.getTraitValueDateFormat();
		Date trialPlantingDate = dbTrial.getTrialPlantingDate();
		for (Sample sample : samplesToAddForExistingTraits) {
			Trait trait = traitById.get(sample.getTraitId());
			if (trait == null) {
				workPackage.errors.add("Missing Trait for ID=" + sample.getTraitId());
				break;
			}
			else {
				if (sample.hasBeenScored() && TraitDataType.ELAPSED_DAYS == trait.getTraitDataType()) {
					try {
						TraitValue.ensureTraitValueOkForElapsedDays(
								elapsedDaysShouldBeInteger(),
								traitValueDateFormat,
								trialPlantingDate,
								sample, invalidDateSample);
					}
					catch (ElapsedDaysException e) {
						workPackage.errors.add(e.getMessage());
					}
				}
			}
		}

		return invalidDateSampleValues;
	}

	/**
	 * For each import specimen, finds the database plot through the combined store; a missing plot
	 * is reported once and the specimen skipped. The specimen is then looked up by database plot
	 * id and number, or created. Its tags are applied with setPlotComments.
	 */
	private void processSpecimens(
			WorkPackage workPackage,
			TagStore tagStore,
			CombinedPlotStore combinedPlotStore,
			DatabaseSpecimenStore dbSpecimenStore,
			List<Specimen> importSpecimens) throws IOException {

		Set<Integer> missingImportPlotIds = new HashSet<>();

		for (Specimen imSpecimen : importSpecimens) {
			Plot dbPlot = combinedPlotStore.getDbPlotFromImportPlotId(imSpecimen.getPlotId(), importHelper);
			if (dbPlot == null) {
				if (missingImportPlotIds.add(imSpecimen.getPlotId())) {
					workPackage.errors.add("Missing Database Plot for import plotId=" + imSpecimen.getPlotId());
				}
				continue;
			}

			Specimen dbSpecimen = dbSpecimenStore.getByPlotAndNumber(dbPlot.getPlotId(), imSpecimen.getSpecimenNumber());
			if (dbSpecimen == null) {
				dbSpecimen = dbSpecimenStore.createSpecimenInDatabase(imSpecimen, dbPlot, tagStore);
			}

			List<Tag> tagList = tagStore.collectOrCreateNewDbTags(imSpecimen);
			kdsmartDatabase.setPlotComments(dbPlot, dbSpecimen.getSpecimenNumber(),
					dbSpecimen, importHelper.getSampleGroupId(), tagList, Collections.EMPTY_SET);
		}
	}

	/**
	 * Each import sample gets a sequence number in package order, used in duplicate reports. A
	 * duplicate still has its trait checked but is not copied. Otherwise a copy is made through
	 * the import helper with the trial id, scored value and time, specimen, location and instance
	 * number. The copy is then routed by whether a database trait has the import trait's name.
	 * Missing traits and plots are reported once per id.
	 */
	private void processSamples(final int dbTrialId, final TagStore tagStore,
			final TraitStore traitStore, TraitInstanceStore instanceStore,
			final WorkPackage workPackage,
			final CombinedPlotStore combinedPlotStore,
			final SampleTracker sampleTracker)
					throws IOException, CreateItemException, PackageImportException {

		Set<Integer> missingTraitIds = new HashSet<>();
		Set<Integer> missingImportPlotIds = new HashSet<>();

		// Starts at -1, so the first sample is number 0.
		int sampleSequenceNumber = -1;
		for (Sample importSample : workPackage.samples) {
			++sampleSequenceNumber;
			boolean duplicateFound = sampleTracker.addImportSample(importSample, sampleSequenceNumber);

			Trait importTrait = traitStore.getImportTraitById(importSample.getTraitId());
			if (importTrait == null) {
				if (missingTraitIds.add(importSample.getTraitId())) {
					workPackage.errors.add("Missing Trait#" + importSample.getTraitId());
				}
			}

			if (duplicateFound) {
				continue; // ignore this one
			}

			Sample newSample = importHelper.createEmptySample();

			newSample.setTrialId(dbTrialId);
			if (importSample.hasBeenScored()) {
			    newSample.setMeasureDateTime(importSample.getMeasureDateTime());

			    newSample.setTraitValue(importSample.getTraitValue());
			}

			newSample.setSpecimenNumber(importSample.getSpecimenNumber());
			newSample.setSampleLocation(importSample.getSampleLocation());
            newSample.setTraitInstanceNumber(importSample.getTraitInstanceNumber());

			// The change date is copied only when both the created sample and the import sample
			// are KDSmart entities.
			if ((newSample instanceof KDSmartDbEntity) && (importSample instanceof KDSmartDbEntity)) {
				Date date = ((KDSmartDbEntity) importSample).getDateChangedInKDS();
				newSample.setDateChangedInKDS(date);
			}

			Plot dbPlot = combinedPlotStore.getDbPlotFromImportPlotId(importSample.getPlotId(), importHelper);
			if (dbPlot == null) {
				if (missingImportPlotIds.add(importSample.getPlotId())) {
					workPackage.errors.add("Missing Database Plot for import plotId=" + importSample.getPlotId());
				}
			}
			else {
				if (importTrait != null) {
					newSample.setPlotId(dbPlot.getPlotId());

					Trait dbTrait = traitStore.getDatabaseTraitByName(importTrait.getTraitName());
					if (dbTrait == null) {
						/* Samples for Traits not yet in the database are
						 * handled after all the others.
						 */
						sampleTracker.addNewSampleForImportTrait(importTrait, newSample);
					}
					else {
						// Called for its side effects: it throws when the package lacks the
						// instance and creates a missing database instance. The returned instance
						// is not used.
						instanceStore.getDatabaseInstanceViaImportSample(dbTrialId, dbTrait, importSample);

						sampleTracker.addNewSampleForDatabaseTrait(dbTrait, newSample);
					}
				}
			}

		}

		// Duplicate import errors are added once, after every sample was seen, so each message
		// lists all of its sequence numbers.
		sampleTracker.addWorkPackageErrors();
	}

	/**
	 * Tags are matched by label. An existing tag whose description differs, ignoring case, only
	 * adds a warning. New tags are added only while the package has no errors at all, including
	 * errors from earlier steps.
	 */
	private void addNewTagsToDatabase(TagStore tagStore, WorkPackage wp) throws IOException {

		final List<Tag> tagsToAdd = new ArrayList<>();
		for (Tag importTag : wp.tags) {
			Tag dbTag = tagStore.getDbTagByLabel(importTag.getLabel());
			if (dbTag == null) {
				tagsToAdd.add(importTag);
			}
			else { // check the description
				if (!dbTag.getDescription().equalsIgnoreCase(importTag.getDescription())) {
					wp.warnings.add("Tag[" + importTag.getLabel() + "].Description is '" + importTag.getDescription() + "'\n" + "instead of '" + dbTag.getDescription() + "'");
				}
			}
		}

		if (wp.errors.isEmpty() && !tagsToAdd.isEmpty()) {
			tagStore.addTagsToDatabase(this.importHelper, tagsToAdd);
		}
	}

	/**
	 * Copies the import trial's descriptive fields, layout, plot identity option and summary,
	 * dates, and downloaded id and date, then saves it. Callers read the trial id from the
	 * returned object.
	 */
	private Trial createNewTrialFrom(Trial importTrial) throws IOException {

		final Trial dbTrial = new Trial();
		dbTrial.setTrialName(importTrial.getTrialName());
		dbTrial.setNameForPlot(importTrial.getNameForPlot());
		dbTrial.setNameForColumn(importTrial.getNameForColumn());
		dbTrial.setNameForRow(importTrial.getNameForRow());
		dbTrial.setOrganismType(importTrial.getOrganismType());
		dbTrial.setPlotIdentOption(importTrial.getPlotIdentOption());
		dbTrial.setPlotIdentSummary(importTrial.getPlotIdentSummary());
		dbTrial.setTraitNameStyle(importTrial.getTraitNameStyle());
		dbTrial.setTrialAcronym(importTrial.getTrialAcronym());
		dbTrial.setTrialLayout(importTrial.getTrialLayout());
		dbTrial.setTrialNote(importTrial.getTrialNote());
		dbTrial.setTrialPlantingDate(importTrial.getTrialPlantingDate());
		dbTrial.setTrialType(importTrial.getTrialType());
		dbTrial.setTrialEndDate(importTrial.getTrialEndDate());
		dbTrial.setIdDownloaded(importTrial.getIdDownloaded());
		dbTrial.setDateDownloaded(importTrial.getDateDownloaded());

		kdsmartDatabase.saveTrial(dbTrial, false);
		return dbTrial;
	}


	/**
	 * Creates, for the database trial, each import plot attribute whose name is absent from the
	 * database ignoring case, keeping the import's spelling. Import {Rep, Block} against database
	 * {rep} creates only Block. Two import attributes that differ only in case collapse to the
	 * later one.
	 */
	private void addNewTrialPlotAttributes(TrialInfo importTrialInfo,
			TrialInfo dbTrialInfo, List<PlotAttribute> newPlotAttributes) throws CreateItemException {

		Map<String,PlotAttribute> import_paByLowcaseName = new HashMap<>();
		for (PlotAttribute pa : importTrialInfo.plotAttributes) {
			import_paByLowcaseName.put(pa.getPlotAttributeName().toLowerCase(), pa);
		}

		for (PlotAttribute pa : dbTrialInfo.plotAttributes) {
			import_paByLowcaseName.remove(pa.getPlotAttributeName().toLowerCase());
		}

		for (PlotAttribute pa : import_paByLowcaseName.values()) {
			PlotAttribute newpa = new PlotAttribute();
			newpa.setTrialId(dbTrialInfo.trial.getTrialId());
			newpa.setPlotAttributeName(pa.getPlotAttributeName());

			itemConsumerHelper.createNewItemInDatabase(PlotAttribute.class, newpa);
			newPlotAttributes.add(newpa);
			dbTrialInfo.plotAttributes.add(newpa);
		}
	}

	/**
	 * An empty range against a non-empty one is an error, and the database range is kept. Two
	 * empty ranges also keep the database range, while two non-empty ranges are merged: 1..50 and
	 * 40..120 give a range bounded by 1 and 120.
	 */
	private IntRange checkRange(IntRange imRange, IntRange dbRange, String errmsg, List<String> errors) {
		IntRange result = dbRange;
		if (imRange.isEmpty() != dbRange.isEmpty()) {
			errors.add(errmsg);
		}
		else {
			if (!imRange.isEmpty()) {
				result = combine(imRange, dbRange);
			}
		}
		return result;
	}

	/**
	 * Adds the smaller of the two minimums and the larger of the two maximums to a fresh IntRange.
	 * Ranges 1..10 and 20..30 therefore yield one range bounded by 1 and 30.
	 */
	private IntRange combine(IntRange r1, IntRange r2) {
		IntRange result = new IntRange();
		result.add(Math.min(r1.getMinimum(), r2.getMinimum()));
		result.add(Math.max(r1.getMaximum(), r2.getMaximum()));
		return result;
	}

}
