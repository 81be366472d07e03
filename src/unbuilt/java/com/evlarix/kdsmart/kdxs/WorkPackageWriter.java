/*
 * Packages a WorkPackage into one zip file, with every entry placed under a single trial folder.
 * The public write method opens the zip and adds directory entries, version files, trial info and
 * one CSV or JSON table per entity list. It then copies each plot's attachment files and closes
 * the stream. Each helper opens its own entry on the shared ZipOutputStream and closes it before
 * returning, so the helpers must run one after another, and the order of entries in the archive
 * follows the order of calls in write. The trait map and plot-attribute map given to the
 * constructor serve as lookups for the sample table and for plot-attribute-value names.
 */
package com.evlarix.kdsmart.kdxs;

import android.util.Log;

import com.evlarix.kdsmart.db.FileUtility;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.evlarix.kdsmart.db.csvio.CsvDumper;
import com.evlarix.kdsmart.db.csvio.CsvHeadings;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.util.CsvWriter;
import com.evlarix.kdsmart.db.util.CsvWriterImpl;
import com.evlarix.kdsmart.db.util.JsonArrayDumper;
import com.evlarix.kdsmart.db.util.JsonUtil;
import com.evlarix.kdsmart.db.util.TrialDetailsExporter;
import com.evlarix.kdsmart.db.util.WhyMissing;
import com.evlarix.util.Pair;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Transformer;

public class WorkPackageWriter
{
    /**
     * Ends each version file and each line of an attachmentFiles.csv listing.
     */
    private static final byte[] CRLF_BYTES = "\r\n".getBytes();

    private final WorkPackage workPackage;
    /**
     * Passed only to the CSV dumper for samples; no other method in this class reads it.
     */
    private final Map<Integer,Trait> traitById;
    /**
     * Looked up by attribute id to fill the AttributeName column of the plotAttributeValues CSV;
     * an id missing from the map yields an empty name.
     */
    private final Map<Integer,PlotAttribute> plotAttributeById;

    /**
     * Keeps the references as given without copying, so later changes to the maps are seen by
     * later writes.
     */
    public WorkPackageWriter(WorkPackage wp, Map<Integer,Trait> traitById, Map<Integer,PlotAttribute> paById) {
        workPackage = wp;
        this.traitById = traitById;
        this.plotAttributeById = paById;
    }

    /**
     * Writes the whole package into outputFile as one zip whose entries all sit under
     * trialFolderName; FileOutputStream replaces any existing file. csvOrJson picks the table
     * format and suffix for every table, emitDownloadedId is handed to each CsvDumper, and
     * useISO8601dateFormatForCSV switches the date format only for the CSV output of trialInfo and
     * samples.
     */
    public void write(TrialDetailsExporter.CsvOrJson csvOrJson,
                      boolean emitDownloadedId,
                      boolean useISO8601dateFormatForCSV,
                      String trialFolderName, File outputFile) throws IOException {
        ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(outputFile));

        // A name ending in "/" makes a directory entry with no data, so for trialFolderName T the
        // folder "T/" appears in the archive before any file in it.
        ZipEntry zipEntry = new ZipEntry(trialFolderName + "/");
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.closeEntry();

        // Each call adds a folder named after the version kind, holding one file named by the
        // number; exportVersion 3 gives T/exportVersion/ and T/exportVersion/3 containing "3" and
        // CRLF.
        outputVersionFile(trialFolderName, zipOutputStream, "exportVersion", workPackage.exportVersion);
        outputVersionFile(trialFolderName, zipOutputStream, "databaseVersion", workPackage.databaseVersion);
        outputVersionFile(trialFolderName, zipOutputStream, "kdsmartVersion", workPackage.kdsmartVersion);

