package net.privozo.ui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class GuiUtil {

	private GuiUtil() {
	}

	/**
	 * @return the component if it is a Window, else the Window that holds it (null if none)
	 */
	public static Window getOwnerWindow(Component component) {
		return component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
	}
}
