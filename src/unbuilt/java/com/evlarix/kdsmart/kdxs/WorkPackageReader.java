/*
 * Reads an exported work package zip into a WorkPackage, either from a File through ZipFile or
 * from a document provider whose stream is reopened and rescanned for each entry. Both paths first
 * scan every entry. Names with "/attachments/" after their first character are collected as
 * attachments, entries under a version folder set a version number, and the rest are indexed by
 * filename suffix in entryByKey. Next the database version is checked against
 * LATEST_SUPPORTED_VERSION, and a Gson chosen by export version parses the trial info and entity
 * lists. The static copyAttachments runs as a later step: it writes the attachments into media
 * folders and records them in the database, reading them through the zip or provider that the
 * WorkPackage keeps.
 */
package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.csvio.KDSmartUriDocFileProvider;
import com.evlarix.kdsmart.db.entities.MediaFileRecord;
import com.evlarix.kdsmart.db.entities.PackageHelper;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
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
import com.evlarix.util.Either;
import com.evlarix.util.LogProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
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
import java.util.zip.ZipInputStream;

import org.apache.commons.collections15.Closure;

public class WorkPackageReader {

	/**
	 * Highest database version accepted; both read paths reject packages above it, and initCheck
	 * lets callers fail early when their own database is newer.
	 */
	public static final int LATEST_SUPPORTED_VERSION = 36;
	
	/**
	 * Throws an unchecked exception only when the given version exceeds LATEST_SUPPORTED_VERSION;
	 * equal or lower values return silently.
	 */
	public static final void initCheck(int kdsmartDatabaseVersion)
	{
		if (kdsmartDatabaseVersion > LATEST_SUPPORTED_VERSION) {
			throw new RuntimeException("WorkPackageReader doesn't know kdsmartDatabaseVersion="+kdsmartDatabaseVersion);
		}
	}
	
	private static final String TAG = WorkPackageReader.class.getSimpleName();

	/**
	 * Filled by the scan methods and read by getZipEntry and the version readers, so a read
	 * depends on the scan having run first in the same call; instance state means one reader
	 * should handle one package at a time.
	 */
	private final Map<EntryKey,ZipEntry> entryByKey = new HashMap<EntryKey,ZipEntry>();

    public WorkPackageReader() {}
    
