package net.privozo.dnd;

import java.awt.Component;

import javax.swing.text.JTextComponent;

/**
 * Puts the text in a text component as a plain text drop or paste would: at the drop point, or
 * in place of the selection.
 */
public class DefaultStringDrop implements StringDrop {
	private final JTextComponent textComponent;

	public DefaultStringDrop(JTextComponent textComponent) {
		this.textComponent = textComponent;
	}

	@Override
	public void dropString(Component component, String string, DropLocationInfo info) {
		if (info.dropLocation instanceof JTextComponent.DropLocation) {
			textComponent.setCaretPosition(((JTextComponent.DropLocation) info.dropLocation).getIndex());
		}
		textComponent.replaceSelection(string);
	}
}