        final TrialInfo trialInfo = workPackage.trialInfo;
        // When trialInfo is null, neither the trialInfo entry nor the plotAttributes.csv entry is
        // written.
        if (null != trialInfo) {
            outputTrialInfo(trialFolderName,
                    trialInfo,
                    zipOutputStream,
                    csvOrJson,
                    useISO8601dateFormatForCSV);
        }

        // The table writers run in a fixed order, each adding one entry named after its list plus
        // the format's suffix, such as T/traitInstances followed by that suffix.
        outputTraitInstances(trialFolderName,
                             workPackage.traitInstances,
                             zipOutputStream,
                             csvOrJson,
                             emitDownloadedId);

        outputTraits(trialFolderName,
                workPackage.traits,
                zipOutputStream,
                csvOrJson,
                emitDownloadedId);

        outputTags(trialFolderName,
                workPackage.tags,
                zipOutputStream,
                csvOrJson,
                emitDownloadedId);

        outputPlots(trialFolderName,
                workPackage.plots,
                zipOutputStream,
                csvOrJson,
                emitDownloadedId);

        // Plot attribute values take no emitDownloadedId because their CSV is built column by
        // column rather than through a CsvDumper.
        outputPlotAttributeValues(trialFolderName,
                workPackage.plotAttributeValues,
                zipOutputStream,
                csvOrJson);

        outputSpecimens(trialFolderName,
                workPackage.specimens,
                zipOutputStream,
                csvOrJson,
                emitDownloadedId);

        outputSamples(trialFolderName,
                workPackage.samples,
                useISO8601dateFormatForCSV,
                zipOutputStream,
                csvOrJson,
                emitDownloadedId);

        // Attachment subfolders are named by the plot's database id, so plot id 17 gives
        // attachments/17, while the lookup key built below can differ from it.
        Transformer<Plot,String> subfolderGenerator = new Transformer<Plot, String>() {
            @Override
            public String transform(Plot plot) {
                return String.valueOf(plot.getPlotId());
            }
        };

        Transformer<Plot,String> plotIdentProvider;
        // The key used to find a plot's attachments in specimenNumberAttachmentsByPlotIdent
        // depends on how the trial identifies plots: column and row when the summary has both X
        // and Y, otherwise the user plot id.
        PlotIdentSummary pis = trialInfo.trial.getPlotIdentSummary();
        if (pis.hasXandY()) {
            plotIdentProvider = new Transformer<Plot, String>() {
                @Override
                public String transform(Plot plot) {
                    // A null Locale makes String.format apply no localization; column 4 and row 7
                    // give the key "4,7".
                    return String.format((Locale)null, "%d,%d",plot.getPlotColumn(), plot.getPlotRow());
                }
            };
        }
        else {
            plotIdentProvider =  new Transformer<Plot, String>() {
                @Override
                public String transform(Plot plot) {
                    // Uses the string form of the user plot id as the key.
                    return plot.getUserPlotId().toString();
                }
            };
        }
        // Attachments are written last, after every table entry.
        outputAttachments(trialFolderName, plotIdentProvider, zipOutputStream, subfolderGenerator, csvOrJson);

