package com.evlarix.kdsmart.db.csvio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of one data line for the headings that are not fields of the line's item, grouped
 * by the class that takes them (ImportAs.implClass).
 */
public class ImportAsInfo {

	/**
	 * The SPECIMEN_COUNT heading, if the CSV has one.
	 */
	public ImportAsHeading specimenCountImportAsHeading;

	public final Map<ImportAsHeading, String> valueByIasHeading = new HashMap<>();

	private final Map<Class<?>, List<ImportAsHeading>> headingsByImplClass = new HashMap<>();

	public void addImportAsHeading(ImportAsHeading iasHdg, String value) {
		valueByIasHeading.put(iasHdg, value);
		List<ImportAsHeading> list = headingsByImplClass.get(iasHdg.importAsChosen.implClass);
		if (list == null) {
			list = new ArrayList<>();
			headingsByImplClass.put(iasHdg.importAsChosen.implClass, list);
		}
		list.add(iasHdg);
	}

	/**
	 * @return the headings whose ImportAs.implClass is implClass, in CSV order; empty if none
	 */
	public List<ImportAsHeading> getImportAsHeadings(Class<?> implClass) {
		List<ImportAsHeading> list = headingsByImplClass.get(implClass);
		return list == null ? Collections.<ImportAsHeading>emptyList() : list;
	}

	public String getValue(ImportAsHeading iasHdg) {
		return valueByIasHeading.get(iasHdg);
	}
}
