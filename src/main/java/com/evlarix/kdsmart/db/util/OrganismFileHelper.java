/*
 * Reads the header row of a comma-separated organism file and ties each heading to a row, column
 * or note definition. It then checks every data row for empty required values. A heading matches a
 * definition by its main heading or one of its alternates, ignoring case. The first heading to
 * match a definition claims it and its column index. The constructor does all the work and throws
 * MissingFieldException on a missing required heading, on the first row lacking a required value,
 * or on a read failure.
 */
package com.evlarix.kdsmart.db.util;

import android.util.Log;

import com.evlarix.daldb.MissingFieldException;
import com.evlarix.kdsmart.db.FileUtility;
import com.evlarix.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrganismFileHelper {

	private static final String TAG = "Specimen Helper";

	private static final boolean REQUIRED = true;
	private static final boolean OPTIONAL = !REQUIRED;

	private Map<String, Integer> csvColumnIndexByFirstLineHeading = new HashMap<String, Integer>();

	private Map<String, Boolean> findIfRequired = new HashMap<String, Boolean>();


	/**
	 * Equality is identity while the hash uses the main heading, which stays consistent because
	 * identical objects share a heading, so each definition is a distinct key in the sets and maps
	 * below.
	 */
	private static class HeaderDef {
		private static final String[] NO_ALTERNATES = new String[0];
		public final boolean required;
		public final CsvTrialFileJoin csvTrialFileJoin;
		public final String[] alternates;
		/**
		 * A null synonym string gives no alternates; otherwise it is split on commas as written,
		 * so "col,range" yields {"col", "range"} with no trimming.
		 */
		HeaderDef(boolean reqd, CsvTrialFileJoin join, String syns) {
			this.required = reqd;
			this.csvTrialFileJoin = join;
			if (syns==null) {
				this.alternates = NO_ALTERNATES;
			}
			else {
				this.alternates = syns.split(",");
			}
		}

		/**
		 * True when h equals the main heading or any alternate ignoring case, e.g. "RANGE" matches
		 * the column definition through its alternate.
		 */
		public boolean matches(String h) {
			if (csvTrialFileJoin.csvHeading.equalsIgnoreCase(h)) {
				return true;
			}
			for (String a : alternates) {
				if (a.equalsIgnoreCase(h)) {
					return true;
				}
			}
			return false;
		}
		@Override
		public int hashCode() {
			return csvTrialFileJoin.csvHeading.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			// Enforce identity
			return (this==o);
		}

		@Override
		public String toString() {
			return csvTrialFileJoin.csvHeading;
		}
	}

	/**
	 * Order matters, since the constructor and getSynonyms take the first definition that matches.
	 * Building these entries loads CsvTrialFileJoin, whose constructor throws for a column with no
	 * CSV heading.
	 */
	private static final HeaderDef[] HEADER_DEFINITIONS = {
		new HeaderDef(REQUIRED, CsvTrialFileJoin.PLOT_ROW, null),
		new HeaderDef(REQUIRED, CsvTrialFileJoin.PLOT_COLUMN, "col,range"),
		
		new HeaderDef(OPTIONAL, CsvTrialFileJoin.NOTE, "organismnote"),
	};
	private static List<HeaderDef> REQUIRED_HEADER_DEFS;
	private static List<HeaderDef> OPTIONAL_HEADER_DEFS;
	
	static {
		List<HeaderDef> req = new ArrayList<>();
		List<HeaderDef> opt = new ArrayList<>();
		for (HeaderDef hdef : HEADER_DEFINITIONS) {
			if (hdef.required) req.add(hdef); else opt.add(hdef);
		}
		
		REQUIRED_HEADER_DEFS = Collections.unmodifiableList(req);
		OPTIONAL_HEADER_DEFS = Collections.unmodifiableList(opt);
	}
	
	private static boolean isRequiredHeader(String h) {
		for (HeaderDef hd : REQUIRED_HEADER_DEFS) {
			if (hd.matches(h)) return true;
		}
		return false;
	}

	private final String[] headers;
	
	private final List<String> organsHeadings = new ArrayList<String>();
	
	/**
	 * Filled only by the first heading to claim each definition; these entries drive the per-row
	 * value check.
	 */
	private Map<HeaderDef,Pair<Integer,String>> columnIndexAndHeadingByHeaderDef
			= new HashMap<HeaderDef,Pair<Integer,String>>();
	

	private enum CsvTrialFileJoin {
		PLOT_ROW(OrganismFileColumn.PLOT_ROW),
		PLOT_COLUMN(OrganismFileColumn.PLOT_COLUMN),
		NOTE(OrganismFileColumn.ORGANISM_NOTE);

		public final String csvHeading;
		public final OrganismFileColumn organismFileColumn;

		CsvTrialFileJoin(OrganismFileColumn column) {
			if (column.csvFileHeading == null) {
				throw new IllegalArgumentException(
						"OrganismFileColumn." + column.name() + " has no csvFileHeading"
				);
			}
			this.csvHeading =  column.csvFileHeading;
			this.organismFileColumn = column;
		}

		public static CsvTrialFileJoin lookup(String s) {
			for (CsvTrialFileJoin join : values()) {
				if (s.equalsIgnoreCase(join.csvHeading)) {
					return join;
				}
			}
			return null;
		}
	}

	public OrganismFileHelper(File organFile) throws MissingFieldException {
			
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(organFile));
			
			String readingHeader = br.readLine();
			
			// Starts with every definition; each claimed one is removed, so what remains after the
			// loop was never seen.
			Set<HeaderDef> missingHeaders = new HashSet<>(REQUIRED_HEADER_DEFS);
			missingHeaders.addAll(OPTIONAL_HEADER_DEFS);
					
			headers = FileUtility.splitCommaSeparatedLine(readingHeader);
			
			Map<HeaderDef, List<String>> requiredSeenMultipleTimes = new HashMap<>();
			
			HeaderDef found;
			int csvColumnIndex = -1;
			for (String hdr : headers) {
				++csvColumnIndex;
				found = null;
				// All definitions are searched, so a heading whose definition was already taken
				// is seen as a repeat rather than as an organism heading.
				for (HeaderDef hd : HEADER_DEFINITIONS) {
					if (hd.matches(hdr)) {
						found = hd;
						break;
					}
				}
				if (found == null) {
					organsHeadings.add(hdr);
					continue;
				}
				if (missingHeaders.remove(found)) {
					columnIndexAndHeadingByHeaderDef.put(found, new Pair<>(csvColumnIndex, hdr));
					this.csvColumnIndexByFirstLineHeading.put(hdr, csvColumnIndex);
					continue;
				}
				
				// A repeat: a header with "col" at index 1 and "range" at index 3 gives the column
				// definition the list ["col", "range"], the first name coming from the claimed
				// pair.
				if (isRequiredHeader(hdr)) {
					List<String> list = requiredSeenMultipleTimes.get(found);
					if (list == null) {
						list = new ArrayList<>();
						Pair<Integer, String> pair =  columnIndexAndHeadingByHeaderDef.get(found);
						if (pair != null) {
							list.add(pair.second);
						}
						requiredSeenMultipleTimes.put(found, list);
					}
					list.add(hdr);
				}
				else {
					organsHeadings.add(hdr);
				}
			}

			// Repeated required headings are only logged; reading goes on with the first
			// occurrence.
			if (!requiredSeenMultipleTimes.isEmpty()) {
				StringBuilder sb = new StringBuilder("Repeated headers:");
				for (HeaderDef hd : requiredSeenMultipleTimes.keySet()) {
					List<String> list = requiredSeenMultipleTimes.get(hd);
					sb.append('\n').append(hd.csvTrialFileJoin.csvHeading);
					sb.append(':');
					for (String s : list) {
						sb.append(' ').append(s);
					}
				}
				Log.e(TAG, sb.toString());
			}
			
			// Optional definitions may be absent, so only required ones cause the failure below.
			missingHeaders.removeAll(OPTIONAL_HEADER_DEFS);
			if (!missingHeaders.isEmpty()) {
				StringBuilder sb = new StringBuilder("Missing headers:");
				for (HeaderDef hd : missingHeaders) {
					sb.append(' ').append(hd.csvTrialFileJoin.csvHeading);
				}
				throw new MissingFieldException(sb.toString(), organFile.getName());
			}
			
			String line;
			int lineNumber = 1;  // read first line above
			Set<Map.Entry<HeaderDef,Pair<Integer,String>>> hdgAndIndexSet = columnIndexAndHeadingByHeaderDef.entrySet();
			while (null != (line = br.readLine())) {				
				++lineNumber;
				String[] fields = FileUtility.splitCommaSeparatedLine(line);

				Set<HeaderDef> missingHeadersInLine = null;
				for (Map.Entry<HeaderDef,Pair<Integer,String>> entry : hdgAndIndexSet) {
					Pair<Integer,String> hdgAndIndex = entry.getValue();
					String datum = "";
					// A row shorter than a recorded index reads as empty: with the column at index
					// 1, the row "5" has one field, so that value counts as missing.
					if (hdgAndIndex.first < fields.length) {
						datum = fields[hdgAndIndex.first];
					}
					if (datum.isEmpty()) {
						HeaderDef hd = entry.getKey();
						if (hd.required) {
							if (missingHeadersInLine == null) {
								missingHeadersInLine = new HashSet<>();
							}
							missingHeadersInLine.add(hd);
						}
					}
				}
				
				// The first bad row stops the read; later rows are not checked.
				if (missingHeadersInLine != null) {
					String location = "Line#" + lineNumber;
					StringBuilder sb = new StringBuilder();
					sb.append("Missing header values for:");
					for (HeaderDef hd : missingHeadersInLine) {
						sb.append(' ').append(hd.csvTrialFileJoin.csvHeading);
					}
					String msg = sb.toString();
					Log.e(TAG, location + ": " + msg);
					throw new MissingFieldException(msg, location);
				}
			}
		} 
		catch (IOException e) {
			Log.e(TAG, e.getMessage());
			// Read failures are logged, then rethrown as MissingFieldException, the only exception
			// the constructor declares.
			throw new MissingFieldException(e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ignore) {
					
				}
			}
		}
	}

	/**
	 * Returns the alternates of the first definition the name matches, by main heading or
	 * alternate, so "range" gives {"col", "range"}. The array is the definition's own, and unknown
	 * names give an empty array.
	 */
	public static String[] getSynonyms(String fileColumnName) {
		for (HeaderDef def : HEADER_DEFINITIONS) {
			if (def.matches(fileColumnName)) {
				return def.alternates;
			}
		}
		return new String[0];
	}
}
