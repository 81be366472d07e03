/*
 * Lets the user choose which columns of a JTable are visible, through a popup of check boxes or,
 * for wide tables, a TableConfigDialog. A TableConfigTableModel holds the chosen (active) set;
 * check boxes, the All action and the dialog edit that set, and applying it rewrites the table's
 * TableColumnModel through applyActiveToTargetTable. showPopup first copies the table's current
 * columns into the active set and then shows the popup or the dialog; Apply, All or chooseColumns
 * push the set back to the table. The popup is rebuilt whenever the configuration model reports a
 * change, and two maps link each check box to its column. The static helpers look up or reorder
 * columns by header text without any instance.
 */
package net.privozo.ui.table;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class TableColumnSelector {
	/**
	 * Model column count at or above which showPopup opens the dialog instead of the popup, when a
	 * dialog exists: 14 columns give the popup, 15 give the dialog.
	 */
	private static final int SHOW_DIALOG_THRESHOLD = 15;
	
    /**
     * Replaced by a new instance on each rebuildPopupMenu, so no caller should keep a reference to
     * an older one.
     */
    private JPopupMenu popupMenu;
    private JTable table;
    /**
     * Null unless the constructor was asked for the configure dialog; several methods choose their
     * path on that null.
     */
    private TableConfigDialog tableConfigDialog;

    /**
     * Keys each column now in the column model by its header text, so columns already removed from
     * the model are not included. A column with a null header value makes toString throw, and when
     * two headers share the same text the later column wins.
     */
    public static Map<String, TableColumn> buildHeadingToTableColumnMap(JTable table) {
        Map<String, TableColumn> colNameMap = new HashMap<>();
        TableColumnModel tcm = table.getColumnModel();
        int colCount = tcm.getColumnCount();
        for (int colIndex = 0; colIndex < colCount; colIndex++) {
            TableColumn tc = tcm.getColumn(colIndex);
            Object headerValueObj = tc.getHeaderValue();
            String headerValue = headerValueObj.toString();
            colNameMap.put(headerValue, tc);
        }
        return colNameMap;
    }

    /**
     * Looks up each name in turn and returns the columns found, in the order of the names; unknown
     * names are reported on standard error and skipped, so the array can be shorter than the
     * input.
     */
    public static TableColumn[] buildTableColumnArray(Map<String, TableColumn> colNameMap, String[] tableColumnNames) {
        List<TableColumn> arrayAsList = new ArrayList<>(tableColumnNames.length);
        for (String cname : tableColumnNames) {
            TableColumn c = colNameMap.get(cname);
            if (c == null) {
                System.err.println("Warning: Missing TableColumn for columnName='" + cname + "'");
            } else {
                arrayAsList.add(c);
            }
        }
        TableColumn[] tableColumnArray = arrayAsList.toArray(new TableColumn[arrayAsList.size()]);
        return tableColumnArray;
    }

    /**
     * Validates first, then replaces the column model's contents with exactly the named columns in
     * the given order, dropping the rest. Every name is resolved before anything is removed, so a
     * missing name throws and leaves the model unchanged. Example: headers A, B, C and names {C,
     * A} leave the table showing C then A.
     */
    public static void initDisplayedTableColumns(JTable table, Class<? extends TableModel> expectedModelClass, String[] tableColumnNames) {
        TableModel tm = table.getModel();
        if (!expectedModelClass.isAssignableFrom(tm.getClass())) {
            String msg = "Class for tableModel is " + tm.getClass().getName()
                    + " and should be assignable to " + expectedModelClass.getName();
            throw new IllegalArgumentException(msg);
        }
        final TableColumnModel tcm = table.getColumnModel();
        final int colCount = tcm.getColumnCount();
        // If the column model's count differs from the data model's, some columns are already
        // hidden or extra, and the heading map built next would not cover every column.
        if (tm.getColumnCount() != colCount) {
            String msg = "Column count mismatch: TableColumnModel has " + colCount + " but model has " + tm.getColumnCount();
            throw new IllegalArgumentException(msg);
        }

        Map<String, TableColumn> colNameMap = buildHeadingToTableColumnMap(table);

        List<TableColumn> arrayAsList = new ArrayList<>(tableColumnNames.length);
        for (String cname : tableColumnNames) {
            TableColumn c = colNameMap.get(cname);
            if (c == null) {
                String msg = "Missing TableColumn for cname='" + cname + "'";
                throw new RuntimeException(msg);
            }
            arrayAsList.add(c);
        }

        // Every column is removed and only the named ones are re-added, because addColumn appends
        // at the end and this is how the new order is imposed.
        for (TableColumn col : colNameMap.values()) {
            tcm.removeColumn(col);
        }
        for (TableColumn col : arrayAsList) {
            tcm.addColumn(col);
        }
    }

    /**
     * Both maps are refilled by rebuildPopupMenu; the first lets setSelectedColumns find a
     * column's box, the second lets the shared listener find the column behind a clicked box.
     */
    private Map<TableColumn, JCheckBox> checkBoxByTableColumn = new HashMap<>();
    private Map<JCheckBox, TableColumn> checkBoxToTableColumn = new HashMap<>();

    /**
     * Shared by every check box: it records the toggle in the configuration model without touching
     * the table, enables Apply only while at least one column stays selected, and notifies the
     * caller's listener.
     */
    private ActionListener checkboxActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ev) {
            JCheckBox cb = (JCheckBox) ev.getSource();
            TableColumn tc = checkBoxToTableColumn.get(cb);
            configTableModel.setActive(tc, cb.isSelected());
            applyAction.setEnabled(configTableModel.isAnyColumnSelected());
            changeListener.stateChanged(changeEvent);
        }
    };


    @SuppressWarnings("serial")
	private final Action showConfigureDialogAction = new AbstractAction("Configure...") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Closes the popup without applying, so the pending check box state reaches the dialog
            // through the shared configuration model.
            hidePopupMenu(false);
            showTableConfigDialog(null);
        }
    };

    
    @SuppressWarnings("serial")
	private final Action allItemsAction = new AbstractAction("All") {
        @Override
        public void actionPerformed(ActionEvent e) {
            for (JCheckBox cb : checkBoxToTableColumn.keySet()) {
                cb.setSelected(true);
            }
            configTableModel.setAllActive();
            hidePopupMenu(true);
        }
    };

    
    @SuppressWarnings("serial")
	private final Action applyAction = new AbstractAction("Apply") {
        @Override
        public void actionPerformed(ActionEvent e) {
            hidePopupMenu(true);
        }
    };

    
    @SuppressWarnings("serial")
	private final Action cancelAction = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) {
            System.out.println("----cancel----");
            hidePopupMenu(false);
        }
    };



    /**
     * The caller's listener, called with the shared changeEvent on every check box toggle.
     */
    private final ChangeListener changeListener;
    private final ChangeEvent changeEvent;
    private TableConfigTableModel configTableModel;


    /**
     *
     * @param placementComp  The component whose location determines where
     * the popup menu is placed when the TableColumnSelector is shown.
     * @param menuTitle title of the configuration dialog
     * @param table the JTable whose columns are selected
     * @param changeListener notified when a column check box is toggled
     * @param showConfigDialog true to show the "Configure..." menu item which  opens a larger custom dialog for fine configuration.
     * @param optionalActions extra actions added to the popup menu and dialog
     */
    public TableColumnSelector(Component placementComp, String menuTitle, JTable table,
    		ChangeListener changeListener, boolean showConfigDialog, final Action ... optionalActions) {
        this.table = table;
        this.changeListener = changeListener;
        configTableModel = new TableConfigTableModel(this.table);
        if (showConfigDialog) {
            Component c = null;
            // Walks up from the placement component's parent to the first Window, which owns the
            // dialog; the component itself is not tested, and with no Window ancestor the dialog
            // is created with a null window.
            for (Component comp = placementComp.getParent(); c == null && comp != null; comp = comp.getParent()) {
                if (comp instanceof Window) {
                    c = comp;
                    break;
                }
            }
            Window w = (Window)c;
            tableConfigDialog = new TableConfigDialog(w, menuTitle, configTableModel, optionalActions);
        }
        changeEvent = new ChangeEvent(this);
        
        // When the target table's column model is replaced, the configuration model fires this,
        // and the popup is rebuilt so its check boxes match the new columns.
        configTableModel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event)	{
				System.out.println("TableColumnSelector: configTableModel.stateChanged");
				rebuildPopupMenu(placementComp, optionalActions);
			}		
        });
        
        allItemsAction.putValue(Action.SHORT_DESCRIPTION, "Display all available columns");
        rebuildPopupMenu(placementComp, optionalActions);    
    }

    
    public JTable getTable() {
        return table;
    }

    
    /**
     * Builds a fresh popup: a bold title item, one check box per column in the configuration
     * model's order, then All, any optional actions, Configure only when a dialog exists, a bold
     * Apply and Cancel. The boxes start unticked; setSelectedColumns sets their state later.
     */
    private void rebuildPopupMenu(Component placementComp, final Action[] optionalActions) {
        popupMenu = new JPopupMenu("Select Columns");
        // Clearing drops the boxes of the old popup, so they no longer map to any column.
        checkBoxByTableColumn.clear();
        checkBoxToTableColumn.clear();
        JMenuItem mi0 = new JMenuItem("Select Columns");
        mi0.setFont(mi0.getFont().deriveFont(Font.BOLD));
        popupMenu.add(mi0);
        popupMenu.addSeparator();

        final List<TableColumn> allColumns = configTableModel.getAllColumns();
        for (final TableColumn tc : allColumns) {
            String label = tc.getHeaderValue().toString();
            final JCheckBox cb = new JCheckBox(label);
            cb.setOpaque(false);
            cb.addActionListener(checkboxActionListener);
            checkBoxByTableColumn.put(tc, cb);
            checkBoxToTableColumn.put(cb, tc);
            popupMenu.add(cb);
        }
        popupMenu.addSeparator();
        popupMenu.add(allItemsAction);
        if (optionalActions != null) {
            for (Action a : optionalActions) {
                popupMenu.add(a);
            }
        }
        if (tableConfigDialog != null) {
            popupMenu.add(showConfigureDialogAction);
            showConfigureDialogAction.putValue(Action.SHORT_DESCRIPTION, "<HTML>Display a dialog to perform more<br>complex column configuration.");
        }
        popupMenu.addSeparator();
        JMenuItem mi2 = popupMenu.add(applyAction);
        mi2.setFont(mi2.getFont().deriveFont(Font.BOLD));
        popupMenu.add(cancelAction);
    }
    

    /**
     * Shows the menu if the number of columns is less than 15, 
     * otherwise shows the dialog if one was created. It is configured to display
     * the current columns of the JTable.
     * 
     * @param placementComp the component whose location determines whether
     * the popup menu top left corner, or the dialog top corner is placed when the TableColumnSelector is shown.
     */
    public void showPopup(Component placementComp) {
        // Seeds the selection from the columns the table shows right now, which discards earlier
        // toggles that were never applied.
        List<TableColumn> tcl = configTableModel.getCurrentColumnsFromTargetTable();
        TableColumn[] currentTableColumns = tcl.toArray(new TableColumn[tcl.size()]);
        setSelectedColumns(currentTableColumns);

		// Uses the data model's column count, which includes hidden columns, so hiding columns
		// does not change whether the popup or the dialog opens.
		if (tableConfigDialog == null || configTableModel.getTargetTable().getModel().getColumnCount() < SHOW_DIALOG_THRESHOLD) {
			// Apply starts disabled and is enabled by the first toggle that leaves at least one
			// column selected.
			applyAction.setEnabled(false);
			popupMenu.show(placementComp, 0, 0);
		} else {
			showTableConfigDialog(placementComp);
		}
    }

    
    /**
     * Compares the given columns with the current selection: if equal, the selection is reapplied;
     * if they are a subset, they are removed from it; otherwise they are added. Example: with {A,
     * B, C} selected, c = {B} gives {A, C} and c = {D} gives {A, B, C, D}.
     */
    public void applyChoices(TableColumn[] c) {
        Set<TableColumn> allColumns = new HashSet<>(configTableModel.getSelectedColumns());
        Set<TableColumn> newColumns = new HashSet<>(Arrays.asList(c));
        if (! allColumns.equals(newColumns)) {
            if (allColumns.containsAll(newColumns)) {
                allColumns.removeAll(newColumns);
            } else {
                Collections.addAll(allColumns, c);
            }
        }
        c = allColumns.toArray(new TableColumn[allColumns.size()]);
        chooseColumns(c);
    }

    
    /**
     * Makes the given columns the selection and closes the popup, applying them to the table only
     * when the dialog is absent or not showing.
     */
    public void chooseColumns(TableColumn[] c) {
        setSelectedColumns(c);
        hidePopupMenu(tableConfigDialog == null || !tableConfigDialog.isShowing());
    }

  
    /**
     * Hiding alone never changes the table; only with refreshTable does the active set replace the
     * table's visible columns.
     */
    private void hidePopupMenu(boolean refreshTable) {
        popupMenu.setVisible(false);
        if (refreshTable) {
            configTableModel.applyActiveToTargetTable();
        }
    }


    
    /**
     * Always updates the configuration model, but leaves the popup check boxes alone while the
     * dialog is showing.
     */
    void setSelectedColumns(TableColumn[] tableColumns) {
    	configTableModel.setSelected(tableColumns);
    	
        if (tableConfigDialog == null || !tableConfigDialog.isShowing()) {
            Set<TableColumn> selectedColumns = configTableModel.getSelectedColumns();
            for (TableColumn tc : checkBoxByTableColumn.keySet()) {
                JCheckBox cb = checkBoxByTableColumn.get(tc);
                if (cb != null) {
                    boolean selected = selectedColumns.contains(tc);
                    cb.setSelected(selected);
                    cb.setEnabled(true);
                    // A selected column that cannot be deselected stays ticked but disabled, with
                    // the reason as its tooltip; an unselected column of that kind stays enabled.
                    String whyCant = configTableModel.getWhyCantDeselect(tc);
                    if (whyCant != null && selected) {
                    	cb.setEnabled(false);
                    	cb.setToolTipText(whyCant);
        			} else {
                    	cb.setToolTipText(null);
        			}
                }
            }
            // Apply is possible only with at least one column selected.
            applyAction.setEnabled(! selectedColumns.isEmpty());
        }
    }

    
    /**
     * The function receives a column's model index and returns a reason, or null when the column
     * may be hidden; passing null lets every column be hidden.
     */
    public void setCannotDeselectColumnTransformer(Function<Integer,String> transformer) {
    	configTableModel.setCannotDeselectColumnTransformer(transformer);
    }
    
    
    /**
     * With a component, moves the dialog's corner to that component's screen position, which needs
     * the component to be showing; with null the dialog keeps its last position.
     */
    protected void showTableConfigDialog(Component placementComp) {
        if (placementComp != null) {
            Point location = placementComp.getLocationOnScreen();
            tableConfigDialog.setLocation(location);
        }
        tableConfigDialog.setVisible(true);
    }
}
