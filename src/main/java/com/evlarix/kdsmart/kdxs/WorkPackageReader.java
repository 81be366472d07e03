/*
 * Reads a zipped work package into a WorkPackage and later copies its image attachments into a
 * trial folder. read() first indexes the archive's entries: attachment entries go to the package,
 * version folders set version numbers, and the remaining entries are keyed by EntryKey in
 * entryByKey. It then parses the trial info and each entity list as JSON through that map.
 * copyAttachments() runs later and reads through the ZipFile that read() left open. It matches
 * each attachment to a database plot, renames the file for the target trial and sample group,
 * copies it, and records it in the package and the database.
 */
package com.evlarix.kdsmart.kdxs;

import android.util.Log;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.MediaFileRecord;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.util.JsonUtil;
import com.evlarix.kdsmart.kdxs.wpsupp.CombinedPlotStore;
import com.evlarix.util.Check;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.collections15.Closure;

public class WorkPackageReader {

    /**
     * Highest database version this reader accepts; both initCheck and read() reject anything
     * above it.
     */
    private static final int LATEST_SUPPORTED_VERSION = 29;

    /**
     * Fails fast when the caller's database is newer than 29, the highest version this reader
     * handles.
     */
    public static final void initCheck(int kdsmartDatabaseVersion) {
        if (kdsmartDatabaseVersion > LATEST_SUPPORTED_VERSION) {
            throw new RuntimeException("WorkPackageReader doesn't know kdsmartDatabaseVersion=" + kdsmartDatabaseVersion);
        }
    }

    private static final String TAG = WorkPackageReader.class.getSimpleName();

    /**
     * Instance state shared by every method that looks up an entry; concurrent read calls on one
     * instance would share and clear the same map.
     */
    private final Map<EntryKey,ZipEntry> entryByKey = new HashMap<>();

    public WorkPackageReader() {
    }

    public WorkPackage read(File workPackageFile)
            throws IOException, PackageImportException
    {
        // A zero-length file is rejected before any attempt to open it as a zip archive.
        if (workPackageFile.length() <= 0) {
            throw new PackageImportException("File is empty: " + workPackageFile.getPath());
        }

        ZipFile zipFile = new ZipFile(workPackageFile);
        // copyAttachments later reads attachment entries through result.zipFile, so the ZipFile is
        // closed here only when the read fails.
        try {
            WorkPackage result = new WorkPackage(zipFile);

            // Clears entries left over from an earlier read on this instance, so a key missing
            // from this archive cannot resolve to another archive's entry.
            entryByKey.clear();

            // Must run before the version fallback and the JSON reads, because both look up
            // entries in entryByKey.
            buildEntryByKeyAndCollectAttachments(zipFile,result);

            // A version folder entry may already have set databaseVersion; only when it did not is
            // the DB_VERSION entry read instead.
            if (result.databaseVersion <= 0) {
                result.databaseVersion = readDatabaseVersion(zipFile);
            }

            if (result.databaseVersion > LATEST_SUPPORTED_VERSION) {
                throw new IOException("Unsupported database version: " + result.databaseVersion);
            }

            String dateFormat = null;
            // Only export versions above 2 get the explicit timestamp pattern; otherwise null is
            // passed and the date format is left to JsonUtil.
            if (result.exportVersion > 2) {
                dateFormat = "yyyy-MM-dd'T'HH:mm:ssZZ";
            }

            Gson gson = JsonUtil.newGsonBuilder(dateFormat).create();

            result.trialInfo = readTrialInfo(zipFile, gson);
            result.tags = readList(zipFile, EntryKey.TAGS, gson, new TypeToken<List<Tag>>() {});
            result.traits = readList(zipFile, EntryKey.TRAITS, gson, new TypeToken<List<Trait>>() {});
            result.traitInstances = readList(zipFile, EntryKey.TRAIT_INSTANCES, gson, new TypeToken<List<TraitInstance>>() {});
            result.plots = readList(zipFile, EntryKey.PLOTS, gson, new TypeToken<List<Plot>>() {});
            result.plotAttributeValues = readList(zipFile, EntryKey.PLOT_ATTRIBUTE_VALUES, gson, new TypeToken<List<PlotAttributeValue>>() {});
            result.specimens = readList(zipFile, EntryKey.SPECIMENS, gson, new TypeToken<List<Specimen>>() {});
            result.samples = readList(zipFile, EntryKey.SAMPLES, gson, new TypeToken<List<SampleImpl>>() {});

            return result;
        } catch (IOException | PackageImportException | RuntimeException e) {
            zipFile.close();
            throw e;
        }
    }

