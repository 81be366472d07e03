/*
 * Provides the shared behaviour of the KDSmart database implementations, with subclasses supplying
 * storage access through the abstract visit, notify and factory methods. CSV imports of tags,
 * traits, specimens and trials all follow the same path: scan the heading line through a
 * CsvImportDefinition, check required and duplicate headings, feed the remaining lines to an item
 * consumer, write what the consumer collected (sometimes inside doBatch), close the parsed heading
 * info and fire change notifications. Export wraps this database in a TrialExportHelper adapter
 * that TrialDetailsExporter calls back into. collectPlotsFor builds an in-memory trial by visiting
 * plots, trait instances, samples, media records and plot attribute values in a fixed order. Plot
 * visit lists are kept as files beside the database file, and demo data is rebuilt by clearing all
 * tables and constructing records inside one batch.
 */
package com.evlarix.kdsmart.db;

import android.content.Context;
import android.util.Log;

import com.evlarix.android.CancelChecker;
import com.evlarix.kdsmart.db.csvio.CsvImportDefinition;
import com.evlarix.kdsmart.db.csvio.CsvImportException;
import com.evlarix.kdsmart.db.csvio.FileImportDataProvider;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading;
import com.evlarix.kdsmart.db.csvio.ImportDataProviderFactory;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.MissingHeadersException;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.csvio.PlotIdentCollector;
import com.evlarix.kdsmart.db.demo.DemoDataFactory;
import com.evlarix.kdsmart.db.demo.DemoEntityFactory;
import com.evlarix.kdsmart.db.entities.MediaFileRecord;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TagBundle;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.evlarix.kdsmart.db.ormlite.KDSmartDatabaseUpgrader;
import com.evlarix.kdsmart.db.ormlite.sqlentities.TagPlotUse;
import com.evlarix.kdsmart.db.util.CommentImportItemConsumer;
import com.evlarix.kdsmart.db.util.CreateItemException;
import com.evlarix.kdsmart.db.util.ExportOutputHelper;
import com.evlarix.kdsmart.db.util.GsonDumper;
import com.evlarix.kdsmart.db.util.GsonLoader;
import com.evlarix.kdsmart.db.util.ItemConsumerHelper;
import com.evlarix.kdsmart.db.util.NoopUnscoredSamplesEmitter;
import com.evlarix.kdsmart.db.util.ProgressReporter;
import com.evlarix.kdsmart.db.util.ProgressUpdater;
import com.evlarix.kdsmart.db.util.SampleOrder;
import com.evlarix.kdsmart.db.util.SpecimenImportItemConsumer;
import com.evlarix.kdsmart.db.util.TraitImportItemConsumer;
import com.evlarix.kdsmart.db.util.TraitImportTransactions;
import com.evlarix.kdsmart.db.util.TrialAddon;
import com.evlarix.kdsmart.db.util.TrialDetailsExporter;
import com.evlarix.kdsmart.db.util.TrialExportHelper;
import com.evlarix.kdsmart.db.util.TrialImportPlotItemConsumer;
import com.evlarix.kdsmart.db.util.UnscoredSampleEmitter;
import com.evlarix.kdsmart.db.util.Util;
import com.evlarix.kdsmart.db.util.WhyMissing;
import com.evlarix.kdsmart.entity.TraitInstanceStore;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.kdsmart.scoring.PlotVisitListInfo;
import com.evlarix.kdsmart.util.DurationTimer;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import net.privozo.util.StringUtil;

import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;

/**
 * Common code for all KDSmartDatabase implementations.
 */
public abstract class AbstractKDSmartDatabase implements KDSmartDatabase {

    /**
     * Returned by getDatabaseName and also used directly as the log tag in several places.
     */
    protected final String databaseName;

    /**
     * Its parent directory is where the PlotVisitList-N.txt files are written, listed and deleted.
     */
    private final File databaseFile;

    /**
     * Guaranteed by the constructor to be an existing directory once construction succeeds.
     */
    private final File mediaStorageDir;

    /**
     * Only the media directory is checked here; the database file is stored as given. An existing
     * directory is accepted unchanged, a missing one is created with any parents, and an existing
     * non-directory path or a failed mkdirs raises IOException.
     */
    public AbstractKDSmartDatabase(String name, File databaseFile, File mediaStorageDir) throws IOException {
        this.databaseName = name;
        this.databaseFile = databaseFile;

        this.mediaStorageDir = mediaStorageDir;
        // The exists() test is needed to tell "path is a plain file" apart from "path is absent",
        // because isDirectory() is false in both cases.
        if (! mediaStorageDir.isDirectory()) {
            if (mediaStorageDir.exists()) {
                throw new IOException("Not a directory: " + mediaStorageDir.getPath());
            }
            if (! mediaStorageDir.mkdirs()) {
                throw new IOException("Unable to establish " + mediaStorageDir.getPath());
            }
        }
    }

    @Override
    public String getDatabaseName() { return databaseName; }

    @Override
    public File getDatabaseFile() { return databaseFile; }

    @Override
    public File getMediaStorageDir() { return mediaStorageDir; }

    /**
     * Default no-op; subclasses holding resources can override.
     */
    @Override
    public void shutdown() {
        // Do nothing
    }

    /**
     * Notification hooks for subclasses to implement; this class itself calls the tag and trait
     * list hooks after imports and the added-or-changed helpers below.
     */
    @Override
    public abstract void notifyTrialChanged(Trial trial);
    @Override
    public abstract void notifyTrialAdded(Trial trial);
    protected abstract void notifyTrialsRemoved(Set<Integer> trialIds);
    protected abstract void notifyTrialListChanged(int nChanges);

    protected abstract void notifyTraitChanged(Trait trait);
    protected abstract void notifyTraitAdded(Trait trait);

    /**
     * An id that is null or not positive means the trait had not been stored before, so it is
     * reported as added; for example origTraitId 0 gives notifyTraitAdded, 7 gives
     * notifyTraitChanged.
     */
    protected void notifyTraitAddedOrChanged(Integer origTraitId, Trait trait) {
        if (origTraitId != null && origTraitId.intValue() > 0) {
            notifyTraitChanged(trait);
        } else {
            notifyTraitAdded(trait);
        }
    }
    protected abstract void notifyTraitsRemoved(int[] traitIds);
    protected abstract void notifyTraitListChanged(int nChanges);

    /**
     * Same rule as for traits but on a primitive id: 0 or negative means the tag is new.
     */
    protected void notifyTagAddedOrChanged(int origTagId, Tag tag) {
        if (origTagId <= 0) {
            notifyTagAdded(tag);
        } else {
            notifyTagChanged(tag);
        }
    }
    protected abstract void notifyTagChanged(Tag tag);
    protected abstract void notifyTagAdded(Tag tag);
    protected abstract void notifyTagsRemoved(int[] tagIds);
    protected abstract void notifyTagListChanged(int nChanges);

    /**
     * Only stored and reported back in this class; subclasses may read it since it is protected.
     */
    protected boolean verboseMode = false;

    @Override
    public void setVerboseMode(boolean b) {
        this.verboseMode = b;
    }

    @Override
    public boolean isVerboseMode() { return verboseMode; }

