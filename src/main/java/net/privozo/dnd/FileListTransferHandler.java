/*
 * Lets Swing drop and paste deliver a file list to a FileDrop, or text to an optional StringDrop,
 * with files preferred when both are offered. As a source it exports only from text components.
 * createTransferable records the selection bounds as document Positions, and exportDone removes
 * that range after a move and then clears the fields, so each export's pair of calls shares that
 * state.
 */
package net.privozo.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

/**
 * Takes in dropped or pasted files (handed to a {@link FileDrop}) and, given a
 * {@link StringDrop}, text. From a text component it copies (or cuts) the selected text.
 */
@SuppressWarnings("serial")
public class FileListTransferHandler extends TransferHandler {
	private final FileDrop fileDrop;
	private final StringDrop stringDrop;
	/**
	 * A Position follows its offset as the document changes, so the range stays correct even if
	 * text is inserted before it during the drag.
	 */
	private Position moveStart;
	private Position moveEnd;

	public FileListTransferHandler(FileDrop fileDrop) {
		this(fileDrop, null);
	}

	public FileListTransferHandler(FileDrop fileDrop, StringDrop stringDrop) {
		this.fileDrop = fileDrop;
		this.stringDrop = stringDrop;
	}

	@Override
	public boolean canImport(TransferSupport support) {
		if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			// Dropped files are copied, never moved away from where they were.
			if (support.isDrop() && (support.getSourceDropActions() & COPY) != 0) {
				support.setDropAction(COPY);
			}
			return true;
		}
		// Text is accepted only when a StringDrop was given.
		return stringDrop != null && support.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		DropLocationInfo info = new DropLocationInfo(support.isDrop() ? support.getDropLocation() : null);
		try {
			Transferable t = support.getTransferable();
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
				// An empty list counts as a failed import, so dropFiles never receives an empty
				// list.
				if (files.isEmpty()) {
					return false;
				}
				fileDrop.dropFiles(support.getComponent(), files, info);
			} else {
				stringDrop.dropString(support.getComponent(), (String) t.getTransferData(DataFlavor.stringFlavor), info);
			}
			return true;
		} catch (UnsupportedFlavorException | IOException e) {
			return false;
		}
	}

	@Override
	public int getSourceActions(JComponent c) {
		return c instanceof JTextComponent ? COPY_OR_MOVE : NONE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		JTextComponent text = (JTextComponent) c;
		String selected = text.getSelectedText();
		if (selected == null) {
			return null;
		}
		try {
			moveStart = text.getDocument().createPosition(text.getSelectionStart());
			moveEnd = text.getDocument().createPosition(text.getSelectionEnd());
		} catch (BadLocationException e) {
			moveStart = null;
			moveEnd = null;
		}
		return new StringSelection(selected);
	}

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		// Text is removed only after a move from an editable component. For example, moving "bc"
		// out of "abcd" with positions 1 and 3 removes two characters and leaves "ad".
		if (action == MOVE && data != null && moveStart != null && ((JTextComponent) source).isEditable()) {
			try {
				((JTextComponent) source).getDocument().remove(moveStart.getOffset(), moveEnd.getOffset() - moveStart.getOffset());
			} catch (BadLocationException e) {
				// The moved text is no longer there; nothing to remove.
			}
		}
		// These are cleared after every export so that a later move cannot remove an old range.
		moveStart = null;
		moveEnd = null;
	}
}
