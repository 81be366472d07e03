package net.privozo.dnd;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Copies the selected rows of a JTable as tab-separated lines of text.
 */
@SuppressWarnings("serial")
public class TableTransferHandler extends TransferHandler {
	private final boolean withHeadings;

	private TableTransferHandler(boolean withHeadings) {
		this.withHeadings = withHeadings;
	}

	/**
	 * Lets the table copy its selected rows (Ctrl-C, or Copy on its right-click menu, which
	 * also has Select All).
	 * @param withHeadings true to start the copied text with a line of the column headings
	 */
	public static void initialiseForCopySelectAll(JTable table, boolean withHeadings) {
		table.setTransferHandler(new TableTransferHandler(withHeadings));
		JPopupMenu menu = new JPopupMenu();
		menu.add(new AbstractAction("Copy") {
			@Override
			public void actionPerformed(ActionEvent e) {
				table.getTransferHandler().exportToClipboard(table, table.getToolkit().getSystemClipboard(), COPY);
			}
		});
		menu.add(new AbstractAction("Select All") {
			@Override
			public void actionPerformed(ActionEvent e) {
				table.selectAll();
			}
		});
		table.setComponentPopupMenu(menu);
	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		JTable table = (JTable) c;
		int[] rows = table.getSelectedRows();
		if (rows.length == 0) {
			return null;
		}
		int[] cols = table.getSelectedColumns();
		if (!table.getColumnSelectionAllowed()) {
			cols = new int[table.getColumnCount()];
			for (int i = 0; i < cols.length; i++) {
				cols[i] = i;
			}
		}
		StringBuilder sb = new StringBuilder();
		if (withHeadings) {
			for (int i = 0; i < cols.length; i++) {
				sb.append(i == 0 ? "" : "\t").append(table.getColumnName(cols[i]));
			}
			sb.append('\n');
		}
		for (int row : rows) {
			for (int i = 0; i < cols.length; i++) {
				Object value = table.getValueAt(row, cols[i]);
				sb.append(i == 0 ? "" : "\t").append(value == null ? "" : value);
			}
			sb.append('\n');
		}
		return new StringSelection(sb.toString());
	}
}