	/**
	 * Each section is found by opening a new stream from the provider and scanning the zip from
	 * its start, so the document is streamed once for the scan and again for each section read. An
	 * empty document throws; a missing section returns Left with a message naming it. Plot
	 * attribute values are attached to plots before specimens are read, and an unknown attribute
	 * id stops the read.
	 */
	public Either<IOException, WorkPackage> readKDSmartUriDocFile(KDSmartUriDocFileProvider file
			, LogProvider logProvider) throws IOException, PackageImportException {
		
		if (file.getDocFileLength() <= 0) {
			throw new PackageImportException("File is empty: " + file.getDocFileName());
		}
		
		WorkPackage wp = new WorkPackage(file);

		// Cleared so entries from a package read earlier by this reader cannot satisfy lookups for
		// this one.
		entryByKey.clear();
		
		// First find all the entries and direct attachment entries
		// to the WorkPackage.attachmentEntries field
		Either<IOException, String> scan = buildEntryByKeyandCollectAttachmentsUri(file, wp, logProvider);
		if (scan.isLeft()) {
			return Either.left(scan.left());
		}
						
		// The scan sets databaseVersion when a databaseVersion folder entry exists; only otherwise
		// is the dedicated version entry read.
		if (wp.databaseVersion <= 0) {
			wp.databaseVersion = readDatabaseVersionUri(file);
		}
		if (wp.databaseVersion > LATEST_SUPPORTED_VERSION) {
			throw new IOException("Unsupported database version: " + wp.databaseVersion);
		}
		
		String dateFormat = null;
		// Export version 2 or lower gets no explicit date format; from 3 on, for example, dates
		// are parsed with the pattern including a zone offset.
		if (wp.exportVersion > 2) {
			dateFormat = "yyyy-MM-dd'T'HH:mm:ssZZ";
		}
		Gson gson = JsonUtil.newGsonBuilder(dateFormat).create();

		Either<IOException, TrialInfo> either;
		either = readTrialInfoUri(file, gson);
		if (either.isRight()) {
			wp.trialInfo = either.right();
		}
		else {
			return Either.left(new IOException("No Trial Info found"));
		}

		Either<IOException, List<Tag>> tags = readListUri(file, EntryKey.TAGS, gson, new TypeToken<List<Tag>>(){});
		if (tags.isRight()) {
			wp.tags = tags.right();
		}
		else {
			return Either.left(new  IOException("Tags not found"));
		}

		Either<IOException, List<Trait>> traits = readListUri(
				file,EntryKey.TRAITS, gson, new TypeToken<List<Trait>>(){});
		if (traits.isRight()) {
			wp.traits = traits.right();
		}
		else {
			return Either.left(new  IOException("Traits not found"));
		}

		Either<IOException, List<TraitInstance>> traitInstance = readListUri(
				file,EntryKey.TRAIT_INSTANCES, gson, new TypeToken<List<TraitInstance>>(){});
		if (traitInstance.isRight()) {
			wp.traitInstances = traitInstance.right();
		}
		else {
			return Either.left(new  IOException("TraitInstances not found"));
		}

		Either<IOException, List<Plot>> plots = readListUri(file, EntryKey.PLOTS, gson, new TypeToken<List<Plot>>(){});
		if (plots.isRight()) {
			wp.plots = plots.right();
		}
		else {
			return Either.left(new  IOException("Plots not found"));
		}
			
		Either<IOException, List<PlotAttributeValue>> plotAttributeValues = readListUri(
				file,EntryKey.PLOT_ATTRIBUTE_VALUES, gson, new TypeToken<List<PlotAttributeValue>>(){});
		if (plotAttributeValues.isRight()) {
			wp.plotAttributeValues = plotAttributeValues.right();
		}
		else {
			return Either.left(new  IOException("Plots Attr not found"));
		}
			
		// Needs trialInfo, plots and their values all read already; fills each value's attribute
		// name and groups the values onto their plots.
		Either<IOException, String> result = setPlotAttributeValuesToPlots(wp.trialInfo, wp.plots, wp.plotAttributeValues);
		if(result.isLeft()) {
			return Either.left(new IOException("Plot Attributes could not be set, Cant proceed"));
		}

		Either<IOException, List<Specimen>> specimens = readListUri(file, EntryKey.SPECIMENS, gson, new TypeToken<List<Specimen>>(){});
		if (specimens.isRight()) {
			wp.specimens = specimens.right();
		}
		else {
			return Either.left(new  IOException("Specimens not found"));
		}

		Either<IOException, List<SampleImpl>> sampleImpl = readListUri(file, EntryKey.SAMPLES, gson, new TypeToken<List<SampleImpl>>(){});
		if (sampleImpl.isRight()) {
			wp.samples = sampleImpl.right();
		}
		else {
			return Either.left(new  IOException("Samples not found"));
		}

		return Either.right(wp);	
	}
	
	/**
	 * Builds an id-to-name map from the trial's plot attributes, then names each value and groups
	 * it by plot id; a value whose attribute id is not in the trial returns Left at once, leaving
	 * earlier values already named. Each plot is then given its group through PackageHelper.
	 * Example: attribute {7:"Rep"} and two values for plot 1 with attribute 7 give plot 1 a list
	 * of two values named "Rep".
	 */
	public Either<IOException, String> setPlotAttributeValuesToPlots(TrialInfo trialInfo, List<Plot> plots, List<PlotAttributeValue> values) {
		
		Map<Integer,String> plotAttributeNameById = new HashMap<>();
		for (PlotAttribute attr : trialInfo.plotAttributes) {
			// A repeated attribute id keeps the last name seen.
			plotAttributeNameById.put(attr.getPlotAttributeId(), attr.getPlotAttributeName());
			
		}
		
		Map<Integer,List<PlotAttributeValue>> plotAttributeListByPlotId = new HashMap<>();
		for (PlotAttributeValue v: values) {
			
			String plotAttributeName = plotAttributeNameById.get(v.getAttributeId());
			
			if(plotAttributeName == null)
				return Either.left(new IOException("Cant proceed Plot Attribute Name not found"));
			else
				v.plotAttributeName = plotAttributeName;
			
			List<PlotAttributeValue> list = plotAttributeListByPlotId.get(v.getPlotId());
			if (list == null) {
				list = new ArrayList<PlotAttributeValue>();
				plotAttributeListByPlotId.put(v.getPlotId(), list);
			}
			list.add(v);
		}

		for(Plot p: plots) {
			// Plots with no values pass null here.
			PackageHelper.setPlotAttributeValues(p, plotAttributeListByPlotId.get(p.getPlotId()));
		}
		
		return Either.right("It worked");
	}
	
