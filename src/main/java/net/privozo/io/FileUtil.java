package net.privozo.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	private FileUtil() {
	}

	/**
	 * @return true for a ".lnk" file that starts with the shell link header (its size 0x4C,
	 * little-endian)
	 */
	public static boolean isMicrosoftWindowsShortcut(File file) {
		if (!file.isFile() || !file.getName().toLowerCase().endsWith(".lnk")) {
			return false;
		}
		try (InputStream in = new FileInputStream(file)) {
			byte[] b = new byte[4];
			return in.read(b) == 4 && b[0] == 0x4C && b[1] == 0 && b[2] == 0 && b[3] == 0;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @param suffixes e.g. ".csv"; the first is the one appended
	 * @return file if its name ends with one of the suffixes (ignoring case), else file with the
	 * first suffix appended
	 */
	public static File ensureEndsWith(File file, String[] suffixes) {
		if (suffixes.length == 0 || endsWithAny(file.getName(), suffixes)) {
			return file;
		}
		return new File(file.getPath() + suffixes[0]);
	}

	static boolean endsWithAny(String name, String[] suffixes) {
		String lower = name.toLowerCase();
		for (String suffix : suffixes) {
			if (lower.endsWith(suffix.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