    /**
     * Delete all data from all tables in the database.
     *
     * @throws DatabaseConstructionException
     */
    protected abstract void clearOutAllDatabaseTables() throws DatabaseConstructionException;

    /**
     * Called by doTimedRecordConstruction each time demo data is generated, so each run gets a
     * fresh factory.
     */
    protected abstract DemoEntityFactory createDemoEntityFactory();

    /**
     * Positive ids are valid; null, zero and negative ids are not, matching the "not yet stored"
     * rule used by the notify helpers.
     */
    @Override
    public boolean isValidTrialId(Integer trialId) {
        return trialId != null && trialId.intValue() > 0;
    }

    @Override
    public boolean isValidTraitId(Integer traitId) {
        return traitId != null && traitId.intValue() > 0;
    }


    @Override
    public final void addMediaFile(SampleGroupChoice sampleGroupChoice,
            Trial trial, Plot plot, Integer specimenNumber, File imageFile)
    throws IOException {
        // Converts the choice to the numeric sample group id stored on the record.
        final int sampleGroupId = KDSmartDbUtil.checkSampleGroupId(sampleGroupChoice);

        MediaFileRecord mfr = new MediaFileRecord();
        mfr.trialId = trial.getTrialId();
        mfr.plotId = plot.getPlotId();
        mfr.setSampleGroupId(sampleGroupId);
        mfr.setSpecimenNumber(specimenNumber);

        // getPath keeps the path as given, so a relative File is recorded as a relative path.
        mfr.setFilePath(imageFile.getPath());

        // The record is handed to addMediaFileRecord without any check that the file exists;
        // existence is checked only when files are read back.
        addMediaFileRecord(mfr);
    }
    /**
     *
     * @param trialId
     * @param plot
     * @param missingFileConsumer receives the reason and the path of each missing media file
     */
    @Override
    public final Map<Integer, List<File>>
    getMediaFilesBySpecimenNumber(SampleGroupChoice sampleGroupChoice,
                                         int trialId, Plot plot,
                                         final Closure<Pair<WhyMissing, String>> missingFileConsumer)
    throws IOException
    {
        // Groups the readable files of one plot by specimen number; each file appears in its
        // specimen's list in the order the records are visited.
        final Map<Integer, List<File>> result = new HashMap<>();

        Closure<MediaFileRecord> visitor = new Closure<MediaFileRecord>() {

            @Override
            public void execute(MediaFileRecord mfr) {
                File f = new File(mfr.filePath);
                // A record whose path is absent is reported as FILE_NOT_FOUND, one that exists but
                // is not a regular file (for example a directory) as NOT_A_FILE; neither is put
                // into the result.
                if (f.exists()) {
                    if (f.isFile()) {
                        List<File> list = result.get(mfr.specimenNumber);
                        if (list == null) {
                            list = new ArrayList<File>();
                            result.put(mfr.specimenNumber, list);
                        }
                        list.add(f);
                    } else {
                        missingFileConsumer.execute(new Pair<>(WhyMissing.NOT_A_FILE, mfr.filePath));
                    }
                } else {
                    missingFileConsumer.execute(new Pair<>(WhyMissing.FILE_NOT_FOUND, mfr.filePath));
                }
            }
        };

        // Passing the plot's id limits the visit to that plot; collectPlotsFor passes null instead
        // to visit every plot of the trial.
        visitMediaFileRecords(sampleGroupChoice, trialId, plot.getPlotId(), visitor);

        return result;
    }

    protected abstract void visitMediaFileRecords(
            SampleGroupChoice sampleGroupChoice,
            int trialId, Integer plotId,
            Closure<MediaFileRecord> mediaFileRecordVisitor)
    throws IOException;


    /**
     * This form receives the trait map and a flag for calculated traits and is the one
     * collectPlotsFor uses; the calls in getTrialsUsedByTraitId and the export adapter pass a
     * WithTraitOption to an overload instead.
     */
    protected abstract void visitTraitInstancesForTrial(
            int trialId,
            Map<Integer, Trait> traitMap,
            boolean withCalculatedTraits,
            Predicate<TraitInstance> traitInstanceVisitor)
    throws IOException;

    @Override
    public Map<Integer, Set<Trial>> getTrialsUsedByTraitId(Set<Integer> traitIds)
    throws IOException
    {
        // Seeding one empty set per requested id makes every requested id appear in the result,
        // with an empty set when no trial uses that trait.
        final Map<Integer, Set<Trial>> trialsByTraitId = new HashMap<Integer, Set<Trial>>();

        for (Integer trId : traitIds) {
            trialsByTraitId.put(trId, new HashSet<Trial>());
        }

        // Every trait instance of every trial is visited, so the cost grows with the whole
        // database rather than with the number of ids asked for.
        for (final Trial t : getTrials()) {

            Predicate<TraitInstance> visitor = new Predicate<TraitInstance>() {

                @Override
                public boolean evaluate(TraitInstance traitInstance) {
                    Integer traitId = traitInstance.getTraitId();
                    // Instances of traits that were not requested find no set and are ignored.
                    Set<Trial> trials = trialsByTraitId.get(traitId);
                    if (null != trials) {
                        trials.add(t);
                    }
                    // Returning true keeps the visit going so all instances of the trial are seen.
                    return true;
                }
            };

            visitTraitInstancesForTrial(t.getTrialId(),
                    WithTraitOption.ALL_WITHOUT_TRAITS,
                    visitor);
        }

        return trialsByTraitId;
    }


    @Override
    public Map<Integer, Set<Trial>> getTrialsUsedByTagId(int[] tags)
    throws IOException
    {
        // Same seeding as for traits: each requested tag id gets an entry even if it is never
        // used; duplicate ids in the array collapse to one entry.
        final Map<Integer, Set<Trial>> trialsByTagId = new HashMap<Integer, Set<Trial>>();
        for (Integer t : tags) {
            trialsByTagId.put(t, new HashSet<Trial>());
        }

        for (final Trial t : getTrials()) {
            Predicate<TagPlotUse> visitor = new Predicate<TagPlotUse>() {

                @Override
                public boolean evaluate(TagPlotUse tagPlotUse) {
                    Integer tagId = tagPlotUse.getTagId();
                    Set<Trial> trials = trialsByTagId.get(tagId);
                    if (null != trials) {
                        trials.add(t);
                    }
                    return true;
                }
            };

            // Collects the trial into the set of each requested tag id that appears in one of its
            // tag-to-plot uses.
            visitTagsForTrial(t.getTrialId(), visitor);
        }

        return trialsByTagId;
    }


    /**
     * Protected so a subclass can supply a different consumer for trial imports.
     */
    protected TrialImportPlotItemConsumer createTrialImportPlotItemConsumer(
            String trialName,
            Date importMeasuredDateTime,
            Factory<Sample> sampleFactory,
            PlotIdentCollector plotIdentCollector,
            TraitNameStyle traitNameStyle,
            Map<Integer, ImportAsHeading> traitImportAsHeadingByColumnIndex,
            CancelChecker cancelChecker,
            TrialAddon preExistingTrial)
    {

        // The elapsed-days representation follows the schema: databases at or above the upgrader's
        // first EDAYS-as-int version store it as an integer.
        boolean elapsedDaysAsInteger = getDatabaseVersion() >= KDSmartDatabaseUpgrader.FIRST_VERSION_WITH_EDAYS_AS_INT;

        TrialImportPlotItemConsumer tipic = new TrialImportPlotItemConsumer(
                    trialName,
                    elapsedDaysAsInteger,
                    importMeasuredDateTime,
                    sampleFactory,
                    plotIdentCollector,
                    traitNameStyle,
                    traitImportAsHeadingByColumnIndex,
                    cancelChecker,
                    getItemConsumerHelper(),
                    preExistingTrial);

        return tipic;
    }