	/**
	 * Uses ZipFile for random access to entries, so each section is read directly rather than by
	 * rescanning. A missing section throws PackageImportException from getZipEntry instead of
	 * returning Left, and plot attribute values are stored but not attached to plots here. On
	 * success the open ZipFile belongs to the returned WorkPackage.
	 */
	public Either<IOException, WorkPackage> read(File file, LogProvider logProvider) throws IOException, PackageImportException {
		
		if (file.length() <= 0) {
			throw new PackageImportException("File is empty: " + file.getPath());
		}
		
		// copyAttachments later reads attachment entries through wp.zipFile, so the ZipFile is
		// closed here only when the read fails.
		ZipFile zipFile = new ZipFile(file);
		// Becomes true only after every section has parsed; any exception before that leaves it
		// false so the finally block closes the zip.
		boolean handedOver = false;
		try {
		WorkPackage wp = new WorkPackage(zipFile);

		entryByKey.clear();
		
		// First find all the entries and direct attachment entries
		// to the WorkPackage.attachmentEntries field
		buildEntryByKeyAndCollectAttachments(zipFile, wp, logProvider);
						
		if (wp.databaseVersion <= 0) {
			// Throws PackageImportException when the scan found no version entry at all.
			wp.databaseVersion = readDatabaseVersion(zipFile);
		}
		if (wp.databaseVersion > LATEST_SUPPORTED_VERSION) {
			throw new IOException("Unsupported database version: " + wp.databaseVersion);
		}
		
		String dateFormat = null;
		if (wp.exportVersion > 2) {
			dateFormat = "yyyy-MM-dd'T'HH:mm:ssZZ";
		}
		Gson gson = JsonUtil.newGsonBuilder(dateFormat).create();
		
		// Each read throws on a missing entry, so this order decides which missing section is
		// reported first.
		wp.trialInfo = readTrialInfo(zipFile, gson);
		
		wp.tags = readList(zipFile, EntryKey.TAGS, gson, new TypeToken<List<Tag>>(){});
		wp.traits = readList(zipFile, EntryKey.TRAITS, gson, new TypeToken<List<Trait>>(){});
		wp.traitInstances = readList(zipFile, EntryKey.TRAIT_INSTANCES, gson, new TypeToken<List<TraitInstance>>(){});
		wp.plots = readList(zipFile, EntryKey.PLOTS, gson, new TypeToken<List<Plot>>(){});
		wp.plotAttributeValues = readList(zipFile, EntryKey.PLOT_ATTRIBUTE_VALUES, gson, new TypeToken<List<PlotAttributeValue>>(){});
		wp.specimens = readList(zipFile, EntryKey.SPECIMENS, gson, new TypeToken<List<Specimen>>(){});
		wp.samples = readList(zipFile, EntryKey.SAMPLES, gson, new TypeToken<List<SampleImpl>>(){});

		handedOver = true;
		return Either.right(wp);	
		} finally {
			if (!handedOver) {
				try {
					zipFile.close();
				} catch (IOException ignore) { }
			}
		}
	}