    public static int copyAttachments(
            final KDSmartDatabase database,
            WorkPackage wp,
            WorkPackageImportHelper importHelper,
            File trialAttachmentsFolder,
            List<String> warnings)
        throws PackageImportException
    {
        int count = 0;

        // Returns 0 without touching the folder or the plot store when the archive had no
        // attachment entries.
        if (wp.attachmentEntries.isEmpty()) {
            return count;
        }

        final int sampleGroupId = importHelper.getSampleGroupId();
        final int trialId = wp.databaseTrial.getTrialId();

        final boolean useXY = wp.databaseTrial.getPlotIdentSummary().hasXandY();
        // Maps both plot identifier forms to the same Plot: for example, userPlotId 17 maps from
        // "17", and column 3 row 5 maps from "3,5" when the trial has X and Y.
        final Map<String,Plot> dbPlotByPlotIdent = new HashMap<>();

        Closure<Plot> plotVisitor = new Closure<Plot>() {
            @Override
            public void execute(Plot dbPlot) {
                Integer userPlotId = dbPlot.getUserPlotId();
                if (userPlotId != null) {
                    dbPlotByPlotIdent.put(userPlotId.toString(), dbPlot);
                }
                if (useXY) {
                    String plotIdent = dbPlot.getPlotColumn() + "," + dbPlot.getPlotRow();
                    dbPlotByPlotIdent.put(plotIdent, dbPlot);
                }
            }
        };

        wp.combinedPlotStore.visitDatabasePlots(plotVisitor);

        // The target must already be a directory or be creatable; an existing plain file with that
        // name aborts the whole copy.
        if (! trialAttachmentsFolder.isDirectory()) {
            if (trialAttachmentsFolder.exists()) {
                throw new PackageImportException("Not a folder: " + trialAttachmentsFolder.getPath());
            }
            if (! trialAttachmentsFolder.mkdirs()) {
                throw new PackageImportException("Unable to create folder: " + trialAttachmentsFolder.getPath());
            }
        }

        CombinedPlotStore combinedPlotStore = wp.combinedPlotStore;
        if (combinedPlotStore == null) {
            throw new PackageImportException("Missing CombinedPlotStore");
        }

        // One buffer is reused for copying every attachment.
        byte[] buf = new byte[8192];

        // <prefix>/attachments/<plotIdent>[/<specimenNumber>]/<filename>.(jpg|png)
        Pattern entryNamePattern = Pattern.compile("^(.*)/attachments/([^/]+)(/([^/]*))?/(.*\\.(jpg|png))$");
        // Matches names such as "Trial_4-Plot_17-1234.jpg": trial id, plot ident and timestamp,
        // with no hyphen allowed inside the last two parts.
        Pattern filenamePattern = Pattern.compile("^Trial_([0-9]+)-Plot_([^-]+)-([^-]+)\\.(jpg|png)$");

        for (ZipEntry ze : wp.attachmentEntries) {
            String name = ze.getName();

            // For example, "pkg/attachments/17/2/Trial_4-Plot_17-1234.jpg" gives plot ident "17",
            // specimen "2" and filename "Trial_4-Plot_17-1234.jpg". Without the specimen segment,
            // the optional group is skipped and group 4 is null.
            Matcher m = entryNamePattern.matcher(name);
            if (! m.matches()) {
                warnings.add("Unsupported Attachment name: '" + name + "'");
                continue;
            }
            Integer specimenNumber = null;
            String filename = null;
            String plotIdentPart = m.group(2);
            String specimenNumberPart = m.group(4);
            filename = m.group(5);

            if (Check.isEmpty(plotIdentPart)) {
                warnings.add("Invalid Plot Identifier: '" + plotIdentPart + "' in Attachment " + filename);
                continue;
            }
            // The plot ident must equal one of the map keys exactly, so "17" or "3,5" matches but
            // "017" does not.
            Plot dbPlot = dbPlotByPlotIdent.get(plotIdentPart);
            if (dbPlot == null) {
                warnings.add("Missing Database Plot for: '" + plotIdentPart + "' in Attachment " + filename);
                continue;
            }

            // A missing or empty specimen segment, as in "17//x.jpg", means the attachment belongs
            // to the plot itself.
            if (Check.isEmpty(specimenNumberPart)) {
                specimenNumber = PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT;
            }
            else {
                try {
                    specimenNumber = Integer.valueOf(specimenNumberPart);
                } catch (NumberFormatException e) {
                    warnings.add("Invalid specimen number: '" + specimenNumberPart + "' in Attachment " + filename);
                    continue;
                }
            }

            InputStream is = null;
            OutputStream os = null;
            try {
                is = wp.zipFile.getInputStream(ze);

                Matcher fnm = filenamePattern.matcher(filename);
                if (fnm.matches()) {
                    String filenameTrialIdPart    = fnm.group(1);
                    String filenamePlotIdentPart  = fnm.group(2);
                    String filenameTimeStampPart  = fnm.group(3);
                    String filenameFileExtPart    = fnm.group(4);

                    // The trial id from the package is replaced by the target trial's id. For
                    // example, with trialId 9, "Trial_4-Plot_17-1234.jpg" becomes
                    // "Trial_9-Plot_17-1234.jpg", or "Trial_9-Plot_17-1234-3.jpg" when
                    // sampleGroupId is 3.
                    if (0 == sampleGroupId) {
                        filename = String.format("Trial_%d-Plot_%s-%s.%s",
                                trialId,
                                filenamePlotIdentPart,
                                filenameTimeStampPart,
                                filenameFileExtPart);
                    } else {
                        filename = String.format("Trial_%d-Plot_%s-%s-%d.%s",
                                trialId,
                                filenamePlotIdentPart,
                                filenameTimeStampPart,
                                sampleGroupId,
                                filenameFileExtPart);
                    }
                }
                else if (0 != sampleGroupId) {
                    // Names in any other format keep their text, and the sample group goes before
                    // the extension: "photo.png" with group 3 becomes "photo-3.png".
                    int pos = filename.lastIndexOf('.');
                    if (pos > 0) {
                        filename = filename.substring(0,pos)
                                + "-"
                                + sampleGroupId
                                + filename.substring(pos);
                    } else {
                        filename = filename + "-" + sampleGroupId;
                    }
                }

                File attachmentOutFile = new File(trialAttachmentsFolder,filename);

                // the attachment must land directly inside the attachments folder
                File outParent = attachmentOutFile.getCanonicalFile().getParentFile();
                if (outParent == null || ! outParent.equals(trialAttachmentsFolder.getCanonicalFile())) {
                    warnings.add("Unsupported Attachment name: '" + name + "'");
                    // Skipping here still runs the finally block, so the zip input stream opened
                    // above is closed.
                    continue;
                }

                // An existing file with the same name is truncated and overwritten.
                os = new FileOutputStream(attachmentOutFile);

                int nr;
                while (-1 != (nr = is.read(buf))) {
                    os.write(buf, 0, nr);
                }

                // Files are grouped by the plot ident text as it appeared in the entry name, then
                // by specimen number, creating each level on first use.
                Map<Integer, List<File>> specimenNumberFiles = wp.specimenNumberAttachmentsByPlotIdent.get(plotIdentPart);
                if (specimenNumberFiles == null ) {
                    specimenNumberFiles = new HashMap<>();
                    wp.specimenNumberAttachmentsByPlotIdent.put(plotIdentPart,specimenNumberFiles);
                }
                List<File> list = specimenNumberFiles.get(specimenNumber);
                if (list == null) {
                    list = new ArrayList<>();
                    specimenNumberFiles.put(specimenNumber,list);
                }
                list.add(attachmentOutFile);

                // The count is incremented after the file is copied and before the database record
                // is added.
                ++count;

                MediaFileRecord mfr = new MediaFileRecord();
                mfr.sampleGroupId = sampleGroupId;
                mfr.trialId = trialId;
                // The record points at the database plot found through the identifier map, not at
                // any plot id from the package.
                mfr.plotId = dbPlot.getPlotId();
                mfr.specimenNumber = specimenNumber;
                mfr.filePath = attachmentOutFile.getPath();

                database.addMediaFileRecord(mfr);

            }
            catch (IOException e) {
                // An I/O failure on one attachment becomes a warning, and the loop moves on to the
                // next entry.
                warnings.add(name + ": " + e.getMessage());
            }
            finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }
        return count;
    }

