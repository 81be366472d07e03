package net.privozo.ui;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;

/**
 * Hands out one file chooser per kind and tag, so each keeps the folder it was last used in.
 */
public class FileChooserFactory {
	private final Map<String, JFileChooser> choosers = new HashMap<>();

	public JFileChooser getInputFileChooser(String tag) {
		return getChooser("input:" + tag, JFileChooser.FILES_ONLY);
	}

	public JFileChooser getOutputFileChooser(String tag) {
		return getChooser("output:" + tag, JFileChooser.FILES_ONLY);
	}

	public JFileChooser getDirectoryChooser(String tag) {
		return getChooser("directory:" + tag, JFileChooser.DIRECTORIES_ONLY);
	}

	private JFileChooser getChooser(String key, int fileSelectionMode) {
		return choosers.computeIfAbsent(key, k -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(fileSelectionMode);
			return chooser;
		});
	}
}
