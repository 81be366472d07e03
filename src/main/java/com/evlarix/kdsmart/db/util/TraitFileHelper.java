/*
 * Checks the header row of a comma-separated trait file against the TraitFileColumn headings. The
 * constructor reads only the first line and rejects any unknown or repeated heading. It fails if a
 * required heading is absent, while optional ones may be left out. It records where each heading
 * sits and exposes the position numbers and the highest column index found.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.daldb.MissingFieldException;
import com.evlarix.kdsmart.db.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TraitFileHelper {

	
	private static final String TAG = TraitFileHelper.class.getSimpleName();

	private static final boolean REQUIRED_TRAIT_HEADING = true;
	private static final boolean OPTIONAL_TRAIT_HEADING = false;
	
	private static boolean isRequiredHeader(String h) {
		for (TraitFileColumn hd : TraitFileColumn.values()) {
			if (hd.csvFileHeading.equalsIgnoreCase(h)) {
				return hd.required;
			}
		}
		return false;
	}

	/**
	 * Keyed by the heading as written in the file, not lowercased.
	 */
	private Map<String, Integer> csvColumnIndexByFirstLineHeading = new HashMap<String, Integer>();
	private Map<String, Boolean> findIfRequired = new HashMap<String, Boolean>();
	private Map<String, Integer> indexOfSqlite = new HashMap<String, Integer>();

	public TraitFileHelper(File traitFile) throws MissingFieldException {

		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(traitFile));

			String readingHeader = br.readLine();

			// Seeded with every lowercased heading; the flag and position maps share these keys,
			// so lookups by a heading from this set always succeed.
			Set<String> missingHeaders = new HashSet<String>();
			for (TraitFileColumn header : TraitFileColumn.values()) {
				missingHeaders.add(header.csvFileHeading);
				findIfRequired.put(header.csvFileHeading, header.required);
				indexOfSqlite.put(header.csvFileHeading.toLowerCase(), header.sqlPosition);
			}

			String[] headers = FileUtility.splitCommaSeparatedLine(
					readingHeader);

			int csvColumnIndex = -1;
			for (String hdr : headers) {
				++csvColumnIndex;
				
				// Lowercasing lets "TraitName" match. A second "traitname" fails because its entry
				// is already gone, and it is reported as an invalid heading.
				boolean found = missingHeaders.remove(hdr.toLowerCase());
				if (found) {
					this.csvColumnIndexByFirstLineHeading.put(hdr, csvColumnIndex);
					continue ;
				}

				throw new MissingFieldException("Invalid heading: "+hdr);
			}

			// Only required headings go into the message, and it is thrown only if one of them is
			// missing.
			if (!missingHeaders.isEmpty()) {
				boolean ifReqHeadingFound = false;
				StringBuilder sb = new StringBuilder("Missing headers: ");
				for (String hd : missingHeaders) {
					if (findIfRequired.get(hd)) {
						ifReqHeadingFound = true;
						sb.append(' ').append(hd);
					}
				}
				if (ifReqHeadingFound) {
					throw new MissingFieldException(sb.toString());
				}
			}
			
		} catch (FileNotFoundException e) {
			throw new MissingFieldException("Trait file not found: " + e.getMessage());
		} catch (IOException e) {
			throw new MissingFieldException("Unable to read trait file: " + e.getMessage());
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
	 * Returns the map itself, keyed by lowercased heading.
	 */
	public Map<String, Integer> getArrayHeadingMatch() {
		return indexOfSqlite;
	}

	/**
	 * Returns the largest column index, e.g. 3 for a header with four headings.
	 */
	public int getColumnCount() {
		List<Integer> list = new ArrayList<Integer> (csvColumnIndexByFirstLineHeading.values());
		Collections.sort(list);
		return list.get(list.size() - 1);
	}
}