    @Override
    public Either<ImportError, Integer> importTagsFile(Context context, File file, ProgressReporter progressReporter) {

        // The same helper is used for reading lines, checking existing tags, creating tags and the
        // final notifyCreatedTTT, so it is fetched once.
        final ItemConsumerHelper itemConsumerHelper = getItemConsumerHelper();

        int nChanges=0;
        // Stays null if reading the heading throws, which is why the finally block tests it before
        // closing.
        ParsedHeadingInfo<Tag> phi = null;
        try {
            try {
                phi = CsvImportDefinition.IMPORT_TAGS.readUptoAndScanHeading(
                        new FileImportDataProvider(file));
                // Both the label and the description columns are required; a missing or duplicated
                // heading stops the import before any data line is read.
                ImportError error = checkRequiredHeadings(context, ImportAsHeading.For.IMPORT_TAGS, phi,
                        ImportAsHeading.ImportAs.TAGS_LABEL, ImportAsHeading.ImportAs.TAGS_DESCRIPTION);
                if (error != null) {
                    return Either.left(error);
                }

            } catch (CsvImportException e) {
                // Heading-stage failures carry line number 0 because no line position is known for
                // them.
                return Either.left(
                        new ImportError(0/*lineNumber*/, "Problem Reading Header Line", e));

            } catch (MissingHeadersException e) {
                return Either.left(
                        new ImportError(0/*lineNumber*/, "Missing Headers", e));
            }

            // This consumer only gathers candidate tags keyed by their line number; nothing is
            // written to the database while lines are read.
            CommentImportItemConsumer commentImportItemConsumer = new CommentImportItemConsumer(itemConsumerHelper);

            ImportError importError = phi.readRemainingLines(commentImportItemConsumer, progressReporter);
            if (importError != null) {
                return Either.left(importError);
            }

            // Writing happens only after every line parsed, so a bad line leaves the database
            // untouched.
            Map<Integer, Tag> possibleNewCommentByLineNumber = commentImportItemConsumer.getPossibleNewCommentByLineNumber();
            if (!possibleNewCommentByLineNumber.isEmpty()) {
                List<Tag> okToAddThese = new ArrayList<Tag>();

                // Any conflict with an existing tag rejects the whole file; okToAddThese is used
                // only when no error came back.
                importError = checkNewCommentsAgainstExistingOnesInDatabase(itemConsumerHelper, possibleNewCommentByLineNumber, okToAddThese /*out*/);
                if (importError != null) {
                    return Either.left(importError);
                }

                // On success the right side holds the number of tags created, which becomes
                // nChanges.
                Either<ImportError, Integer> either = addNewCommentsToDatabase(itemConsumerHelper, okToAddThese);
                if (either.isLeft()) {
                    return either;
                } else {
                    nChanges = either.right();
                }
            }
        } finally {
            // Closing in finally covers every return path above, including the early error
            // returns.
            if (phi != null) {
                phi.close();
            }
        }

        // Notifications run after the reader is closed and only when at least one tag was added;
        // an empty file gives Right(0) with no notification.
        if (nChanges > 0) {
            itemConsumerHelper.notifyCreatedTTT();
            notifyTagListChanged(nChanges);
        }
        return Either.right(Integer.valueOf(nChanges));
    }


    /**
     * Splits candidate tags into ones that can be added and errors, working through line numbers
     * in ascending order so that messages come out in file order.
     */
    private ImportError checkNewCommentsAgainstExistingOnesInDatabase(
            ItemConsumerHelper itemConsumerHelper,
            Map<Integer, Tag> possibleNewCommentByLineNumber,
            List<Tag> okToAddThese /*out*/
            )
    {
        List<Pair<Integer, String>> errors = new ArrayList<Pair<Integer, String>>();

        List<Integer> lineNumbers = new ArrayList<Integer>(possibleNewCommentByLineNumber.keySet());
        Collections.sort(lineNumbers);
        for (Integer lineNumber : lineNumbers) {
            Tag newComment = possibleNewCommentByLineNumber.get(lineNumber);

            String newLabel = newComment.getLabel();

            try {
                // All existing comments with the same label are fetched; an empty list means the
                // label is free.
                List<Tag> existing = itemConsumerHelper.getAllComments(newLabel);
                if (existing.isEmpty()) {
                    okToAddThese.add(newComment);
                } else {
                    String errorString = null;
                    for (Tag oldComment : existing) {
                        // The first incompatibility message wins; if every existing tag is
                        // compatible the loop ends with errorString still null.
                        errorString = oldComment.isCompatibleWith(newComment);
                        if (errorString != null) {
                            break;
                        }
                    }
                    // A matching label is an error even when compatible, for example an existing
                    // compatible "Dry" gives "Tag already exists: 'Dry'".
                    if (errorString == null) {
                        errorString = "Tag already exists";
                    }
                    errors.add(new Pair<Integer, String>(lineNumber,
                            errorString + ": '" + newLabel + "'"));
                }

            } catch (IOException e) {
                // A database read failure stops checking at once and reports the line being
                // checked, discarding errors collected so far.
                return new ImportError(lineNumber.intValue(), "Database Error", e);
            }
        }

        if (!errors.isEmpty()) {
            // Errors are joined with newlines, for example "Line#3: Tag already exists: 'Dry'"
            // then "Line#7: ...", and reported with line number 0 since they span several lines.
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Pair<Integer, String> ls : errors) {
                if (!first) {
                    sb.append("\n");
                }
                first = false;
                sb.append("Line#").append(ls.first).append(": ").append(ls.second);
            }
            return new ImportError(0, sb.toString());
        }

