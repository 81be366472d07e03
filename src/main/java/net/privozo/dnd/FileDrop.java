package net.privozo.dnd;

import java.awt.Component;
import java.io.File;
import java.util.List;

/**
 * Receives the files that {@link FileListTransferHandler} takes in.
 */
public interface FileDrop {
	/**
	 * @param component the component the files were dropped (or pasted) on
	 * @param files never empty
	 * @param info where they were dropped
	 */
	void dropFiles(Component component, List<File> files, DropLocationInfo info);
}