        // Closing the ZipOutputStream writes the archive's central directory, so the zip is
        // incomplete until this runs.
        zipOutputStream.close();
    }

    /**
     * Adds the attachments folder, then looks up each plot's files in workPackage.plots by the
     * plot's ident and passes them to writeAttachmentFiles.
     */
    private void outputAttachments(String trialFolderName,
                                   Transformer<Plot,String> plotIdentProvider,
                                     ZipOutputStream zipOutputStream,
                                     Transformer<Plot,String> subfolderGenerator,
                                     TrialDetailsExporter.CsvOrJson csvOrJson) throws IOException {

        final List<Pair<WhyMissing,String>> missing = new ArrayList<>();

        @SuppressWarnings("unused")
        Closure<Pair<WhyMissing,String>> noAttachment = new Closure<Pair<WhyMissing, String>>() {
            @Override
            public void execute(Pair<WhyMissing, String> pair) {
                Log.e("WorkPackageWriter", pair.first + ": "  + pair.second);
                missing.add(pair);
            }
        };

        // The directory entry T/attachments/ is written even when no plot has any attachments.
        String attachmentsFolder =  trialFolderName + "/attachments";
        ZipEntry zipEntry = new ZipEntry(attachmentsFolder  + "/");
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.closeEntry();


        // Adapts writeAttachmentFiles to the TrialItemVisitor interface; consumeItem returns true
        // for every plot and the expected count is ignored.
        TrialItemVisitor<Plot> attachmentsOutputVisitor = new TrialItemVisitor<Plot>() {

            @Override
            public void setExpectedItemCount(int nPlots) {
                // ignored
            }

            @Override
            public boolean consumeItem(Plot plot) throws IOException {
                String plotIdent = plotIdentProvider.transform(plot);
                // A plot with no entry in the map gets null here, which writeAttachmentFiles
                // treats as nothing to write.
                Map<Integer,List<File>> specimenNumberFiles = workPackage.specimenNumberAttachmentsByPlotIdent.get(plotIdent);
                writeAttachmentFiles(zipOutputStream, subfolderGenerator, csvOrJson, attachmentsFolder, plot, specimenNumberFiles);
                return true;
            }
        };

        // The loop calls the visitor directly, so plots are handled in list order and an
        // IOException from any plot stops the export.
        for (Plot plot : workPackage.plots) {
            attachmentsOutputVisitor.consumeItem(plot);
        }
    }

    /**
     * Writes T/samples plus the suffix: in CSV through a CsvDumper given the trait map and a
     * selectable date format, in JSON through a JsonArrayDumper.
     */
    private void outputSamples(String trialFolderName,
                             List<? extends Sample> samples,
                             boolean useISO8601dateFormatForCSV,
                             ZipOutputStream zipOutputStream,
                             TrialDetailsExporter.CsvOrJson csvOrJson, boolean emitDownloadedId) throws IOException {
        try {
            // The entry is opened inside the try, so the finally closes it whichever branch ran or
            // failed.
            ZipEntry zipEntry = new ZipEntry(trialFolderName + "/samples" + csvOrJson.getSuffix());
            zipOutputStream.putNextEntry(zipEntry);

            switch (csvOrJson) {
                case CSV:
                    // This is the only dumper given the constructor's traitById map.
                    CsvDumper<SampleImpl> dumper = new CsvDumper<>(SampleImpl.class, traitById);
                    dumper.setShouldEmitDownloadedId(emitDownloadedId);

                    // Chooses between the ISO 8601 format and the sample measure format, both
                    // supplied by TraitValue.
                    DateFormat df = useISO8601dateFormatForCSV
                            ? TraitValue.getISO_8601_DateTimeFormat()
                            : TraitValue.getSampleMeasureDateTimeFormat();
                    dumper.setMeasureDateTimeFormat(df);

                    try {
                        // The OutputStreamWriter wraps the shared zip stream, so the written
                        // characters land in the samples entry opened above.
                        dumper.setCsvWriter(new CsvWriterImpl(new OutputStreamWriter(zipOutputStream)));
                        dumper.emitHeaderLine();
                        for (Sample sample : samples) {
                            // The cast requires every element to be a SampleImpl; any other Sample
                            // implementation throws ClassCastException.
                            dumper.emitDataLine((SampleImpl) sample);
                        }
                    }
                    finally {
                        dumper.close();
                    }
                    break;

                case JSON:
                    // JSON dates always use this fixed pattern; useISO8601dateFormatForCSV affects
                    // only the CSV branch.
                    JsonArrayDumper<Sample> jadumper = new JsonArrayDumper<>(SampleImpl.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
                    try {
                        for (Sample sample : samples) {
                            jadumper.emitItem(sample);
                        }
                    }
                    finally {
                        jadumper.close();
                    }

                    break;
            }
        }
        finally {
            zipOutputStream.closeEntry();
        }
    }

    /**
     * Same shape as outputSamples, without the trait map or the date choice; here the entry is
     * opened before the try, so the finally runs only once the entry exists.
     */
    private void outputSpecimens(String trialFolderName,
            List<Specimen> specimens,
            ZipOutputStream zipOutputStream, TrialDetailsExporter.CsvOrJson csvOrJson, boolean emitDownloadedId) throws IOException {
        ZipEntry zipEntry = new ZipEntry(trialFolderName + "/specimens" + csvOrJson.getSuffix());
        zipOutputStream.putNextEntry(zipEntry);
        try {

            switch (csvOrJson) {
                case CSV:
                    CsvDumper<Specimen> dumper = new CsvDumper<>(Specimen.class);
                    dumper.setShouldEmitDownloadedId(emitDownloadedId);
                    try {
                        dumper.setCsvWriter(new CsvWriterImpl(new OutputStreamWriter(zipOutputStream)));
                        dumper.emitHeaderLine();
                        for (Specimen specimen : specimens) {
                            dumper.emitDataLine(specimen);
                        }
                    } finally {
                        dumper.close();
                    }
                    break;

                case JSON:
                    JsonArrayDumper<Specimen> jadumper = new JsonArrayDumper<>(Specimen.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
                    try {
                        for (Specimen specimen : specimens) {
                            jadumper.emitItem(specimen);
                        }
                    }
                    finally {
                        jadumper.close();
                    }

                    break;
            }
        }
        finally {
            zipOutputStream.closeEntry();
        }
    }

    /**
     * Writes T/tags plus the suffix as CSV through a CsvDumper or as a JSON array, in list order.
     */
    private void outputTags(String trialFolderName,
            List<Tag> tags,
            ZipOutputStream zipOutputStream, TrialDetailsExporter.CsvOrJson csvOrJson, boolean emitDownloadedId) throws IOException {
        try {
            ZipEntry zipEntry = new ZipEntry(trialFolderName + "/tags" + csvOrJson.getSuffix());
            zipOutputStream.putNextEntry(zipEntry);

            switch (csvOrJson) {
                case CSV:
                    CsvDumper<Tag> dumper = new CsvDumper<>(Tag.class);
                    dumper.setShouldEmitDownloadedId(emitDownloadedId);
                    try {
                        dumper.setCsvWriter(new CsvWriterImpl(new OutputStreamWriter(zipOutputStream)));
                        dumper.emitHeaderLine();
                        for (Tag tag : tags) {
                            dumper.emitDataLine(tag);
                        }
                    }
                    finally {
                        dumper.close();
                    }
                    break;

                case JSON:
                    JsonArrayDumper<Tag> jadumper = new JsonArrayDumper<>(Tag.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
                    try {
                        for (Tag tag : tags) {
                            jadumper.emitItem(tag);
                        }
                    }
                    finally {
                        jadumper.close();
                    }

                    break;
            }
        }
        finally {
            zipOutputStream.closeEntry();
        }
    }

    /**
     * Builds the CSV by hand: a fixed four-column header, then one row per value holding plot id,
     * attribute id, name and value. A value with attribute id 5 whose attribute is named Soil
     * gives the row plotId,5,Soil,value; if id 5 is absent from plotAttributeById, the name column
     * is empty.
     */
    private void outputPlotAttributeValues(String trialFolderName,
                                           List<PlotAttributeValue> plotAttributeValues,
                                           ZipOutputStream zipOutputStream, TrialDetailsExporter.CsvOrJson csvOrJson) throws IOException {
        ZipEntry zipEntry = new ZipEntry(trialFolderName + "/plotAttributeValues" + csvOrJson.getSuffix());
        zipOutputStream.putNextEntry(zipEntry);
        try {
            switch (csvOrJson) {
                case CSV:
                    CsvWriter csvWriter = new CsvWriterImpl(new OutputStreamWriter(zipOutputStream));
                    try {
                        // One array is reused for the header and every row, with each column
                        // overwritten before each writeNext.
                        String[] line = new String[]{
                                "Link:PlotId","Link:PlotAttributeId","AttributeName","AttributeValue"
                        };
                        csvWriter.writeNext(line);

                        for (PlotAttributeValue pav : plotAttributeValues) {
                            PlotAttribute pa = plotAttributeById.get(pav.getAttributeId());
                            line[0] = String.valueOf(pav.getPlotId());
                            line[1] = String.valueOf(pav.getAttributeId());
                            line[2] = null==pa ? "" : pa.getPlotAttributeName();
                            line[3] = pav.getAttributeValue();
                            csvWriter.writeNext(line);
                        }
                    } finally {
                        // Flushes rather than closes, because closing the OutputStreamWriter
                        // underneath would also close the shared zip stream that later entries
                        // still need.
                        csvWriter.flush();
                    }
                    break;
                case JSON:
                    JsonArrayDumper<PlotAttributeValue> jadumper = new JsonArrayDumper<>(PlotAttributeValue.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
                    try {
                        for (PlotAttributeValue pav : plotAttributeValues) {
                            jadumper.emitItem(pav);
                        }
                    }
                    finally {
                        jadumper.close();
                    }

                    break;
            }
        }
        finally {
            zipOutputStream.closeEntry();
        }
    }

    /**
     * Writes T/plots plus the suffix, one CSV line or JSON item per plot in list order.
     */
    private void outputPlots(String trialFolderName,
                             List<Plot> plots,
                             ZipOutputStream zipOutputStream, TrialDetailsExporter.CsvOrJson csvOrJson, boolean emitDownloadedId) throws IOException {
        ZipEntry zipEntry;
        zipEntry = new ZipEntry(trialFolderName + "/plots" + csvOrJson.getSuffix());
        zipOutputStream.putNextEntry(zipEntry);
        try {
            switch (csvOrJson) {
                case CSV:
                    CsvDumper<Plot> dumper = new CsvDumper<>(Plot.class);
                    dumper.setShouldEmitDownloadedId(emitDownloadedId);
                    try {
                        dumper.setCsvWriter(new CsvWriterImpl(new OutputStreamWriter(zipOutputStream)));
                        dumper.emitHeaderLine();
                        for (Plot plot : plots) {
                            dumper.emitDataLine(plot);
                        }
                    }
                    finally {
                        dumper.close();
                    }
                    break;

                case JSON:
                    JsonArrayDumper<Plot> jadumper = new JsonArrayDumper<>(Plot.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
                    try {
                        for (Plot plot : plots) {
                            jadumper.emitItem(plot);
                        }
                    }
                    finally {
                        jadumper.close();
                    }

                    break;
            }
        }
        finally {
            zipOutputStream.closeEntry();
        }
    }

    /**
     * Accepts any Collection, so rows come out in the collection's iteration order.
     */
    private void outputTraits(String trialFolderName,
                              Collection<Trait> traits,
                              ZipOutputStream zipOutputStream,
                              TrialDetailsExporter.CsvOrJson exportIn, boolean emitDownloadedId) throws IOException {

        try {
            ZipEntry zipEntry = new ZipEntry(trialFolderName + "/traits" + exportIn.getSuffix());
            zipOutputStream.putNextEntry(zipEntry);

            switch (exportIn) {
                case CSV:
                    CsvDumper<Trait> dumper = new CsvDumper<>(Trait.class);
                    dumper.setShouldEmitDownloadedId(emitDownloadedId);
                    try {
                        dumper.setCsvWriter(new CsvWriterImpl(new OutputStreamWriter(zipOutputStream)));
                        dumper.emitHeaderLine();
                        for (Trait trait : traits) {
                            dumper.emitDataLine(trait);
                        }
                    } finally {
                        dumper.close();
                    }
                    break;

                case JSON:
                    JsonArrayDumper<Trait> jadumper = new JsonArrayDumper<>(Trait.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
                    try {
                        for (Trait t : traits) {
                            jadumper.emitItem(t);
                        }
                    }
                    finally {
                        jadumper.close();
                    }

                    break;
            }

        }
        finally {
            zipOutputStream.closeEntry();
        }
    }

    /**
     * Writes T/traitInstances plus the suffix; the CSV dumper receives a new empty map rather than
     * the traitById field, and that same map is returned.
     */
    private Map<Integer,Trait> outputTraitInstances(String trialFolderName,
                                    List<TraitInstance> traitInstances,
                                    ZipOutputStream zipOutputStream,
                                    TrialDetailsExporter.CsvOrJson csvOrJson, boolean emitDownloadedId) throws IOException {
        Map<Integer,Trait> traitByIdResult = new HashMap<>();
        try {
            ZipEntry zipEntry = new ZipEntry(trialFolderName + "/traitInstances" + csvOrJson.getSuffix());
            zipOutputStream.putNextEntry(zipEntry);

            switch (csvOrJson) {
                case CSV:
                    CsvDumper<TraitInstance> dumper = new CsvDumper<>(TraitInstance.class, traitByIdResult);
                    dumper.setShouldEmitDownloadedId(emitDownloadedId);
                    try {
                        dumper.setCsvWriter(new CsvWriterImpl(new OutputStreamWriter(zipOutputStream)));
                        dumper.emitHeaderLine();
                        for (TraitInstance ti : traitInstances) {
                            dumper.emitDataLine(ti);
                        }
                    }
                    finally {
                        dumper.close();
                    }
                    break;

                case JSON:
                    JsonArrayDumper<TraitInstance> traitInstanceDumper = new JsonArrayDumper<>(TraitInstance.class, zipOutputStream, "yyyy-MM-dd'T'HH:mm:ssZZ");
                    try {
                        for (TraitInstance ti : traitInstances) {
                            traitInstanceDumper.emitItem(ti);
                        }
                    }
                    finally {
                        traitInstanceDumper.close();
                    }

                    break;
            }

        }
        finally {
            zipOutputStream.closeEntry();
        }
        return traitByIdResult;
    }


    /**
     * Adds a directory entry for the version kind and a file inside it named by the number, whose
     * content is the number in UTF-8 followed by CRLF.
     */
    private void outputVersionFile(String trialFolderName, ZipOutputStream zipOutputStream, String what, int versionNumber) throws IOException {
        ZipEntry zipEntry = new ZipEntry(trialFolderName + "/" + what + "/");
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.closeEntry();

        zipEntry = new ZipEntry(trialFolderName + "/" + what + "/" + versionNumber);
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.write(Integer.toString(versionNumber).getBytes("UTF-8"));
        zipOutputStream.write(CRLF_BYTES);
        zipOutputStream.closeEntry();
    }


    /**
     * In CSV mode, writes two entries: a tab-separated trialInfo.txt and a plotAttributes.csv that
     * uses the writer's default separator. In JSON mode, writes one pretty-printed trialInfo.json
     * built from the whole TrialInfo.
     */
    private void outputTrialInfo(String trialFolderName, TrialInfo trialInfo, ZipOutputStream zipOutputStream,
            TrialDetailsExporter.CsvOrJson csvOrJson, boolean useISO8601dateFormatForCSV) throws IOException {

         ZipEntry zipEntry;
        try {
            CsvWriter csvWriter;
            Gson gson;
            String json;

            switch(csvOrJson) {
                case CSV:
                    zipEntry = new ZipEntry(trialFolderName + "/trialInfo.txt");
                    zipOutputStream.putNextEntry(zipEntry);
                    // The tab argument makes trialInfo.txt the only tab-separated entry.
                    csvWriter = new CsvWriterImpl(new OutputStreamWriter(zipOutputStream), '\t');
                    try {
                        CsvHeadings<Trial> csvHeadings = new CsvHeadings<>(Trial.class, null);
                        DateFormat df = useISO8601dateFormatForCSV
                                ? TraitValue.getISO_8601_DateTimeFormat()
                                : TraitValue.getSampleMeasureDateTimeFormat();
                        csvHeadings.setMeasureDateTimeFormat(df);

                        // Each Trial column becomes one row of heading and value, as CsvHeadings
                        // exports them with the chosen date format.
                        String[] two = new String[2]; // header, value
                        for (CsvColumn csvColumn : csvHeadings) {
                            two[0] = csvColumn.exportAs();
                            two[1] = csvHeadings.getValueFromItem(csvColumn, trialInfo.trial);
                            csvWriter.writeNext(two);
                        }

                        String[] one = new String[1];
                        // The section marker carries the count, so three trial attributes give
                        // "### Trial Attributes:3", followed by one name and value row per
                        // attribute.
                        one[0] = "### Trial Attributes:" + trialInfo.trialAttributes.size();
                        csvWriter.writeNext(one);
                        for (TrialAttribute ta : trialInfo.trialAttributes) {
                            two[0] = ta.getTrialAttributeName();
                            two[1] = ta.getTrialAttributeValue();
                            csvWriter.writeNext(two);
                        }

                        // Plot attributes are listed here by name only, one per row; their ids are
                        // written to plotAttributes.csv below.
                        one[0] = "### Plot Attributes:" + trialInfo.plotAttributes.size();
                        csvWriter.writeNext(one);
                        one[0] = "###  (also in plotAttributes.csv)";
                        csvWriter.writeNext(one);
                        for (PlotAttribute pa : trialInfo.plotAttributes) {
                            one[0] = pa.getPlotAttributeName();
                            csvWriter.writeNext(one);
                        }
                    }
                    finally {
                        csvWriter.flush();
                    }
                    // The first entry must be closed before plotAttributes.csv starts; the finally
                    // at the end then closes the second entry.
                    zipOutputStream.closeEntry();

                    zipEntry = new ZipEntry(trialFolderName + "/plotAttributes.csv");
                    zipOutputStream.putNextEntry(zipEntry);
                    csvWriter = new CsvWriterImpl(new OutputStreamWriter(zipOutputStream));
                    try {
                        String[] line = new String[]{
                                "Link:PlotAttributeId", "AttributeName"
                        };

                        csvWriter.writeNext(line);

                        for (PlotAttribute pa : trialInfo.plotAttributes) {
                            line[0] = String.valueOf(pa.getPlotAttributeId());
                            line[1] = pa.getPlotAttributeName();
                            csvWriter.writeNext(line);
                        }
                    } finally {
                        csvWriter.flush();
                    }
                    break;
                case JSON:
                    zipEntry = new ZipEntry(trialFolderName + "/trialInfo.json");
                    zipOutputStream.putNextEntry(zipEntry);
                    // Gson serializes the whole TrialInfo with the shared date pattern, and the
                    // resulting text is written to the entry as UTF-8 bytes.
                    gson = JsonUtil.newGsonBuilder("yyyy-MM-dd'T'HH:mm:ssZZ").setPrettyPrinting().create();
                    json = gson.toJson(trialInfo);
                    zipOutputStream.write(json.getBytes("UTF-8"));
                    break;
            }
        }
        finally {
            // Closes whichever entry was opened last; in CSV mode that is plotAttributes.csv.
            zipOutputStream.closeEntry();
        }
    }


    /**
     * Write out files attached to specified plot, in the correct directory and
     * also include a CSV file (attachmentFiles.csv) per plot, for importing.
     * Attachment files are stored as <Plot id>/attachmentFiles.csv and
     * <Plot id>/<Specimen number>/attachmentFiles.csv.
     *
     * @param zipOutputStream The ZipOutputStream to write into
     * @param subfolderGenerator Provides Transformer to plot-specific subfolder
     * @param csvOrJson How to write
     * @param attachmentsFolder Name of the Trial's 'attachments' folder
     * @param plot the Plot to write out Specimen-based attachments
     * @param specimenNumberFiles Map: specimen number -> list of files,
     *                            or null for missing data.
     * @throws IOException
     */
    public static void writeAttachmentFiles(ZipOutputStream zipOutputStream,
                                             Transformer<Plot,String> subfolderGenerator,
                                             TrialDetailsExporter.CsvOrJson csvOrJson,
                                             String attachmentsFolder,
                                             Plot plot,
                                             Map<Integer, List<File>> specimenNumberFiles)
            throws IOException {

        // With a null or empty map nothing is written, not even the plot's folder.
        if (null == specimenNumberFiles || specimenNumberFiles.isEmpty()) {
            return;
        }

        // This plot has attachments
        String plotSubfolderName = subfolderGenerator.transform(plot);
        String plotSubfolder = attachmentsFolder + "/" + plotSubfolderName;
        // Directory entry for the plot, such as T/attachments/17/; ZipOutputStream throws a
        // ZipException on a repeated entry name, so two plots with attachments that map to the
        // same subfolder name fail here.
        ZipEntry plotze = new ZipEntry(plotSubfolder + "/");
        zipOutputStream.putNextEntry(plotze); // throws IOException
        zipOutputStream.closeEntry();

        // Copies the keys so the caller's map is untouched, adds the plot-level number, and sorts
        // them so entries come out in ascending number order; keys {3,1} are visited as 1 and then
        // 3, with the plot-level number in its sorted place.
        Set<Integer> set = new HashSet<>(specimenNumberFiles.keySet());
        set.add(PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT);

        List<Integer> specimenNumbers = new ArrayList<>(set);
        Collections.sort(specimenNumbers);

        for (Integer specimenNumber : specimenNumbers) {
            List<File> files = specimenNumberFiles.get(specimenNumber);
            // A number with no list is skipped, including the added plot-level number when the map
            // has no key for it.
            if (null == files) {
                continue;
            }

            String specSubfolder = plotSubfolder;
            // Specimen files get their own subfolder named by the number, such as
            // T/attachments/17/2/, while plot-level files stay directly in the plot folder.
            if (PlotOrSpecimen.isSpecimenNumberForSpecimen(specimenNumber)) {
                specSubfolder = specSubfolder + "/" + specimenNumber;
                ZipEntry specze = new ZipEntry(specSubfolder + "/");
                zipOutputStream.putNextEntry(specze);
                zipOutputStream.closeEntry();
            }

            switch (csvOrJson) {
                case CSV:
                    // In CSV mode, attachmentFiles.csv lists each file's name followed by CRLF,
                    // encoded with the platform default charset; JSON mode writes no listing.
                    ZipEntry acsv = new ZipEntry(specSubfolder + "/attachmentFiles.csv");
                    zipOutputStream.putNextEntry(acsv);
                    for (File f : files) {
                        zipOutputStream.write(f.getName().getBytes()); // throws IOException
                        zipOutputStream.write(CRLF_BYTES); // throws IOException
                    }
                    zipOutputStream.closeEntry();
                    break;

                case JSON:
                    break;
            }


            // Add all the files
            for (File f : files) {
                // Each file is stored under its own name beside the listing; two files with the
                // same name in one list would produce a duplicate entry and a ZipException.
                ZipEntry ze = new ZipEntry(specSubfolder + "/" + f.getName());
                zipOutputStream.putNextEntry(ze);
                // Streams the file's content into the entry just opened, before that entry is
                // closed.
                FileUtility.copy(f, zipOutputStream, false);
                zipOutputStream.closeEntry();
            }
        }

    }


}
