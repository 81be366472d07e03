package net.privozo.dnd;

import java.awt.Component;

/**
 * Receives the text that {@link FileListTransferHandler} takes in.
 */
public interface StringDrop {
	void dropString(Component component, String string, DropLocationInfo info);
}
