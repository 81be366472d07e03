/*
 * Shows a modeless dialog in which the target table's columns can be ticked or unticked through a
 * TableConfigTableModel. The dialog itself only wires buttons and a count label to that model, and
 * the model holds the ticks and applies them. Invert and Apply call the model, Close only hides
 * the window, and the count label and Apply's enabled state follow every model change.
 */
package net.privozo.ui.table;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Modeless dialog listing every column of the target table with a check box, at first ticked as
 * the table shows them. Apply puts the ticked columns on the table.
 */
@SuppressWarnings("serial")
public class TableConfigDialog extends JDialog {
    private final TableConfigTableModel model;
    private final JLabel countLabel = new JLabel();

    private final Action invertAction = new AbstractAction("Invert") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Flips every tick through the model; the table and the count then update from the
            // model's change events.
            model.setInvertActive();
        }
    };

    private final Action applyAction = new AbstractAction("Apply") {
        @Override
        public void actionPerformed(ActionEvent e) {
            model.applyActiveToTargetTable();
        }
    };

    private final Action closeAction = new AbstractAction("Close") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The dialog is hidden rather than disposed, so the same instance can be shown again.
            setVisible(false);
        }
    };

    /**
     * @param optionalActions extra buttons
     */
    public TableConfigDialog(Window owner, String title, TableConfigTableModel model, Action... optionalActions) {
        super(owner, title);
        this.model = model;
        // The ticks are loaded from the table before the JTable is built, so the first display and
        // count match the table.
        model.refreshUsedColumns();

        JTable table = new JTable(model) {
            @Override
            public String getToolTipText(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                // The row is converted to a model index so the tooltip stays correct if the view
                // is sorted. It shows the model's reason why a column can't be unticked, or none
                // if it returns null.
                return row < 0 ? null : model.getWhyCantDeselect(convertRowIndexToModel(row));
            }
        };
        // Caps the width of the check-box column so that the column names get the remaining width.
        table.getColumnModel().getColumn(TableConfigTableModel.COLUMN_SELECTED).setMaxWidth(30);
        model.addTableModelListener(e -> updateCount());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(invertAction));
        if (optionalActions != null) {
            for (Action a : optionalActions) {
                // Any extra buttons sit between Invert and Apply.
                buttons.add(new JButton(a));
            }
        }
        buttons.add(new JButton(applyAction));
        buttons.add(new JButton(closeAction));

        countLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        getContentPane().add(countLabel, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // This first call sets the label and Apply's enabled state before any model event has
        // fired.
        updateCount();
        pack();
    }

    /** Shows how many columns are ticked; Apply needs at least one. */
    private void updateCount() {
        int n = model.getSelectedColumnCount();
        countLabel.setText(n + " of " + model.getRowCount() + " columns selected");
        applyAction.setEnabled(n > 0);
    }
}