        return null;
    }
    /**
     * Creates the given tags inside one doBatch call and returns how many were created or the
     * first error.
     */
    private Either<ImportError, Integer> addNewCommentsToDatabase(
            ItemConsumerHelper itemConsumerHelper,
            List<Tag> newTags)
    {
        // A one-element array acts as a counter the anonymous handler can increment, since
        // captured locals must be effectively final.
        final int[] nChanges = new int[1];
        BatchHandler<ImportError> callable = new BatchHandler<ImportError>() {

            @Override public ImportError call() throws Exception {

                for (Tag comment : newTags) {
                    try {
                        itemConsumerHelper.createNewItemInDatabase(Tag.class, comment);
                        ++nChanges[0];
                    } catch (CreateItemException e) {
                        // Creation stops at the first failing tag; nChanges is not returned on
                        // this path.
                        return new ImportError(0, "Database Problem", e);
                    }
                }
                return null; // OK
            }

            @Override
            public boolean checkSuccess(ImportError ierr) {
                return ierr == null;
            }
        };  // BatchHandler
        ImportError importError = null;
        // The left side carries an exception thrown out of call(); the right side carries the
        // ImportError or null that call() returned.
        Either<Exception, ImportError> either = doBatch(callable);
        if (either.isLeft()) {
            importError = new ImportError(0, "Unexpected Exception", either.left());
        } else {
            importError = either.right();
        }
        if (importError != null) {
            return Either.left(importError);
        }
        return Either.right(nChanges[0]);
    }

    @Override
    public final Either<ImportError, Integer>
    importSpecimensFile(Context context, final File file, final Trial trial, ProgressReporter progressReporter)
    {
        // Unlike the tag and trait imports, no required or duplicate heading check is made before
        // the data lines are read.
        ParsedHeadingInfo<Specimen> phi = null;
        try {
            try {
                phi = CsvImportDefinition.IMPORT_TRIAL_SPECIMENS.readUptoAndScanHeading(
                        new FileImportDataProvider(file));
            } catch (CsvImportException e) {
                return Either.left(
                        new ImportError(0/*lineNumber*/, "Problem Reading Header Line", e));

            } catch (MissingHeadersException e) {
                return Either.left(
                        new ImportError(0/*lineNumber*/, "Missing Headers", e));
            }

            // The consumer creates specimens for the given trial as lines are read and counts
            // them, and the import is not wrapped in doBatch.
            SpecimenImportItemConsumer itemConsumer = new SpecimenImportItemConsumer(trial, getItemConsumerHelper());

            ImportError importError = phi.readRemainingLines(itemConsumer, progressReporter);
            if (importError != null) {
                return Either.left(importError);
            }

            // The count returned is the consumer's specimen count after all lines were read.
            return Either.right(Integer.valueOf(itemConsumer.getSpecimenCount()));

        } finally {
            if (phi != null) {
                phi.close();
            }
        }
    }
    @Override
    public Either<? extends Throwable, Integer> getTagBundles(
            Transformer<TagBundle, Either<? extends Throwable, Boolean>> tagBundleVisitor)
    {
        // Default for implementations without tag bundle support: the visitor is never called and
        // the caller receives the exception on the left.
        return Either.left(new UnsupportedOperationException());
    }

    @Override
    public final <In, Out>
    Pair<String, Long> exportTrialDetails(int databaseVersionForExport,
            SampleGroupChoice sampleGroupChoice,
            TrialExportParams trialExportParams,
            ExportOutputHelper<In, Out> exportOutputHelper,
            UnscoredSampleEmitter unscoredSampleEmitter)
    throws IOException
    {
        // Convenience overload that runs the export with no output-created callback.
        return exportTrialDetails(databaseVersionForExport, sampleGroupChoice,
                trialExportParams, exportOutputHelper, unscoredSampleEmitter, null);
    }

    @Override
    public final <In, Out>
    Pair<String, Long> exportTrialDetails(int databaseVersionForExport,
            SampleGroupChoice sampleGroupChoice,
            TrialExportParams trialExportParams,
            ExportOutputHelper<In, Out> exportOutputHelper,
            UnscoredSampleEmitter unscoredSampleEmitter,
            Closure<Out> onOutfileCreated)
    throws IOException
    {
        // A null emitter is replaced with a no-op so the exporter never has to test for null.
        if (unscoredSampleEmitter == null) {
            unscoredSampleEmitter = new NoopUnscoredSamplesEmitter();
        }

        final TrialExportHelper exportHelper = getKdsmartExportHelperImplementation(databaseVersionForExport);

        // The output name combines the trial name with this device's identifier through the
        // timestamp helper.
        String filename = Util.getTimestampedOutputFileName(
                trialExportParams.trial.getTrialName(), getDeviceIdentifier());

        Pair<Out, Long> outputPair = null;

        // A destination folder URI, when present, takes precedence over the plain destination
        // folder; both branches pass the same remaining parameters.
        if (trialExportParams.destinationFolderUri == null) {
            TrialDetailsExporter exporter = new TrialDetailsExporter(
                    sampleGroupChoice,
                    trialExportParams.trial.getTrialId(),
                    trialExportParams.trial.getTrialPlantingDate(),
                    trialExportParams.destinationFolder,
                    filename,
                    trialExportParams.exportFor,
                    trialExportParams.emitDownloadedId,
                    trialExportParams.useISO8601dateFormatForCSV,
                    exportHelper);
            outputPair = exporter.exportTrialDetails(exportOutputHelper, unscoredSampleEmitter);

        } else {
            TrialDetailsExporter exporter = new TrialDetailsExporter(
                    sampleGroupChoice,
                    trialExportParams.trial.getTrialId(),
                    trialExportParams.trial.getTrialPlantingDate(),
                    trialExportParams.destinationFolderUri,
                    filename,
                    trialExportParams.exportFor,
                    trialExportParams.emitDownloadedId,
                    trialExportParams.useISO8601dateFormatForCSV,
                    exportHelper);
            outputPair = exporter.exportTrialDetails(exportOutputHelper, unscoredSampleEmitter);
        }

        // The returned name comes from the output helper applied to the exporter's output object,
        // paired with the exporter's Long result.
        String name = exportOutputHelper.getName(outputPair.first);

        // The callback, when given, receives the output object only after the export has finished.
        if (onOutfileCreated != null) {
            onOutfileCreated.execute(outputPair.first);
        }
        return new Pair<>(name, outputPair.second);
    }

    /**
     * Adapts this database to the TrialExportHelper interface used by TrialDetailsExporter; every
     * call is forwarded to this instance except the database version, which reports the version
     * requested for the export rather than getDatabaseVersion().
     */
    private TrialExportHelper getKdsmartExportHelperImplementation(final int databaseVersionForExport) {
        TrialExportHelper exportHelper = new TrialExportHelper() {

            @Override
            public int getKdsmartVersionCode() {
                return AbstractKDSmartDatabase.this.getKdsmartVersionCode();
            }

            @Override
            public int getDatabaseVersion() {
                return databaseVersionForExport;
            }

            @Override
            public TrialInfo getTrialInfo(int trialId)
            throws IOException {
                return AbstractKDSmartDatabase.this.getTrialInfo(trialId);
            }

            @Override
            public Iterable<Trait> getTraits()
            throws IOException {
                return AbstractKDSmartDatabase.this.getTraits();
            }

            @Override
            public void visitSamplesForTrial(
                    SampleGroupChoice sampleGroupChoice,
                    int trialId,
                    SampleOrder sampleOrder,
                    TrialItemVisitor<Sample> sampleTrialItemVisitor)
            throws IOException {
                AbstractKDSmartDatabase.this.visitSamplesForTrial(
                        sampleGroupChoice, trialId, sampleOrder, sampleTrialItemVisitor);
            }

            @Override
            public  Map<Integer, List<File>>
            getMediaFilesBySpecimenNumber(SampleGroupChoice sampleGroupChoice, int trialId, Plot plot,
                    Closure<Pair<WhyMissing, String>> missingFileConsumer)
                    throws IOException {
                return AbstractKDSmartDatabase.this.getMediaFilesBySpecimenNumber(
                        sampleGroupChoice, trialId, plot, missingFileConsumer);
            }

            @Override
            public Either<? extends Throwable, Boolean> visitPlotsForTrial(int trialId,
                    TrialItemVisitor<Plot> visitor) {
                // Plots are always visited from the KDSmart sample group with plot attributes,
                // whatever sample group choice was given to the export.
                return AbstractKDSmartDatabase.this.visitPlotsForTrial(trialId,
                        SampleGroupChoice.KDSMART_SAMPLE_GROUP,
                        WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES,
                        visitor);
            }

            @Override
            public Either<? extends Throwable, Boolean> visitPlotAttributeValuesForTrial(
                    int trialId, TrialItemVisitor<PlotAttributeValue> visitor) {
                return AbstractKDSmartDatabase.this.visitPlotAttributeValuesForTrial(
                        trialId, visitor);
            }

            @Override
            public void visitTraitInstancesForTrial(int trialId,
                    boolean withCalculatedTraitInstances,
                    Predicate<TraitInstance> traitInstanceVisitor)
            throws IOException {
                // true selects ALL_WITH_TRAITS and false selects ONLY_NON_CALC_TRAITS.
                AbstractKDSmartDatabase.this.visitTraitInstancesForTrial(
                        trialId,
                        (withCalculatedTraitInstances ?
                                WithTraitOption.ALL_WITH_TRAITS
                                : WithTraitOption.ONLY_NON_CALC_TRAITS),
                        traitInstanceVisitor);
            }

            @Override
            public void visitSpecimensForTrial(int trialId, Predicate<Specimen> visitor)
            throws IOException {
                AbstractKDSmartDatabase.this.visitSpecimensForTrial(trialId, visitor);
            }

            @Override
            public void visitComments(Closure<Tag> commentVisitor)
            throws IOException {
                // Comments are loaded into a list first and then handed to the visitor one by one.
                List<Tag> tags = AbstractKDSmartDatabase.this.getComments();
                for (Tag c : tags) {
                    commentVisitor.execute(c);
                }
            }
        };
        return exportHelper;
    }

    @Override
    public final PlotsAndTraitInstances collectPlotsFor(Trial trial, SampleGroupChoice sampleGroupChoice,
            WithPlotAttributesOption withPlotAttributes,
            ProgressUpdater progressUpdater)
    throws IOException {
        // Defaults the trait option to ONLY_NON_CALC_TRAITS.
        return collectPlotsFor(trial, sampleGroupChoice,
                withPlotAttributes, WithTraitOption.ONLY_NON_CALC_TRAITS, progressUpdater);
    }

    /**
     * Builds the trial in memory in a fixed order: plots first, then trait instances, then samples
     * attached to their plots, then a sort of each plot's samples, media files and finally plot
     * attribute values; the later steps rely on plotById filled by the first.
     */
    @Override
    public final PlotsAndTraitInstances
    collectPlotsFor(Trial trial, SampleGroupChoice sampleGroupChoice,
            WithPlotAttributesOption withPlotAttributes,
            WithTraitOption withTraitOption,
            ProgressUpdater progressUpdater)
    throws IOException
    {
        // The result is seeded with the full trait map, which is then passed to the trait instance
        // visit and the sort.
        final PlotsAndTraitInstances result = new PlotsAndTraitInstances(getTraitMap());

        int trialId = trial.getTrialId();

        final Map<Integer, Plot> plotById = new HashMap<>();

        // Counts plots for the progress bar and stops the visit as soon as a cancel is requested.
        TrialItemVisitor<Plot> plotVisitor = new TrialItemVisitor<Plot>(){

            int count=0;

            @Override
            public void setExpectedItemCount(int nPlots) {
                // The expected item count reported by the visit becomes the maximum for this
                // progress section.
                progressUpdater.setMax(nPlots);
            }

            @Override
            public boolean consumeItem(Plot plot)
            throws IOException {
                result.addPlot(plot);
                plotById.put(plot.getPlotId(), plot);
                ++count;
                progressUpdater.setProgress(count);
                return ! progressUpdater.isCancelRequested();
            }
        };

        progressUpdater.startProgressSection(getMessageText(MessageId.GATHERING_PLOTS));
        // A failure comes back on the left side of the Either rather than as a thrown exception.
        Either<? extends Throwable, Boolean> either = visitPlotsForTrial(
                trialId,
                sampleGroupChoice,
                withPlotAttributes,
                plotVisitor);
        // An IOException is rethrown unchanged; any other Throwable is wrapped so callers only
        // need to handle IOException.
        if (! either.isRight())  {
            Throwable error = either.left();
            if (error instanceof IOException) {
                throw (IOException) error;
            } else {
                throw new IOException(error);
            }
        }
        progressUpdater.startProgressSection(getMessageText(MessageId.GATHERING_SAMPLES));
        // Every trait instance is accepted; returning true never stops the visit.
        Predicate<TraitInstance> traitInstanceVisitor = new Predicate<TraitInstance>() {
            @Override
            public boolean evaluate(TraitInstance ti) {
                result.addTraitInstance(ti);
                return true;
            }
        };
        // includesCALC decides whether calculated trait instances are included.
        visitTraitInstancesForTrial(trialId, result.traitMap,
                withTraitOption.includesCALC(), traitInstanceVisitor);

        TrialItemVisitor<Sample> sampleVisitor = new TrialItemVisitor<Sample>() {
            int count=0;
            @Override
            public void setExpectedItemCount(int max) {
                progressUpdater.setMax(max);
            }

            @Override
            public boolean consumeItem(Sample sample) throws IOException {
                // A sample whose plot was not gathered is logged and skipped but still counted in
                // progress.
                Plot plot = plotById.get(sample.getPlotId());
                if (plot == null) {
                    Log.w("Database",
                            "missing Plot#" +sample.getPlotId());
                } else {
                    try {
                        plot.addSample(sample);
                    } catch (IllegalStateException | IllegalArgumentException e) {
                        throw new IOException(e);
                    }
                }
                ++count;
                progressUpdater.setProgress(count);
                return ! progressUpdater.isCancelRequested();
            }
        };

        visitSamplesForTrial(sampleGroupChoice, trialId, SampleOrder.ALL_UNORDERED, sampleVisitor);

        // Must come after both trait instances and samples are loaded, because the comparator is
        // built from the collected trait instances.
        sortPlotSamplesByTraitInstanceSortOrder(result);

        Closure<MediaFileRecord> mediaFileRecordVisitor = new Closure<MediaFileRecord>() {

            @Override
            public void execute(MediaFileRecord mediaFileRecord) {
                Plot plot = plotById.get(mediaFileRecord.plotId);
                if (plot == null) {
                    Log.w("Database",
                            "missing Plot#" +mediaFileRecord.plotId);

                } else {
                    plot.addMediaFile(
                            mediaFileRecord.specimenNumber,
                            new File(mediaFileRecord.filePath));
                }
            }
        };
        // A null plot id visits media records for every plot of the trial; unlike
        // getMediaFilesBySpecimenNumber, files are attached without checking that they exist.
        visitMediaFileRecords(sampleGroupChoice, trialId, null, mediaFileRecordVisitor);

        // Attribute values are fetched one plot at a time, and only when the trial defines at
        // least one plot attribute.
        List<PlotAttribute> plotAttributes = getAllPlotAttributesForTrial(trialId);
        if (!plotAttributes.isEmpty()) {
            Map<Integer, PlotAttribute> attributeById = new HashMap<>();
            for (PlotAttribute pa : plotAttributes) {
                attributeById.put(pa.getPlotAttributeId(), pa);
            }
            for (Plot plot : plotById.values()) {
                plot.plotAttributeValues =
                        getPlotAttributeValues(trialId, plot.getPlotId());

                for (PlotAttributeValue pav : plot.plotAttributeValues) {
                    PlotAttribute pa = attributeById.get(pav.getAttributeId());
                    // A value whose attribute definition is missing gets a placeholder name, for
                    // example attribute id 12 becomes "PlotAttr#12".
                    pav.plotAttributeName = pa == null ? "PlotAttr#" + pav.getAttributeId()
                            : pa.getPlotAttributeName();
                }
            }
        }

        return result;
    }

    /**
     * Builds a TraitInstanceStore from all collected instances to obtain the scoring sort order
     * comparator, logs any sort order warnings it reports, and re-sorts the samples of every plot
     * with that comparator.
     */
    private void sortPlotSamplesByTraitInstanceSortOrder(PlotsAndTraitInstances plotsAndTraitInstances) {
        List<Pair<Integer, String>> warnings = new ArrayList<>();
        TraitInstanceStore traitInstanceStore = new TraitInstanceStore(
                plotsAndTraitInstances.traitMap,
                plotsAndTraitInstances.traitInstanceById.values(),
                true,
                warnings);
        if (!warnings.isEmpty()) {
            Log.w(getDatabaseName(), "Encountered " + warnings.size() +
                    " incorrectly set TraitInstance sortOrders:");
            for (Pair<Integer, String> s : warnings) {
                // Each warning pair holds the offending sort order and a text describing where it
                // was set.
                Log.w(getDatabaseName(), "Sort Order="+s.first + " set in " + s.second);
            }
        }
        for (Plot plot : plotsAndTraitInstances.plots) {
            plot.sortSamplesUsing(traitInstanceStore.getScoringSortOrderComparator());
        }
    }

    /**
     * Runs two checks on a scanned heading line: required headings first, then duplicates among
     * all headings defined for forWhat, returning the first problem found or null when both pass;
     * a null requiredHeadings array skips the first check.
     */
    public static ImportError checkRequiredHeadings(Context context,
            ImportAsHeading.For forWhat,
            ParsedHeadingInfo<?> phi,
            ImportAsHeading.ImportAs... requiredHeadings)
    {
        if (requiredHeadings != null) {
            List<String> missing = new ArrayList<>();
            for (ImportAsHeading.ImportAs required : requiredHeadings) {
                List<ImportAsHeading> importAsHeadings = phi.getImportAsHeadings(required);
                if (importAsHeadings.isEmpty()) {
                    String heading = required.getString(context);
                    missing.add(heading);
                }
            }
            if (! missing.isEmpty()) {
                // One missing heading gives "Missing required heading: X"; several give "Missing
                // required headings: X,Y", using the context to get each heading's display string.
                if (missing.size() == 1) {
                    return new ImportError(phi.getHeadingLineNumber(), "Missing required heading: " + missing.get(0));
                }

                return new ImportError(phi.getHeadingLineNumber(), "Missing required headings: " + StringUtil.join(",", missing));
            }
        }
        List<String> duplicates = new ArrayList<>();
        List<ImportAsHeading.ImportAs> importAsList = ImportAsHeading.ImportAs.collect(forWhat);
        for (ImportAsHeading.ImportAs ias : importAsList) {
            List<ImportAsHeading> list = phi.getImportAsHeadings(ias);
            // A heading kind mapped by more than one column counts as a duplicate, for example two
            // columns both read as the trait name.
            if (list.size() > 1) {
                duplicates.add(ias.getString(context));
            }
        }
        if (!duplicates.isEmpty()) {
            return new ImportError(phi.getHeadingLineNumber(),
                    "Duplicate headings: " + StringUtil.join(",", duplicates));
        }
        return null;
    }

    @Override
    public final Either<ImportError, TraitImportTransactions>
    importTraitsFile(Context context, File file, ProgressReporter progressReporter) {

        // Fetched once and used for parsing, creation and update of traits.
        final ItemConsumerHelper itemConsumerHelper = getItemConsumerHelper();

        TraitImportTransactions traitTransactions = null;

        ParsedHeadingInfo<Trait> phi = null;

        try {
            try {
                phi = CsvImportDefinition.IMPORT_TRAITS.readUptoAndScanHeading(
                        new FileImportDataProvider(file));
                // Only the trait name heading is required; duplicates of any trait-import heading
                // are also rejected.
                ImportError error = checkRequiredHeadings(context, ImportAsHeading.For.IMPORT_TRAITS, phi,
                        ImportAsHeading.ImportAs.TRAITS_TRAIT_NAME);
                if (error != null) {
                    return Either.left(error);
                }

            } catch (CsvImportException e) {
                return Either.left(
                        new ImportError(0/*lineNumber*/, "Problem Reading Header Line", e));

            } catch (MissingHeadersException e) {
                return Either.left(
                        new ImportError(0/*lineNumber*/, "Missing Headers", e));
            }

            // The consumer decides per line whether the trait is new or an update, collecting both
            // lists without writing.
            TraitImportItemConsumer traitImportItemConsumer = new TraitImportItemConsumer(getDatabaseName(), itemConsumerHelper);

            ImportError importError = phi.readRemainingLines(traitImportItemConsumer, progressReporter);
            if (importError != null) {
                return Either.left(importError);
            }
            traitTransactions = traitImportItemConsumer.getTraitTransactions();

            // New traits are created first, then updates are applied, one item at a time and
            // outside doBatch; the first failure returns an error and later items are not
            // attempted.
            if (! traitTransactions.traitsToBeAdded.isEmpty()) {
                for (Trait t : traitTransactions.traitsToBeAdded ) {
                    try {
                        itemConsumerHelper.createNewItemInDatabase(Trait.class, t);
                    } catch (CreateItemException e) {
                        return Either.left(new ImportError(0, "Database Problem", e));
                    }
                }
            }
            if (! traitTransactions.traitsToBeUpdated.isEmpty()) {
                for (Trait t : traitTransactions.traitsToBeUpdated ) {
                    try {
                        itemConsumerHelper.updateItemInDatabase(Trait.class, t);
                    }  catch (IOException e) {
                        return Either.left(new ImportError(0, "Database Problem", e));
                    }
                }
            }

            return Either.right(traitTransactions);

        } finally {
            // The reader is closed on every path, including the early error returns.
            if (phi != null) {
                phi.close();
            }

            // traitTransactions is set only when every line parsed, so a heading or line error
            // sends no notification; once set, notification runs even if a later write returned an
            // error.
            if (traitTransactions != null) {
                // The count is the number of planned additions plus planned updates, for example 3
                // new and 2 updated give 5.
                int nChanges = traitTransactions.traitsToBeAdded.size() + traitTransactions.traitsToBeUpdated.size();
                notifyTraitListChanged(nChanges);
            }
        }
    }

    /**
     * The caller has already scanned the heading into phi and keeps ownership of it; this method
     * reads the remaining lines, finishes a new trial's setup and saves it.
     */
    @Override
    public Either<ImportError, TrialImportPlotItemConsumer>
    importTrialOnBackGroundThread(String trialName,
            Date importMeasuredDateTime,
            Factory<Sample> sampleFactory,
            PlotIdentCollector plotIdentCollector,
            TraitNameStyle traitNameStyle,
            final ParsedHeadingInfo<Plot> phi,
            final CancelChecker cancelChecker,
            final ProgressReporter progressReporter,
            final TrialAddon trialAddon)
    {
        // Plot and specimen trait columns are indexed by column position so the consumer can map
        // each cell of a data line to its trait heading.
        Map<Integer, ImportAsHeading> traitImportAsHeadingByColumnIndex = new HashMap<>();
        for (ImportAsHeading iashdg : phi.getImportAsHeadings(ImportAsHeading.ImportAs.TRAIT_FOR_PLOT,
                ImportAsHeading.ImportAs.TRAIT_FOR_SPECIMEN)) {
            traitImportAsHeadingByColumnIndex.put(iashdg.headingColumnIndex, iashdg);
        }

        final TrialImportPlotItemConsumer trialImportPlotItemConsumer = createTrialImportPlotItemConsumer(
                trialName,
                importMeasuredDateTime,
                sampleFactory,
                plotIdentCollector,
                traitNameStyle,
                traitImportAsHeadingByColumnIndex,
                cancelChecker,
                trialAddon);

        // Reading all data lines happens inside one doBatch call; a null ImportError counts as
        // success.
        BatchHandler<ImportError> callable = new BatchHandler<ImportError>() {

            @Override
            public ImportError call() throws Exception {
                return phi.readRemainingLines(trialImportPlotItemConsumer, progressReporter);
            }

            @Override
            public boolean checkSuccess(ImportError ierr) {
                return ierr == null;
            }
        };

        ImportError importError = null;
        // A thrown exception becomes an "Unexpected Exception" error, while a returned ImportError
        // is passed back unchanged.
        Either<Exception, ImportError> either = doBatch(callable);
        if (either.isLeft()) {
            importError = new ImportError(0, "Unexpected Exception", either.left());
        } else {
            importError = either.right();
        }

        if (importError != null) {
            return Either.left(importError);
        }

        ImportTrialResult importTrialResult = trialImportPlotItemConsumer.getImportTrialResult();

        // The follow-up steps only apply when a new trial was created; importing into an existing
        // trial skips them and goes straight to notification.
        if (! trialImportPlotItemConsumer.getTrialAddon().hasPreExistingTrial()) {
            // No trial object means no data line produced one; the error carries the total CSV
            // line count.
            if (importTrialResult.trial == null) {
                return Either.left(
                        new ImportError(phi.getTotalCsvLineCount(), "No data lines found"));
            }

            PlotIdentSummary summary = plotIdentCollector.getPlotIdentSummary();
            PlotIdentOption plotIdentOption = PlotIdentOption.create(summary);
            // A trial whose lines give neither X/Y coordinates nor plot ids cannot identify its
            // plots, so the import is refused.
            if (PlotIdentOption.NO_X_Y_OR_PLOT_ID == plotIdentOption) {
                return Either.left(
                        new ImportError(0, "No Plot Identification Available (check X,Y values)"));
            }
            importTrialResult.trial.setPlotIdentSummary(summary);
            importTrialResult.trial.setPlotIdentOption(plotIdentOption);

            // The layout starts at the lowest plot id and uses the integer square root of the
            // range size as the run length, for example a range size of 100 gives run length 10; a
            // size of 0 gives 0 and leaves the run length unchanged.
            if (! summary.hasXandY() && ! summary.plotIdentRange.isEmpty()) {
                // Without X and Y, base the TrialLayout on the range of plot ids
                TrialLayout tl = importTrialResult.trial.getTrialLayout();
                tl.setOriginPlotId(summary.plotIdentRange.getMinimum());
                int runLength = (int) Math.sqrt(summary.plotIdentRange.getRangeSize());
                if (runLength > 0) {
                    tl.setRunLength(runLength);
                }
            }

            try {
                // The summary, option and layout set above are persisted by this save; a failure
                // is reported as an import error.
                saveTrial(importTrialResult.trial, null, false);
            } catch (IOException e) {
                return Either.left(
                        new ImportError(0, "Unable to update Trial", e));
            }

            Log.i(getDatabaseName(),
                    "Created " + importTrialResult.plotCount + " Plots, "
                    + importTrialResult.plotSampleCount + " Plot Samples, "
                    + importTrialResult.specimenSampleCount + " Specimen Samples");
        }

        // Runs for both new and pre-existing trials, after the trial has been saved when it is
        // new.
        trialImportPlotItemConsumer.notifyCreatedTTT();

        return Either.right(trialImportPlotItemConsumer);
    }

    /**
     * Accepts only names of the form PlotVisitList-<digits>.txt, for example PlotVisitList-12.txt
     * but not PlotVisitList-x.txt or PlotVisitList-12.txt.bak.
     */
    public static final FileFilter PLOT_VISIT_LIST_FILE_FILTER = new FileFilter() {
        Pattern pattern = Pattern.compile("^" + Pattern.quote("PlotVisitList-")
                        + "\\d+" + Pattern.quote(".txt") + "$");
        @Override
        public boolean accept(File file) {
            return pattern.matcher(file.getName()).matches();
        }
    };

    /**
     * One file per trial id, placed in the same directory as the database file.
     */
    private File getPlotVisitListFile(int trialId) {
        return new File(getDatabaseFile().getParentFile(),
                "PlotVisitList-" + trialId + ".txt");
    }

    /**
     * Deletes every plot visit list file beside the database file; listFiles returns null when the
     * directory cannot be listed, and a failed delete is not reported.
     */
    protected void removeAllPlotVisitListInfos() {
        File[] pvlFiles = getDatabaseFile().getParentFile().listFiles(PLOT_VISIT_LIST_FILE_FILTER);
        if (pvlFiles != null) {
            for (File f : pvlFiles) {
                Log.d("AbstractKDSdb", "deleting " + f.getPath());
                f.delete();
            }
        }
    }

    @Override
    public PlotVisitListInfo getPlotVisitListInfo(int trialId) throws IOException {
        File file = getPlotVisitListFile(trialId);

        GsonLoader loader = new GsonLoader();
        // The file for the trial is read back into a PlotVisitList info object by the JSON loader.
        return loader.loadEntityFromFile(file, PlotVisitListInfo.class);
    }

    @Override
    public void removePlotVisitListInfo(int trialId) {
        File file = getPlotVisitListFile(trialId);
        // Removing a file that does not exist is silently accepted; a failed delete is only
        // logged.
        if (file.exists()) {
            if (! file.delete()) {
                Log.w("Database", "Unable to remove file " + file.getPath());
            }
        }
    }

    @Override
    public void savePlotVisitListInfo(PlotVisitListInfo info) throws IOException {
        // A null info is ignored; otherwise the file named from info.trialId is written, replacing
        // any earlier list for that trial.
        if (info != null) {
            GsonDumper dumper = new GsonDumper();
            dumper.dumpToFile(getPlotVisitListFile(info.trialId), info);
        }
    }

    /**
     * Clears every table and rebuilds demo data inside one batch, reporting timings; any failure
     * during construction is logged and rethrown as DatabaseConstructionException.
     */
    @Override
    public void populateWithDemoData(boolean generateTraitValues,
            final ProgressUpdater progressUpdater)
    throws DatabaseConstructionException {

        progressUpdater.startProgressSection(getMessageText(MessageId.CLEARING_TABLES));

        // Runs before the try block, so a failure here propagates directly without a timer report.
        clearOutAllDatabaseTables();

        final DurationTimer timer = new DurationTimer();

        Exception error = null;
        try {
            progressUpdater.startProgressSection(getMessageText(MessageId.CONSTRUCTING_TRIALS));

            BatchHandler<IOException> callable = new BatchHandler<IOException>() {

                @Override
                public IOException call() throws Exception {
                    return doTimedRecordConstruction(timer, generateTraitValues, progressUpdater);
                }

                @Override
                public boolean checkSuccess(IOException e) {
                    return e == null;
                }
            };

            // Both an exception thrown by the batch and an IOException returned by it end up in
            // error and are handled the same way in finally.
            Either<Exception, IOException> either = doBatch(callable);
            if (either.isLeft()) {
                error = either.left();
            } else {
                error = either.right();
            }

        } finally {
            // The timer report labels the run with the error message or with "[Ok]".
            if (error != null) {
                timer.report(getDatabaseName() + " [" + error.getMessage() + "]");
                Log.e(databaseName, "populateWithDemoData", error);

                throw new DatabaseConstructionException(error);

            } else {
                timer.report(getDatabaseName()+" [Ok]");
            }
        }
    }

    protected abstract ImportDataProviderFactory getImportDataProviderFactory();

    /**
     * Creates comments, then traits, then trials, recording a timer entry after each step, and
     * returns any IOException instead of throwing it so the batch handler can judge success from
     * the returned value.
     */
    private IOException doTimedRecordConstruction(DurationTimer timer, boolean generateTraitValues, final ProgressUpdater progressUpdater) {
        try {
            DemoEntityFactory entityFactory = createDemoEntityFactory();
            DemoDataFactory ddf = new DemoDataFactory(entityFactory,
                    getImportDataProviderFactory(),
                    generateTraitValues);

            // Restarting here keeps factory setup out of the recorded timings.
            timer.resetStart();

            ddf.addTags();
            timer.record("Create Comments");

            ddf.addTraits();
            timer.record("Create Traits");

            DemoDataFactory.DemoDataTrialConsumer trialConsumer =
                    new MyDemoDataTrialConsumer(entityFactory, progressUpdater);

            ddf.addTrials(trialConsumer);

            timer.record("Create Trials");

            return null;
        } catch (IOException e) {
            return e;
        }
    }

    /**
     * Writes the records of each demo trial produced by the demo data factory: trial attributes,
     * plot attributes and their values, then trait instances.
     */
    class MyDemoDataTrialConsumer implements DemoDataFactory.DemoDataTrialConsumer {

        private final ProgressUpdater progressUpdater;

        private final DemoEntityFactory entityFactory;

        private final Random random;

        MyDemoDataTrialConsumer(DemoEntityFactory df, ProgressUpdater pu) {
            // A fixed seed makes the random instance descriptions repeat for the same input order;
            // the one Random is shared across all trials of a run.
            this.random = new Random(0L);
            this.entityFactory = df;
            this.progressUpdater = pu;
        }

        @Override
        public void consumeTrialDetails(
                Trial trial,
                List<TrialAttribute> trialAttributes,
                List<PlotAttribute> plotAttributes,
                Map<Trait, Set<Integer>> traitInstanceNumbers,
                List<Plot> plots,
                Map<TraitLevel, String[]> instanceDescriptionsByLevel)
        throws IOException {

            progressUpdater.startProgressSection(trial.getTrialName());

            int trialId = trial.getTrialId();
            for (TrialAttribute ta : trialAttributes) {
                ta.setTrialId(trialId);
                entityFactory.addTrialAttribute(ta);
            }

            // Demo plot attributes arrive with temporary ids; each is remembered under that id and
            // reset to 0 before being added, and the plot values are then rewritten to the id the
            // attribute carries after it was added, for example temporary id 3 stored as 57 turns
            // every value for 3 into 57.
            Map<Integer, PlotAttribute> plotAttributeByTmpId = new HashMap<>();
            if (plotAttributes != null) {
                for (PlotAttribute pa : plotAttributes) {
                    pa.setTrialId(trialId);
                    Integer tmpId = pa.getPlotAttributeId();
                    plotAttributeByTmpId.put(tmpId, pa);
                    pa.setPlotAttributeId(0);
                    entityFactory.addPlotAttribute(pa);
                }
            }

            for (Plot plot : plots) {
                if (null != plot.plotAttributeValues) {
                    for (PlotAttributeValue pav : plot.plotAttributeValues) {
                        Integer attrId = pav.getAttributeId();
                        PlotAttribute pa = plotAttributeByTmpId.get(attrId);
                        // Values whose attribute was not in this trial's list are skipped.
                        if (pa == null) {
                            continue;
                        }
                        pav.setAttributeId(pa.getPlotAttributeId());
                        entityFactory.addPlotAttributeValue(pav);
                    }
                }
            }

            List<Trait> traits = new ArrayList<>(traitInstanceNumbers.keySet());

            // Traits are ordered by trait level first and then by their natural order, so the
            // scoring sort order groups traits of the same level.
            Collections.sort(traits, new Comparator<Trait>() {

                @Override
                public int compare(Trait lhs, Trait rhs) {
                    int diff = lhs.getTraitLevel().compareTo(rhs.getTraitLevel());
                    if (diff == 0) {
                        diff = lhs.compareTo(rhs);
                    }
                    return diff;
                }
            });

            // Starts at -1 so the first trait gets order 0; all instances of one trait share the
            // same order, for example the second trait's instances all get 1.
            int scoringSortOrder = -1;
            for (Trait trait : traits) {
                ++scoringSortOrder;
                Set<Integer> instances = traitInstanceNumbers.get(trait);
                for (Integer instn : instances) {
                    TraitInstance ti = new TraitInstance();
                    ti.setTrialId(trialId);

                    ti.setUsedForScoring(true);
                    ti.setScoringSortOrder(scoringSortOrder);

                    ti.setInstanceNumber(instn);
                    ti.setTraitId(trait.getTraitId());

                    // About half of the instances receive a description picked at random from the
                    // list for their trait's level, when such a list exists and is non-empty.
                    if (random.nextBoolean()) {
                        String[] descriptions = instanceDescriptionsByLevel.get(trait.getTraitLevel());
                        if (descriptions != null && descriptions.length > 0) {
                            int index = this.random.nextInt(descriptions.length);
                            ti.setDescription(descriptions[index]);
                        }
                    }

                    entityFactory.addTraitInstance(ti);
                }
            }
            String msgPrefix = "Created: Trial# " + trialId + ": ";
            // Logs one line per trait with the number of instances created for it.
            for (Trait t : traitInstanceNumbers.keySet()) {
                Log.d(databaseName, msgPrefix + " Trait: " + t.getTraitName()
                        + " has " + traitInstanceNumbers.get(t).size() + " instances");
            }
        }
    }
}
