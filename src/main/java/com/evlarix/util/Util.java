package com.evlarix.util;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

public class Util {

	/**
	 * Non-word-character pattern.
	 * 
	 * BLANK <i>or</i> comma <i>or</i> underscore
	 */
	public static final String NON_WORD_PATTERN = "[, _]*";

	/**
	 * Removes blank, comma and underscore characters from the input string.
	 * 
	 * @param input
	 * @return the string stripped of non-word characters
	 */
	public static String removeNonWordChars(String input) {
		// "a, b_c" gives "abc". The pattern also matches empty runs, but only the listed
		// characters are removed.
		return input.replaceAll(NON_WORD_PATTERN, "");
	}

	/**
	 * Only the plain space character is removed.
	 */
	public static String removeSpaces(String input) {
		// Unlike \s, this admits tabs and such. 
		return input.replaceAll(" *", "");
	}
	
	public static final FileFilter TXT_FILE_FILTER = new FileFilter() {
		@Override
		public boolean accept(File f) {
			return f.getName().toLowerCase().endsWith(".txt");
		}
		
		@Override
		public String getDescription() {
			return "Text files (*.txt)";
		}
	};

	public static final FileFilter EXCEL_FILE_FILTER = new FileFilter() {
		
		@Override
		public String getDescription() {
			return "Excel Files (*.xls, *.xlsx)";
		}
		
		@Override
		public boolean accept(File f) {
			String loname = f.getName().toLowerCase();
			return loname.endsWith(".xlsx") || loname.endsWith(".xls");
		}
	};

	/**
	 * An empty line, or one whose first character is not a letter, counts as a comment. So "#x"
	 * and " name" both do.
	 */
	public static boolean isNonFieldbookCommentLine(String line) {
		if (line.isEmpty()) {
			return true;
		}
		
		return ! Character.isLetter(line.charAt(0));
	}
	
	@SafeVarargs
	public static final <K,V> void addListEntry(Map<K,List<V>> map, K k, V...vs) {
		List<V> list = map.get(k);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(k, list);
		}
		if (vs != null && vs.length > 0) {
			Collections.addAll(list, vs);
		}
	}
	
	/**
	 * Returns null when the resource is missing or cannot be decoded. The reason goes to standard
	 * error.
	 */
	public static BufferedImage readImage(Class<?> clz, String resourceName) {
		BufferedImage result = null;
		InputStream is = clz.getResourceAsStream(resourceName);
		if (is == null) {
			System.err.println("Missing resource: "+clz.getName()+"."+resourceName);
		}
		else {
			try (InputStream in = is) {
				result = ImageIO.read(in);
			} catch (IOException e) {
				System.err.println("Resource error '"+clz.getName()+"."+resourceName+": " + e.getMessage());
			}
		}
		return result;
	}
	
	public static File asFile(String path) {
		// Only "~" followed by the platform separator is expanded. A bare "~" or "~user" stays a
		// relative path.
		if (path.startsWith("~" + File.separator)) {
			return new File(System.getProperty("user.home"), path.substring(2));
		}

		return new File(path);
	}

	public static Box hBoxOf(Object...objs) {
		return boxOf(false, objs);
	}
	
	public static Box vBoxOf(Object...objs) {
		return boxOf(true, objs);
	}
	
	/**
	 * 
	 * @param objs Objects which will be added to the resulting Box.
	 * <ul>
	 * <li> {@code null} will cause an horizontal (or vertical) glue to be added.</li>
	 * <li> {@code 0} will cause an horizontal (or vertical) glue to be added.</li>
	 * <li> A negative {@link Integer} will cause a vertical (or horizontal) separator to be added.</li>
	 * <li> A positive {@link Integer} will cause an horizontal (or vertical) rigid area to be added.</li>
	 * <li> A {@link Component} will be added.</li>
	 * </ul>
	 * @return the Box
	 */
	private static Box boxOf(boolean vert, Object... objs) {
		Box box = vert ? Box.createVerticalBox() : Box.createHorizontalBox();

		for (Object c : objs) {
			if (c == null) {
				if (vert) {
					box.add(Box.createVerticalGlue());
				}
				else {
					box.add(Box.createHorizontalGlue());
				}
			}
			else if (c instanceof Component) {
				box.add((Component) c);
			}
			else if (c instanceof Number) {
				// Fractions are truncated, so 0.5 counts as 0 and adds glue rather than a strut.
				int value = ((Number) c).intValue();

				if (value < 0) {
					if (vert) {
						box.add(new JSeparator(SwingConstants.HORIZONTAL));
					}
					else {
						box.add(new JSeparator(SwingConstants.VERTICAL));
					}
				}
				else if (value == 0) {
					if (vert) {
						box.add(Box.createVerticalGlue());
					}
					else {
						box.add(Box.createHorizontalGlue());
					}
				}
				else if (vert) {
					box.add(Box.createVerticalStrut(value));
				}
				else {
					box.add(Box.createHorizontalStrut(value));
				}
			}
			else {
				// Any other object, such as a String, becomes a label showing its toString().
				String lbl = c.toString();
				box.add(new JLabel(lbl));
			}
		}

		return box;
	}
	
	private Util() { 
	}
}
