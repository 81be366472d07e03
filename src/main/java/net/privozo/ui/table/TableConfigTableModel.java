/*
 * Edits which columns of a target JTable are shown, as a two-column table model: one row per
 * TableColumn, with a Boolean selected cell and the header text. Rows are read from the target's
 * column model at construction and again each time the table's columnModel property changes, which
 * also notifies the ChangeListeners. Edits change only an active set; applyActiveToTargetTable
 * later rewrites the target's column model from it. A pluggable function keyed by model index
 * names columns that must stay visible; their cells cannot be edited and apply never removes them.
 */
package net.privozo.ui.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableConfigTableModel extends AbstractTableModel {
    public static final int COLUMN_SELECTED = 0;
    public static final int COLUMN_NAME = 1;


    /**
     * The selected columns; can hold columns outside allColumns, for example ones passed to
     * setSelected.
     */
    private Set<TableColumn> active = new HashSet<>();
    /**
     * Rows of this model, in the column model's order at the last reset; columns hidden at that
     * moment are absent.
     */
    private List<TableColumn> allColumns;
    private JTable targetTable;
    
    /**
     * Function that tells whether a column can be deselected.
     * The Integer argument is the column's modelIndex.
     * Returns a String describing why the column can't be deselected, or null 
     * if the column is deselectable (the common case).
     */
    private Function<Integer,String> whyCantDeselect = ALWAYS_NULL_WHY_CANT_DESELECT;
    
    @SuppressWarnings("serial")
	private static final Function<Integer,String> ALWAYS_NULL_WHY_CANT_DESELECT = new Function<Integer, String>() {
		@Override
		public String apply(Integer t) {
			return null;
		}
    };
    
    
    /**
     * Constructor.
     * @param targetTable the JTable for which the columns shall be configured.  The
     * columns are retrieved from the JTable's columnModel and are re-read whenever
     * the table's columnModel is replaced.
     */
    public TableConfigTableModel(JTable targetTable) {
    	this.targetTable = targetTable;
    	resetAllColumns();
    	// Replacing the column model makes the row list stale, so the rows are reread and the
    	// change listeners are told.
    	this.targetTable.addPropertyChangeListener("columnModel", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent ev) {
				resetAllColumns();
				fireStateChanged();
			}
    	});
    }

    
    public void setCannotDeselectColumnTransformer(Function<Integer,String> transformer) {
    	// Null restores the default, which lets every column be hidden.
    	this.whyCantDeselect = transformer == null ? ALWAYS_NULL_WHY_CANT_DESELECT : transformer;
    }
 
    
    /**
     * Rereads the rows from the target's current column model; the active set is left as it is, so
     * it can still refer to columns of the old model.
     */
    @SuppressWarnings("unchecked")
	private void resetAllColumns() {
    	TableColumnModel tcm = targetTable.getColumnModel();
    	allColumns = new ArrayList<>(tcm.getColumnCount());
        for (Enumeration<TableColumn> columns = tcm.getColumns(); columns.hasMoreElements(); ) {
        	TableColumn tc = columns.nextElement();
            allColumns.add(tc);
    	}

    	fireTableDataChanged();
    }

    
    public JTable getTargetTable() {
    	return targetTable;
    }


    /**
     * Adds instead of replacing, so active columns outside allColumns remain.
     */
    public void setAllActive() {
    	active.addAll(allColumns);
    	fireTableDataChanged();
    }


	/**
	 * Replaces the whole selection; null leaves it empty.
	 */
	public void setSelected(TableColumn[] tableColumns) {
		active.clear();
		
		if (tableColumns != null) {
			Collections.addAll(active, tableColumns);
		}
		
        fireTableDataChanged();
	}

	
    public boolean isAnyColumnSelected() {
        return ! active.isEmpty();
    }

    
    /**
     * Makes the selection equal to the columns the target table shows right now.
     */
    void refreshUsedColumns() {
    	active.clear();
        for (Enumeration<TableColumn> columns = targetTable.getColumnModel().getColumns(); columns.hasMoreElements(); ) {
        	TableColumn tc = columns.nextElement();
            active.add(tc);
    	}
        fireTableDataChanged();
    }


    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
        case COLUMN_SELECTED:
            return Boolean.class;
        case COLUMN_NAME:
            return String.class;
        }
        return Object.class;
    }


    @Override
    public String getColumnName(int column) {
        switch (column) {
        case COLUMN_SELECTED:
            return "";
        case COLUMN_NAME:
            return "Name";
        }
        return null;
    }


    @Override
    public int getColumnCount() {
        return 2;
    }

    
    @Override
    public int getRowCount() {
        return allColumns.size();
    }

    
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        final TableColumn tc = allColumns.get(rowIndex);
    	switch (columnIndex) {
        case COLUMN_SELECTED:
            // Autoboxed to Boolean, matching getColumnClass, so a JTable renders the cell as a
            // check box.
            return isSelected(tc);
        case COLUMN_NAME:
            return tc.getHeaderValue().toString();
        }
        return null;
    }


    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
    	boolean isEditable = false;
    	if (columnIndex == COLUMN_SELECTED) {
    		final TableColumn tc = allColumns.get(rowIndex);
    		// A protected column is locked in either state, so an unticked one cannot be ticked
    		// here either.
    		isEditable = whyCantDeselect.apply(tc.getModelIndex()) == null;
    	}
        return isEditable;
    }

    
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    	if (columnIndex == COLUMN_SELECTED) {
            // Values that are not Boolean are ignored.
            if (aValue instanceof Boolean) {
                setActive(allColumns.get(rowIndex), (Boolean)aValue);
            }
        }
    }


    public void setActive(TableColumn tc, boolean a) {
        // A column that is not a row is ignored, since there is no row to repaint.
        int rowIndex = allColumns.indexOf(tc);
        if (rowIndex >= 0) {
        	setActiveImpl(rowIndex, tc, a);
        }
    }


	private void setActiveImpl(int rowIndex, TableColumn tc, boolean a) {
		if (a) {
			active.add(tc);
		} else {
			active.remove(tc);
		}
		// Repaints only the changed row; no ChangeListener is notified.
		this.fireTableRowsUpdated(rowIndex, rowIndex);
	}


    /**
     * Returns a new list in display order, so callers can change it without touching the table.
     */
    public List<TableColumn> getCurrentColumnsFromTargetTable() {
    	TableColumnModel tcm = targetTable.getColumnModel();
    	List<TableColumn> columns = new ArrayList<>(tcm.getColumnCount());
        for (Enumeration<TableColumn> tcEnum = tcm.getColumns(); tcEnum.hasMoreElements(); ) {
        	TableColumn tc = tcEnum.nextElement();
            columns.add(tc);
    	}
		return columns;
    }


    
    /**
     * Chooses how apply rebuilds: true re-adds active columns in row order, false keeps shown
     * columns where they are and appends newly active ones.
     */
    private boolean applyReinstatesOriginalOrder = true;
    
    /**
     * Sorts every row into protected, active or inactive; protected columns are never removed,
     * even when inactive. Example: rows and shown columns A, B, C, D, B protected and active {C,
     * A}: in reorder mode A, C and D are removed, leaving B, then A and C are appended, giving B,
     * A, C.
     */
    public void applyActiveToTargetTable() {
    	List<TableColumn> inactiveColumns = new ArrayList<>();
        List<TableColumn> newColumns = new ArrayList<>();
        
        Set<TableColumn> alwaysColumns = new HashSet<>();
        for (TableColumn tc : this.allColumns) {
        	int modelIndex = tc.getModelIndex();
        	String whyCant = whyCantDeselect.apply(modelIndex);
			if (null != whyCant) {
				alwaysColumns.add(tc);
			} else if (active.contains(tc)) {
				newColumns.add(tc);
        	} else {
            	inactiveColumns.add(tc);
        	}
        }

        final TableColumnModel tableColumnModel = targetTable.getColumnModel();
        // A copied list, so the loops below can remove from the column model while iterating it.
        final Collection<TableColumn> originalColumns = getCurrentColumnsFromTargetTable();

        if (applyReinstatesOriginalOrder) {
            for (TableColumn removeMe : originalColumns) {
            	if (! alwaysColumns.contains(removeMe)) {
            		tableColumnModel.removeColumn(removeMe);
            	}
            }
            for (TableColumn tc : newColumns) {
            	tableColumnModel.addColumn(tc);
            }
        } else {
            // In keep-order mode only shown inactive columns leave, and only active columns not
            // yet shown are appended, so existing columns keep their places; for example, shown A,
            // C with active {A, B} gives A, B.
            for (TableColumn tc : inactiveColumns) {
            	if (originalColumns.contains(tc) && !alwaysColumns.contains(tc)) {
            		tableColumnModel.removeColumn(tc);
            	}
            }
            System.out.println("Adding: " + describe(newColumns));
            for (TableColumn tc : newColumns) {
            	if (! originalColumns.contains(tc)) {
            		tableColumnModel.addColumn(tc);
            	}
            }
        }
    }

    /**
     * Header values joined by single spaces, for the log line.
     */
    private String describe(List<TableColumn> tc) {
    	StringBuilder sb = new StringBuilder();
    	for (TableColumn c : tc) {
    		if (sb.length() > 0) sb.append(" ");
    		sb.append(c.getHeaderValue());
    	}
    	return sb.toString();
	}


	public List<TableColumn> getAllColumns() {
        return allColumns;
    }


    /**
     * Read-only view of the current set; setInvertActive swaps in a new set, so a view taken
     * earlier keeps showing the old selection.
     */
    public Set<TableColumn> getSelectedColumns() {
        return Collections.unmodifiableSet(active);
    }

    
    public int getSelectedColumnCount() {
    	return active.size();
    }
    
    
    public boolean isSelected(TableColumn tc) {
        return active.contains(tc);
    }


	/////////////////////////////////////////////////////////////
	//             ChangeListener Support               //
	/////////////////////////////////////////////////////////////

    private List<ChangeListener> changeListeners;
	/**
	 * Created on the first notification and reused for every later one.
	 */
	private ChangeEvent changeEvent;

	/**
	 * Add a change listener to this TableConfigTableModel
	 * @param l the listener to add
	 */
	public void addChangeListener(ChangeListener l) {
		if (changeListeners == null) {
			changeListeners = new ArrayList<>();
		}
		changeListeners.add(l);
	}

	
	/**
	 * Removes a change listener from this TableConfigTableModel.
	 * @param l the listener to remove
	 */
	public void removeChangeListener(ChangeListener l) {
		if (changeListeners != null) {
			changeListeners.remove(l);
		}
	}

	/**
	 * Notifies all listeners that have registered interest for
	 * notification on this event type.
	 */
	protected void fireStateChanged() {
		if (changeListeners != null && !changeListeners.isEmpty()) {
			if (changeEvent == null) {
				changeEvent = new ChangeEvent(this);
			}
			// Copies the listeners first, so one of them can add or remove listeners while being
			// notified.
			ChangeListener[] listeners = changeListeners.toArray(new ChangeListener[changeListeners.size()]);
			for (ChangeListener listener : listeners) {
				listener.stateChanged(changeEvent);
			}
		}
	}


	/**
     * Inverts the selection of this TableConfigTableModel
     */
    public void setInvertActive() {
    	// Complement within the rows: active columns outside allColumns drop out, and protected
    	// columns are inverted like any other.
    	Set<TableColumn> newActive = new HashSet<>(getAllColumns());
    	newActive.removeAll(active);
    	active = newActive;
    	fireTableDataChanged();
    }


	public String getWhyCantDeselect(TableColumn tc) {
		return whyCantDeselect.apply(tc.getModelIndex());
	}


	/**
	 * Same reason as the column overload, looked up by row index.
	 */
	public String getWhyCantDeselect(int rowIndex) {
		final TableColumn tc = allColumns.get(rowIndex);
		return whyCantDeselect.apply(tc.getModelIndex());
	}
}
