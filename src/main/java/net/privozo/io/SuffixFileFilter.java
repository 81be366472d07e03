package net.privozo.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files whose names end with one of the suffixes (ignoring case).
 */
public class SuffixFileFilter extends FileFilter {
	private final String description;
	private final String[] suffixes;

	/**
	 * @param suffixes e.g. ".xlsx", ".xls"; the first is the one FileUtil.ensureEndsWith appends
	 */
	public SuffixFileFilter(String description, String... suffixes) {
		this.description = description;
		this.suffixes = suffixes;
	}

	public String[] getSuffixes() {
		return suffixes;
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || FileUtil.endsWithAny(f.getName(), suffixes);
	}

	@Override
	public String getDescription() {
		return description;
	}
}