	/**
	 * Indexes the database plots by the identifier used in attachment paths, makes sure both media
	 * folders exist, then for each attachment parses plot identifier and optional specimen number,
	 * finds the plot, renames the file for the target trial and sample group, writes it and
	 * records it. Problems with a single entry are added to warnings and that entry is skipped;
	 * folder problems throw. Returns the number of files written.
	 */
	public static int copyAttachments(KDSmartDatabase database,
			final WorkPackage wp, WorkPackageImportHelper importHelper, File picturesMediaFolder,
			File audioMediaFolder, List<String> warnings) throws PackageImportException {
		
		int count = 0;
		if (wp.attachmentEntries.isEmpty()) {
			
			// Nothing to do
			return count;
		}
		
		int sampleGroupId = importHelper.getSampleGroupId();
		int trialId = wp.databaseTrial.getTrialId();
		
		wp.databaseTrial.getPlotIdentSummary().hasXandY();
		
		// Keys are the user plot id as text when set, else "block,column,row" when the trial uses
		// blocks, else "column,row" when it has X and Y. Example: user plot id 42 gives "42";
		// block 2, column 3, row 5 gives "2,3,5". Plots fitting none of these are not indexed, so
		// their attachments get a missing-plot warning.
		final Map<String,Plot> dbPlotByPlotIdent = new HashMap<String,Plot>();	
		Closure<Plot> plotVisitor = new Closure<Plot>() {
			@Override
			public void execute(Plot plot) {
				Integer userPlotId = plot.getUserPlotId();
				if (userPlotId != null) {
					dbPlotByPlotIdent.put(String.valueOf(userPlotId), plot);
				} else if (wp.databaseTrial.getPlotIdentSummary().getIsUsedForBlocks()) {
					int block = plot.getPlotBlock();
					int column = plot.getPlotColumn();
					int row = plot.getPlotRow();
					String blockColRow = block + "," + column + "," + row;
					dbPlotByPlotIdent.put(blockColRow, plot);			
				} else if (wp.databaseTrial.getPlotIdentSummary().hasXandY()) {
					String xYIdent = plot.getPlotColumn() + "," + plot.getPlotRow();
					dbPlotByPlotIdent.put(xYIdent, plot);
				}
			}
		};
		
		wp.combinedPlotStore.visitDatabasePlots(plotVisitor);

		// An existing path that is not a folder throws; a missing folder is created with its
		// parents.
		if (!picturesMediaFolder.isDirectory()) {
			if (picturesMediaFolder.exists()) {
				throw new PackageImportException("Not a folder: " + picturesMediaFolder.getPath());
			}
			if (! picturesMediaFolder.mkdirs() ) {
				throw new PackageImportException("Unable to create folder: " + picturesMediaFolder.getPath());
			}
		}
		if (!audioMediaFolder.isDirectory()) {
			if (audioMediaFolder.exists()) {
				throw new PackageImportException("Not a folder: " + audioMediaFolder.getPath());
			}
			if (! audioMediaFolder.mkdirs() ) {
				throw new PackageImportException("Unable to create folder: " + audioMediaFolder.getPath());
			}
		}
		
		CombinedPlotStore combinedPlotStore = wp.combinedPlotStore;
		if (combinedPlotStore == null) {
			throw new PackageImportException("Missing CombinedPlotStore");
		}
		// One buffer reused for every attachment copy.
		final byte[] buf = new byte[8192];

		// configuring the matching pattern
		Pattern entryPictureNamePattern = Pattern.compile("^(.*)/attachments/([^/]+)(/([^/]*))?/(.*\\.(jpg|png))$");
		// In both entry patterns group 2 is the folder after "attachments" holding the plot
		// identifier, optional group 4 a specimen number folder and group 5 the file name.
		// Example: "pkg/attachments/42/3/a.jpg" gives plot "42", specimen "3", file "a.jpg";
		// "pkg/attachments/42/a.jpg" leaves group 4 null.
		Pattern entryAudioNamePattern = Pattern.compile("^(.*)/attachments/([^/]+)(/([^/]*))?/(.*\\.(3gp))$");
		
		// File names of the form "Trial_<digits>-Plot_<ident>-<part>.<ext>", where ident and part
		// contain no hyphen; group 2 is the ident, group 3 the part, group 4 the extension.
		Pattern pictureNamePattern = Pattern.compile("^Trial_([0-9]+)-Plot_([^-]+)-([^-]+)\\.(jpg|png)$");
		Pattern audioNamePattern = Pattern.compile("^Trial_([0-9]+)-Plot_([^-]+)-([^-]+)\\.(3gp)$");

		for (ZipEntry ze : wp.attachmentEntries) {
			String name = ze.getName();

			// Now I need to match the pattern to the matching zipEntry
			Matcher m = entryPictureNamePattern.matcher(name);
			Matcher am = entryAudioNamePattern.matcher(name);
			// Entries whose paths match neither pattern are only warned about.
			if (!(m.matches() || am.matches())) {
				warnings.add("Unsupported Attachment name: '" + name + "'");
				continue;
			}
			
			String filename;

			String plotIdent;
			String snText;
			Integer specimenNumber = null;
			// When both could match, the picture groups are used.
			if (m.matches()) {
				plotIdent = m.group(2);
				snText = m.group(4);
				filename = m.group(5);
			} else {
				plotIdent = am.group(2);
				snText = am.group(4);
				filename = am.group(5);
			}

			
			if (Check.isEmpty(plotIdent)) {
				warnings.add("Invalid Plot Identifier: '" + plotIdent + "' in Attachment " + filename);
				continue;
			}

			// Lookup uses the identifier text exactly, so "42" and "042" are different plots.
			Plot dbPlot = dbPlotByPlotIdent.get(plotIdent);
			if (dbPlot == null) {
				warnings.add("Missing Database Plot for: '" + plotIdent +  "' in Attachment " + filename);
				continue;
			}
			
			// No specimen folder, or an empty one, means the attachment belongs to the plot
			// itself.
			if (Check.isEmpty(snText)) {
				specimenNumber = PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT;
			}
			else {
				try {
					specimenNumber = Integer.valueOf(snText);
				}
				catch (NumberFormatException e) {
					warnings.add("Invalid specimen number: '" + snText + "' in Attachment " + filename);
					continue;
				}
			}

			InputStream is = null;
			OutputStream os = null;
			
			try {
				
				// Provider-based packages have no ZipFile, so the entry is found by streaming the
				// document again until its name matches.
				if(wp.zipFile == null) {
					is = getInputStreamForEntry(ze, wp.provider);
				}
				else
					is = wp.zipFile.getInputStream(ze);

				Matcher fnm = pictureNamePattern.matcher(filename);
				Matcher fnm2 = audioNamePattern.matcher(filename);

				// The file's own trial number is replaced by the target trial id, and a non-zero
				// sample group id is appended before the extension. Example: trialId 9,
				// sampleGroupId 4, "Trial_5-Plot_42-77.jpg" becomes "Trial_9-Plot_42-77-4.jpg";
				// with sampleGroupId 0 it becomes "Trial_9-Plot_42-77.jpg".
				if (fnm.matches()) {
					fnm.group(1);
					String filePlotIdent = fnm.group(2);
					String timeStamp = fnm.group(3);
					String suffix = fnm.group(4);

					if (0 == sampleGroupId ) {
						filename = String.format("Trial_%d-Plot_%s-%s.%s", trialId, filePlotIdent, timeStamp, suffix);
					}
					else {
						filename = String.format("Trial_%d-Plot_%s-%s-%d.%s", 
								trialId, filePlotIdent, timeStamp, sampleGroupId, suffix);
						
					}
			
				}
				
				else if (fnm2.matches()) {
					fnm2.group(1);
					String filePlotIdent = fnm2.group(2);
					String timeStamp = fnm2.group(3);
					String suffix = fnm2.group(4);

					if (0 == sampleGroupId ) {
						filename = String.format("Trial_%d-Plot_%s-%s.%s", trialId, filePlotIdent, timeStamp, suffix);
					}
					else {
						filename = String.format("Trial_%d-Plot_%s-%s-%d.%s", 
								trialId, filePlotIdent, timeStamp, sampleGroupId, suffix);						
					}
				}
				
				else if (0 != sampleGroupId ) {
					// The - must be inserted before the final .
					int pos = filename.lastIndexOf('.');
					// Other names only gain the sample group id: "a.jpg" with group 4 becomes
					// "a-4.jpg"; a name without a dot, or whose only dot is at position 0, gets
					// "-4" at the end.
					if (pos > 0) {
						filename = filename.substring(0,pos) + '-' + sampleGroupId + filename.substring(pos);
					}
					else {
						filename = filename + '-' + sampleGroupId;
					}
				}
				
				
				// Chosen by whether the final file name matches the picture name pattern.
				File mediaFolder = (fnm.matches())?picturesMediaFolder:audioMediaFolder;
				File attachmentOutFile = new File(mediaFolder, filename);
				// Names whose resolved path lands outside the media folder, such as ones with
				// "../", are warned about and not written.
				if (!isInsideFolder(mediaFolder, attachmentOutFile)) {
					warnings.add("Invalid attachment file name: '" + filename + "' in Attachment " + name);
					// The finally block still closes the input stream opened above.
					continue;
				}
				os = new FileOutputStream(attachmentOutFile);

				// A null stream, when the provider did not find the entry, leaves the output file
				// empty.
				if (is != null) {
					int nr;
					
					while (-1 != (nr = is.read(buf))) {
						os.write(buf, 0, nr);
					}
				}
				
				// Files are grouped by plot identifier, then by specimen number, creating each
				// level on first use.
				Map<Integer,List<File>> specimenNumberFiles = wp.specimenNumberAttachmentsByPlotIdent.get(plotIdent);
				if (specimenNumberFiles == null) {
					specimenNumberFiles = new HashMap<Integer,List<File>>();
					wp.specimenNumberAttachmentsByPlotIdent.put(plotIdent, specimenNumberFiles);
				}
				List<File> files = specimenNumberFiles.get(specimenNumber);
				if (files == null) {
					files = new ArrayList<File>();
					specimenNumberFiles.put(specimenNumber, files);
				}
				files.add(attachmentOutFile);
				++count;
				

				MediaFileRecord mfr = new MediaFileRecord();
				mfr.sampleGroupId = sampleGroupId;
				mfr.trialId = trialId;
				// The record links to the database plot by its id rather than by the identifier
				// text.
				mfr.plotId  = dbPlot.getPlotId();
				mfr.specimenNumber = specimenNumber;
				mfr.filePath = attachmentOutFile.getPath();
				
				database.addMediaFileRecord(mfr);

			}
			catch (IOException e) {
				// An I/O failure on one entry becomes a warning and the loop moves on to the next.
				warnings.add(name + ": " + e.getMessage());
			}
			finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException ignore) { }
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException ignore) { }
				}
			}
		}
		return count;
	}
	
	/**
	 * Appending the separator keeps a sibling such as "media2" from passing as inside "media".
	 * Canonicalisation failure throws IOException, which copyAttachments turns into a warning.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Opens a new document stream and walks entries until one has the same name; the returned
	 * stream is positioned at that entry's data, so closing it closes the whole document stream.
	 * Returns null when the provider fails or no entry matches, closing the stream in the latter
	 * case.
	 */
	public static InputStream getInputStreamForEntry(ZipEntry findZipEntry, KDSmartUriDocFileProvider docFile) throws EOFException, IOException {
		// Handles media files stored on a DocumentFile content provider
		Either<IOException, InputStream> streamEither= docFile.getInputStream();
		if(streamEither.isRight()) {
			InputStream stream = streamEither.right();

			ZipInputStream zipInputStream = new ZipInputStream(stream); 
			ZipEntry zipEntry = null; 
			while((zipEntry = zipInputStream.getNextEntry()) != null) { 
				if(zipEntry.getName().equals(findZipEntry.getName()))
					return zipInputStream;
			}
			zipInputStream.close();
		}
		return null;
	}

	// Helper classes for getVersionIfInteger(...)
	
	abstract static class VersionCheck {
		/**
		 * Folder segment that marks a version entry; the number itself is the last segment of the
		 * entry name.
		 */
		public final String folderName;
		VersionCheck(String folderName) {
			this.folderName = folderName;
		}
		
		/**
		 * Stores the parsed number in the WorkPackage field this check owns.
		 */
		abstract void setVersionNumber(WorkPackage obj, int versionNumber);
	}
	
	/**
	 * Tried in this order for each non-attachment entry; the first folder that yields an integer
	 * wins and the rest are skipped.
	 */
	private static VersionCheck[] VERSION_CHECKS = new VersionCheck[] {
		new VersionCheck("databaseVersion") {
			@Override
			void setVersionNumber(WorkPackage wp, int versionNumber) {
				wp.databaseVersion = versionNumber;
			}
		},
		new VersionCheck("exportVersion") {
			@Override
			void setVersionNumber(WorkPackage wp, int versionNumber) {
				wp.exportVersion = versionNumber;
			}
		},
		new VersionCheck("kdsmartVersion") {
			@Override
			void setVersionNumber(WorkPackage wp, int versionNumber) {
				wp.kdsmartVersion = versionNumber;
			}
		},
	};
	
	/**
	 * Scans the entries of the document's zip stream, recording version numbers,
	 * known entries and attachment entries in the {@link WorkPackage}.
	 */
	private Either<IOException,String> buildEntryByKeyandCollectAttachmentsUri(
			KDSmartUriDocFileProvider file, WorkPackage workPackage, LogProvider logProvider)
	{
		Either<IOException, InputStream> either = file.getInputStream();
		ZipEntry ze = null;
		String slashedAttachments = "/attachments/";
		
		if(either.isRight()) {
			
			ZipInputStream inputStream;
			inputStream = new ZipInputStream(new BufferedInputStream(either.right()));
			try {
				while ((ze = inputStream.getNextEntry()) != null) {
					if (ze.isDirectory()) {
						continue;
					}
					
					String entryName = ze.getName();
					int pos = entryName.indexOf(slashedAttachments);
					// Both -1 and 0 land here, so a name starting with "/attachments/" is treated
					// as a normal entry, not an attachment.
					if (pos <= 0) {
						boolean found = false;
						for (VersionCheck vc : VERSION_CHECKS) {
							Integer version = getVersionIfInteger(entryName, vc.folderName, logProvider);
							if (null != version) {
								found = true;
								vc.setVersionNumber(workPackage, version);
								break;
							}
						}
						// Entries that set a version are never matched against EntryKey filenames.
						if (!found) {
							// There is no version information ... so it must
							// be included in the main file.
							for (EntryKey key : EntryKey.values()) {
								// Every key whose filename the name ends with is set, and a later
								// entry with the same suffix replaces an earlier one.
								if (entryName.endsWith(key.filename)) {
									this.entryByKey .put(key, ze);
								}
							}
						}
					}
					else {
						// Found an attachment
						workPackage.attachmentEntries.add(ze);
					}
				}
			} catch (IOException e) {
				return Either.left(e);
			}
			finally {
				try {
					inputStream.close();
				}catch (IOException e) {
					return Either.left(e);				}
	
			}
		}
		else {
			// The provider could not open a stream, so its error is returned unchanged.
			return Either.left(either.left());
		}
		
		return Either.right("  Processing WorkPackage was success");
	}
	
	/**
	 * Same rules as the provider scan, but over ZipFile's entry table, which needs no reading of
	 * entry data.
	 */
	private void buildEntryByKeyAndCollectAttachments(ZipFile zipFile, WorkPackage wp, LogProvider logProvider)
	{
		ZipEntry ze = null;
		String slashedAttachments = "/attachments/";
		
		Enumeration<?> ze2 = zipFile.entries();
		while (ze2.hasMoreElements()) {
			ze = (ZipEntry) ze2.nextElement();
						
			if (ze.isDirectory()) {
				continue;
			}
			
			String entryName = ze.getName();
			int pos = entryName.indexOf(slashedAttachments);
			if (pos <= 0) {
				boolean found = false;
				for (VersionCheck vc : VERSION_CHECKS) {
					Integer version = getVersionIfInteger(entryName, vc.folderName, logProvider);
					if (null != version) {
						found = true;
						vc.setVersionNumber(wp, version);
						break;
					}
				}
				if (!found) {
					// There is no version information ... so it must
					// be included in the main file.
					for (EntryKey key : EntryKey.values()) {
						if (entryName.endsWith(key.filename)) {
							entryByKey.put(key, ze);
						}
					}
				}
			}
			else {
				// Found an attachment
				wp.attachmentEntries.add(ze);
			}
		}
	}
	
	/**
	 * Returns the integer after the last '/' when the name contains "/<folder>/" with something
	 * before it, else null. Example: "pkg/databaseVersion/36" gives 36; "pkg/databaseVersion/x"
	 * logs a warning and gives null, so the caller tries the next folder and then the EntryKey
	 * filenames.
	 */
	private Integer getVersionIfInteger(String entryName, String versionFolderName, LogProvider logProvider) {
		Integer result = null;
		
		int pos = entryName.indexOf("/" + versionFolderName + "/");
		if (pos > 0) {
			pos = entryName.lastIndexOf('/');
			try {
				result = Integer.valueOf(entryName.substring(pos+1));
			}
			catch (NumberFormatException e) {
				logProvider.w(TAG, "checkVersion: Invalid " + versionFolderName + ": " + entryName);
			}
		}
		
		return result;
	}

	
	/**
	 * Closing the reader also closes the zip entry stream it wraps; close failures are ignored.
	 */
	private void closeReader(Reader r) {
		if (r != null) {
			try {
				r.close();
			} catch (IOException ignore) { }
		}
	}
	
	private ZipEntry getZipEntry(EntryKey key) throws PackageImportException {
		ZipEntry ze = entryByKey.get(key);
		if (null == ze) {
			// The message drops the first character of the key's filename.
			throw new PackageImportException("Missing " + key.filename.substring(1));
		}
		return ze;
	}
	
	/**
	 * Reads the first line of the DB_VERSION entry as an integer: a missing entry throws
	 * PackageImportException, an empty one EOFException, and a non-number IOException. The line is
	 * not trimmed, so "36 " is rejected.
	 */
	private int readDatabaseVersion(ZipFile zipFile) throws IOException, PackageImportException 
	{
		ZipEntry dbVersionEntry = entryByKey.get(EntryKey.DB_VERSION);
		if (dbVersionEntry == null) {
			throw new PackageImportException("no databaseVersion");
		}
		
		InputStream is = zipFile.getInputStream(dbVersionEntry);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			if (line == null) {
				throw new EOFException("no databaseVersion");
			}
			try {
				return Integer.valueOf(line);
			}
			catch (NumberFormatException e) {
				throw new IOException("Invalid databaseVersion: '" + line + "'");
			}
		}finally {
			closeReader(br);
		}
	}
	
	
	/**
	 * Requires the scan to have found DB_VERSION, then streams the document again and parses the
	 * first line of the first entry with a matching suffix. Returns -1 when the provider cannot
	 * open a stream or no entry matches.
	 */
	private int readDatabaseVersionUri(KDSmartUriDocFileProvider docFile) throws IOException, PackageImportException 
	{
		ZipEntry dbVersionEntry = entryByKey.get(EntryKey.DB_VERSION);
		if (dbVersionEntry == null) {
			throw new PackageImportException("no databaseVersion");
		}
		
		Either<IOException, InputStream> streamEither = docFile.getInputStream(); 
				
		if(streamEither.isRight()) {
			InputStream stream = streamEither.right();
			
			ZipInputStream zipInputStream = new ZipInputStream(stream); 
			ZipEntry zipEntry = null; 
			
			while ((zipEntry = zipInputStream.getNextEntry()) != null)
			{
				if(zipEntry.getName().endsWith(EntryKey.DB_VERSION.filename))
				{
					BufferedReader br = null;
					try {
						br = new BufferedReader(new InputStreamReader(zipInputStream));
						String line = br.readLine();
						if (line == null) {
							throw new EOFException("no databaseVersion");
						}
						try {
							return Integer.valueOf(line);
						}
						catch (NumberFormatException e) {
							throw new IOException("Invalid databaseVersion: '" + line + "'");
						}
					}finally {
						closeReader(br);
					}
				}
			}
			zipInputStream.close();
		}
	return -1;
	}
	
	/**
	 * Gson parses straight from the entry stream, which closing the reader also closes.
	 */
	private TrialInfo readTrialInfo(ZipFile zipFile, Gson gson) throws IOException, PackageImportException {
		InputStreamReader rdr = new InputStreamReader(zipFile.getInputStream(getZipEntry(EntryKey.TRIAL_INFO)));
		try {
			return gson.fromJson(rdr, TrialInfo.class);
		} finally {
			closeReader(rdr);
		}
	}
	
	/**
	 * The TypeToken carries the generic element type that a class literal cannot express, so Gson
	 * builds a list of the right entity class.
	 */
	private <T> List<T> readList(ZipFile zipFile,EntryKey key, Gson gson, TypeToken<List<T>> tt) throws IOException, PackageImportException {
		InputStreamReader rdr = new InputStreamReader(zipFile.getInputStream(getZipEntry(key)));
		try {
			return gson.fromJson(rdr, tt.getType());
		} finally {
			closeReader(rdr);
		}
	}
	
	/**
	 * Streams the document again and parses the first entry whose name ends with the trial info
	 * filename; returns Left when the provider fails or nothing matches. Gson parse errors are not
	 * caught here and reach the caller unchanged.
	 */
	private Either<IOException, TrialInfo> readTrialInfoUri(KDSmartUriDocFileProvider docFileProvider, Gson gson) throws IOException, PackageImportException {
		Either<IOException, InputStream> either = docFileProvider.getInputStream();
		ZipEntry entry = null;
		if(either.isRight()) {

			InputStream inputS = null;
			inputS = either.right();

			ZipInputStream zipInputStream = new ZipInputStream(inputS); 

			while((entry = zipInputStream.getNextEntry()) != null) { 
				if(entry.getName().endsWith(EntryKey.TRIAL_INFO.filename))
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream));
					try {
						return Either.right(gson.fromJson(reader, TrialInfo.class));
					} finally {
						closeReader(reader);
					}
				}
			}
			zipInputStream.close();
		}
		else 
			return Either.left(either.left());
		
		return Either.left(new IOException("Could not find Trial Info"));
	}
	
	/**
	 * Same approach as readTrialInfoUri for any list entry: the first entry with a matching suffix
	 * is parsed, with Left returned when the provider fails or no entry matches.
	 */
	private <T> Either<IOException,List<T>> readListUri(KDSmartUriDocFileProvider docFileProvider, EntryKey key, Gson gson, TypeToken<List<T>> tt) throws IOException, PackageImportException {
		Either<IOException, InputStream> either = docFileProvider.getInputStream();
		ZipEntry entry = null;
		if(either.isRight()) {

			InputStream inputS = null;
			inputS = either.right();

			ZipInputStream zipInputStream = new ZipInputStream(inputS); 

			while((entry = zipInputStream.getNextEntry()) != null) { 
				if(entry.getName().endsWith(key.filename))
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream));
					try {
						return Either.right(gson.fromJson(reader, tt.getType()));
					} finally {
						closeReader(reader);
					}
				}
			}
			zipInputStream.close();
		}
		else
			return Either.left(either.left());
		
		return Either.left(new IOException("Could not find Trial Information"));
	}


}