    /**
     * Binds a version folder name to the WorkPackage field that a number found under that folder
     * should set.
     */
    static abstract class VersionCheck {
        public final String folderName;

        VersionCheck(String fn) {
            folderName = fn;
        }

        abstract void setVersionNumber(WorkPackage wp, int n);
    }
    /**
     * Checked in this order for each non-attachment entry; the first folder name whose entry ends
     * in an integer wins.
     */
    private static VersionCheck[] VERSION_CHECKS = {
            new VersionCheck("databaseVersion") {
                @Override
                void setVersionNumber(WorkPackage wp, int n) {
                    wp.databaseVersion = n;
                }
            },
            new VersionCheck("exportVersion") {
                @Override
                void setVersionNumber(WorkPackage wp, int n) {
                    wp.exportVersion = n;
                }
            },
            new VersionCheck("kdsmartVersion") {
                @Override
                void setVersionNumber(WorkPackage wp, int n) {
                    wp.kdsmartVersion = n;
                }
            },
    };

    private void buildEntryByKeyAndCollectAttachments(ZipFile zipFile, WorkPackage wp) {
        String slashedAttachments = "/attachments/";

        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        while (entries.hasMoreElements()) {
            ZipEntry ze = entries.nextElement();
            if (ze.isDirectory()) {
                continue;
            }
            String entryName = ze.getName();
            // Requires "/attachments/" after at least one leading character, so an entry whose
            // name starts with "/attachments/" is not treated as an attachment.
            int pos = entryName.indexOf(slashedAttachments);
            if (pos > 0) {
                wp.attachmentEntries.add(ze);
                // Do nothing else
            }
            else {
                boolean found = false;
                for (VersionCheck vc : VERSION_CHECKS) {
                    Integer version = getVersionIfInteger(entryName,vc.folderName);
                    if (version != null) {
                        // expect only one of these to find a non-null value!
                        found = true;
                        vc.setVersionNumber(wp,version);
                        break;
                    }
                }

                // Only entries that set no version are matched against the entry keys. If several
                // entries end with the same key filename, the one enumerated last overwrites the
                // others.
                if (! found) {
                    for (EntryKey key : EntryKey.values()) {
                        if (entryName.endsWith(key.filename)) {
                            entryByKey.put(key, ze);
                        }
                    }
                }
            }
        }
    }

