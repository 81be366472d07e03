package net.privozo.dnd;

import javax.swing.TransferHandler;

/**
 * Where a drop happened.
 */
public class DropLocationInfo {
	/** null when the data was pasted rather than dropped */
	public final TransferHandler.DropLocation dropLocation;

	public DropLocationInfo(TransferHandler.DropLocation dropLocation) {
		this.dropLocation = dropLocation;
	}
}