    /**
     * For example, "pkg/databaseVersion/29" returns 29. A non-integer last segment logs a warning
     * and returns null, so that entry falls through to entry-key matching.
     */
    private Integer getVersionIfInteger(String entryName, String versionFolderName) {
        Integer result = null;
        int pos = entryName.indexOf("/" + versionFolderName + "/");
        // The folder must follow at least one character, so a name starting with
        // "/databaseVersion/" is not matched.
        if (pos > 0) {
            pos = entryName.lastIndexOf('/');
            try {
                result = Integer.valueOf(entryName.substring(pos+1));
            } catch (NumberFormatException e) {
                Log.w(TAG,"checkVersion: Invalid " + versionFolderName + ": " + entryName);
            }
        }
        return result;
    }

    /**
     * Closing the reader also closes the wrapped zip entry stream, and a failure on close is
     * ignored.
     */
    private void closeReader(Reader r) {
        if (r != null) {
            try {
                r.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    private ZipEntry getZipEntry(EntryKey key) throws PackageImportException {
        ZipEntry ze = entryByKey.get(key);
        if (ze == null) {
            // The message drops the first character of the key's filename.
            throw new PackageImportException("Missing " + key.filename.substring(1));
        }
        return ze;
    }

    /**
     * Only the first line of the entry is used, parsed as a decimal integer with no surrounding
     * whitespace allowed.
     */
    private int readDatabaseVersion(ZipFile zipFile) throws IOException, PackageImportException {
        ZipEntry dbVersionEntry = entryByKey.get(EntryKey.DB_VERSION);
        if (dbVersionEntry == null) {
            throw new PackageImportException("no databaseVersion");
        }

        InputStream is = zipFile.getInputStream(dbVersionEntry);

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String line = br.readLine();
            // An empty entry is reported as an EOFException, which the caller treats like any
            // other IOException.
            if (line == null) {
                throw new EOFException("no databaseVersion");
            }
            try {
                return Integer.valueOf(line);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid databaseVersion: '" + line + "'");
            }

        } finally {
            closeReader(br);
        }
    }

    private TrialInfo readTrialInfo(ZipFile zipFile, Gson gson) throws IOException, PackageImportException {
        // A missing trial info entry raises PackageImportException before any stream is opened.
        InputStreamReader rdr = new InputStreamReader(zipFile.getInputStream(getZipEntry(EntryKey.TRIAL_INFO)));
        try {
            return gson.fromJson(rdr, TrialInfo.class);
        } finally {
            closeReader(rdr);
        }
    }

    /**
     * The TypeToken carries the full generic list type, which Gson needs to build elements of T.
     */
    private <T> List<T> readList(ZipFile zipFile, EntryKey key, Gson gson, TypeToken<List<T>> tt) throws IOException, PackageImportException {
        InputStreamReader rdr = new InputStreamReader(zipFile.getInputStream(getZipEntry(key)));
        try {
            return gson.fromJson(rdr, tt.getType());
        } finally {
            closeReader(rdr);
        }
    }

}
