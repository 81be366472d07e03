/*
 * Attaches a strip of markers beside a scroll pane's scrollbar and keeps it in step with the
 * JTable or JList that the viewport shows. The constructor builds a MarkerViewComponent and hands
 * it an empty group map ordered by the group comparator. It then registers on the current view and
 * watches the scroll pane and viewport for a swapped view. For a table it follows model, sorter
 * and data changes, pushing the row count and a model-to-view converter into the marker component;
 * for a list it follows model and data changes. Group management and mouse clicks are passed on to
 * the marker component.
 */
package net.privozo.ui.marker;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Use this panel if you want to add markers to the side of a scrollbar, to indicate positions
 * in a document that a row exists for.
 * 
 * A {@link MarkerGroup} is a collection of associated row numbers (indexes) and
 * attributes (like a background marker color) that can be annotated to the side of
 * a component, such as row indicators.
 */
public class MarkerPanel extends JPanel {

    /**
     * Converts a model index to the corresponding view index (e.g., through a row sorter).
     */
    interface ModelToViewConverter {
        /**
         * Maps a model index to its index in the current view order.
         */
        int convertModelToViewIndex(int modelIndex);
    }

    /**
     * Used to specify what to do with the current selection when making a selection.
     */
    public enum SelectAction {
        ADD_TO_SELECTION,
        REPLACE_SELECTION
    }
    
    // Convenience constants for using the enum values.
    public static final SelectAction REPLACE_SELECTION = SelectAction.REPLACE_SELECTION;
    public static final SelectAction ADD_TO_SELECTION = SelectAction.ADD_TO_SELECTION;

    /**
     * Selects the given rows in the selection model.
     * 
     * @param selectionModel    the selection model to update; nothing is done if null
     * @param rowIndexes        the rows to select
     * @param selectAction      whether to add to or replace the current selection
     */
    public static void setSelection(ListSelectionModel selectionModel, Collection<Integer> rowIndexes, SelectAction selectAction) {
        // A null selection model makes the call do nothing.
        if (selectionModel != null) {
            switch (selectAction) {
                case REPLACE_SELECTION:
                case ADD_TO_SELECTION:
                    // With REPLACE_SELECTION the first row replaces the selection through
                    // setSelectionInterval and each later row is added, so rows 3 and 7 leave
                    // exactly 3 and 7 selected. With ADD_TO_SELECTION every row is added, and an
                    // empty collection changes nothing in either case.
                    boolean beginning = selectAction == REPLACE_SELECTION;
                    for (int row : rowIndexes) {
                        if (beginning) {
                            beginning = false;
                            selectionModel.setSelectionInterval(row, row);
                        } else {
                            selectionModel.addSelectionInterval(row, row);
                        }
                    }
                    break;
            }
        }
    }
    
    /**
     * When true, each table recount prints its source tag to standard output.
     */
    private boolean debug = false;

    /**
     * Any table model event recounts rows, since inserts, deletes and structure changes can all
     * alter the marker range.
     */
    private TableModelListener tableModelListener = new TableModelListener() {
        @Override
        public void tableChanged(TableModelEvent e) {
            updateNumberOfIndicesForTable("tableChanged");
        }
    };
    
    private final int orientation;
    private final MarkerViewComponent markerViewComponent;
    private final JScrollPane scrollPane;
    private final JScrollBar scrollBar;
    
    /**
     * @param scrollPane
     */
    public MarkerPanel(JScrollPane scrollPane) {
        // The shorter constructors default to a vertical bar, the orientation's tooltip prefix and
        // DEFAULT_GROUP_COMPARATOR.
        this(scrollPane, JScrollBar.VERTICAL, null, DEFAULT_GROUP_COMPARATOR);
    }

    /**
     * @param scrollPane
     * @param defaultTooltipPrefix
     */
    public MarkerPanel(JScrollPane scrollPane, String defaultTooltipPrefix) {
        this(scrollPane, JScrollBar.VERTICAL, defaultTooltipPrefix, DEFAULT_GROUP_COMPARATOR);
    }

    /**
     * @param scrollPane
     * @param orientation
     */
    public MarkerPanel(JScrollPane scrollPane, int orientation) {
        this(scrollPane, orientation, null, DEFAULT_GROUP_COMPARATOR);
    }

    /**
     * @param scrollPane
     * @param orientation
     * @param defaultTooltipPrefix
     */
    public MarkerPanel(JScrollPane scrollPane, int orientation, String defaultTooltipPrefix) {
        this(scrollPane, orientation, defaultTooltipPrefix, DEFAULT_GROUP_COMPARATOR);
    }

    /**
     * @param scrollPane
     * @param groupComparator
     */
    public MarkerPanel(JScrollPane scrollPane, Comparator<MarkerGroup> groupComparator) {
        this(scrollPane, JScrollBar.VERTICAL, null, groupComparator);
    }

    /**
     * @param scrollPane
     * @param defaultTooltipPrefix
     * @param groupComparator
     */
    public MarkerPanel(JScrollPane scrollPane, String defaultTooltipPrefix, Comparator<MarkerGroup> groupComparator) {
        this(scrollPane, JScrollBar.VERTICAL, defaultTooltipPrefix, groupComparator);
    }

    /**
     * @param scrollPane
     * @param orientation
     * @param groupComparator
     */
    public MarkerPanel(JScrollPane scrollPane, int orientation, Comparator<MarkerGroup> groupComparator) {
        this(scrollPane, orientation, null, groupComparator);
    }
    
    /**
     * 
     * @param scrollPane        the scrollpane that the rows/columns being annotated are contained in
     * @param orientation       JScrollBar.VERTICAL or JScrollBar.HORIZONTAL
     * @param defaultTooltipPrefix  prefix for marker tooltips; if null the default row/column prefix is used
     * @param groupComparator   a comparator used to compare MarkerGroups to determine the order of drawing and sorting if multiple markers
     * are found in the same row.
     */
    public MarkerPanel(JScrollPane scrollPane, int orientation, String defaultTooltipPrefix, Comparator<MarkerGroup> groupComparator) {    
        super();
        
        // The scroll pane must always show the matching scrollbar. Any other policy, or an
        // orientation that is neither constant, throws IllegalArgumentException before any field
        // is set.
        switch (orientation) {
            case JScrollBar.HORIZONTAL:
                if (JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS != scrollPane.getHorizontalScrollBarPolicy()) {
                    throw new IllegalArgumentException("invalid horizontal scrollbar policy");
                }
                
                if (defaultTooltipPrefix == null) {
                    // Instance field initializers have run by this point, so an unchanged panel
                    // supplies "Col#" here and "Row#" in the vertical case.
                    defaultTooltipPrefix = getDefaultTooltipColumnPrefix();
                }
                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                break;
            case JScrollBar.VERTICAL:
                if (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS != scrollPane.getVerticalScrollBarPolicy()) {
                    throw new IllegalArgumentException("invalid vertical scrollbar policy");
                }
                if (defaultTooltipPrefix == null) {
                    defaultTooltipPrefix = getDefaultTooltipRowPrefix();
                }
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                break;
            default:
                throw new IllegalArgumentException("invalid orientation");
        }
        
        this.scrollPane = scrollPane;
        this.orientation = orientation;
        
        if (groupComparator == null) {
            groupComparator = DEFAULT_GROUP_COMPARATOR;
        }
        // The map is ordered by the comparator, and TreeMap treats two groups the comparator rates
        // equal as one key.
        Map markerGroups = new TreeMap<>(groupComparator);
        
        this.markerViewComponent = new MarkerViewComponent(this, orientation, this.scrollPane, defaultTooltipPrefix, markerGroups);
        markerViewComponent.setBackground(getBackground());

        // The scrollBar matching the orientation is handed to marker click handlers.
        if (orientation == JScrollBar.VERTICAL) {
            this.scrollBar = this.scrollPane.getVerticalScrollBar(); 
        } else {
            this.scrollBar = this.scrollPane.getHorizontalScrollBar();
        }
        
        // This layout replaces the box layout chosen above, and it receives the string constraints
        // passed to add here and in setHeaderComponent.
        setLayout(new MarkerPanelLayout(markerViewComponent, orientation));
        add(markerViewComponent, "markers-pane");

        // Picks up whatever view the viewport already holds. The container listener below re-runs
        // this when the scroll pane's or the viewport's children change.
        updateViewComponent("MarkerPanel.init");

        // Listening on the scroll pane catches a replaced viewport, and listening on the viewport
        // catches a replaced view; either event re-reads the view.
        ContainerListener viewChangeListener = new ContainerListener() {
            @Override
            public void componentAdded(ContainerEvent e) {
                updateViewComponent("scrollPane.compAdded");
            }

            @Override
            public void componentRemoved(ContainerEvent e) {
                updateViewComponent("scrollPane.compRemoved");
            }
        };
        this.scrollPane.addContainerListener(viewChangeListener);
        this.scrollPane.getViewport().addContainerListener(viewChangeListener);
    }

    /**
     * The view currently registered on, kept so its listeners can be removed when the viewport's
     * view changes.
     */
    private Component viewComponent;
    
    private void updateViewComponent(String derivedFromSource) {
        // Listeners on the previous view are detached first, so a swapped-out table or list stops
        // driving this panel.
        if (viewComponent != null) {
            unregisterOldViewComponent(derivedFromSource);
        }
        
        // The converter is cleared before the new view is read, so a view without a sorter keeps
        // no converter from the previous view.
        markerViewComponent.setModelToViewConverter(null);
        
        viewComponent = scrollPane.getViewport().getView();
        if (viewComponent != null) {
            registerNewViewComponent(derivedFromSource);
        }
    }
    
    /**
     * Registered on each view, so a resize recomputes the marker rectangles and repaints.
     */
    private ComponentListener viewComponentResizeListener = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
            markerViewComponent.updateMarkerRectanglesAndRepaint("viewComponentResized");
        }
    };
    
    
    private void registerNewViewComponent(String derivedFromSource) {
        viewComponent.addComponentListener(viewComponentResizeListener);
        
        // A table gets listeners on its sorter and model properties, on its current sorter and on
        // its model, so a change to any of them recounts rows. The count runs once before the
        // model listener is attached.
        if (viewComponent instanceof JTable) {
            tableBeingViewed = (JTable) viewComponent;

            tableBeingViewed.addPropertyChangeListener("sorter", tableSorterChangedListener);
            tableBeingViewed.addPropertyChangeListener("model", tableModelChangedListener);
            // The sorter is cast to TableRowSorter because createModelToViewConverter takes that
            // type.
            TableRowSorter<? extends TableModel> rowSorter = (TableRowSorter) tableBeingViewed.getRowSorter();
            if (rowSorter == null) {
                markerViewComponent.setModelToViewConverter(null);
            } else {
                rowSorter.addRowSorterListener(rowSorterListener);
                markerViewComponent.setModelToViewConverter(createModelToViewConverter(rowSorter));
            }
            updateNumberOfIndicesForTable(derivedFromSource + ":registerNewComponent");

            tableBeingViewed.getModel().addTableModelListener(tableModelListener);
        } else if (viewComponent instanceof JList) {
            listBeingViewed = (JList) viewComponent;
            updateNumberOfIndicesForList();
            listBeingViewed.getModel().addListDataListener(listDataListener);
            listBeingViewed.addPropertyChangeListener("model", listModelChangedListener);
        }
    }

    /**
     * Mirrors registerNewViewComponent, reading the sorter and model from the table at the time of
     * removal so that listeners added since then are detached too.
     */
    private void unregisterOldViewComponent(String derivedFromSource) {
        viewComponent.removeComponentListener(viewComponentResizeListener);
        
        if (viewComponent instanceof JTable) {
            TableModel tableModel = ((JTable) viewComponent).getModel();
            JTable jTable = (JTable) viewComponent;
            RowSorter<? extends TableModel> rowSorter = jTable.getRowSorter();
            if (rowSorter != null) {
                rowSorter.removeRowSorterListener(rowSorterListener);
            }
            jTable.removePropertyChangeListener("sorter", tableSorterChangedListener);
            jTable.removePropertyChangeListener("model", tableModelChangedListener);
            tableModel.removeTableModelListener(tableModelListener);
        } else if (viewComponent instanceof JList) {
            ((JList) viewComponent).getModel().removeListDataListener(listDataListener);
            viewComponent.removePropertyChangeListener("model", listModelChangedListener);
        }
    }

    private String defaultTooltipRowPrefix = "Row#";

    public String getDefaultTooltipRowPrefix() {
        return defaultTooltipRowPrefix;
    }
    
    public void setDefaultTooltipRowPrefix(String defaultTooltipRowPrefix) {
        this.defaultTooltipRowPrefix = defaultTooltipRowPrefix;
    }
    
    private String defaultTooltipColumnPrefix = "Col#";

    public String getDefaultTooltipColumnPrefix() {
        return defaultTooltipColumnPrefix;
    }
    
    public void setDefaultTooltipColumnPrefix(String defaultTooltipColumnPrefix) {
        this.defaultTooltipColumnPrefix = defaultTooltipColumnPrefix;
    }

    private JList<?> listBeingViewed;

    private ListDataListener listDataListener = new ListDataListener() {
        @Override
        public void contentsChanged(ListDataEvent e) {
            updateNumberOfIndicesForList();
        }

        @Override
        public void intervalAdded(ListDataEvent e) {
            updateNumberOfIndicesForList();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            updateNumberOfIndicesForList();
        }
    };
    
    /**
     * When the list's model is replaced, the data listener moves from the old model to the new
     * one, and the row count is refreshed.
     */
    private final PropertyChangeListener listModelChangedListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            ((ListModel) e.getOldValue()).removeListDataListener(listDataListener);
            ((ListModel) e.getNewValue()).addListDataListener(listDataListener);
            updateNumberOfIndicesForList();
        }
    };

    private JTable tableBeingViewed;

    /**
     * When the table's model is replaced, the table model listener moves from the old model to the
     * new one before recounting.
     */
    private final PropertyChangeListener tableModelChangedListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            ((TableModel) e.getOldValue()).removeTableModelListener(tableModelListener);
            ((TableModel) e.getNewValue()).addTableModelListener(tableModelListener);
            updateNumberOfIndicesForTable("modelChanged");
        }
    };
    
    private final RowSorterListener rowSorterListener = new RowSorterListener() {

        @Override
        public void sorterChanged(RowSorterEvent rse) {
            // A sort or filter can change the view row count, so the count is refreshed before the
            // marker rectangles are recomputed.
            updateNumberOfIndicesForTable("sorterChanged");
            markerViewComponent.updateMarkerRectanglesAndRepaint("sorterChanged");
        }
    };
    
    private final PropertyChangeListener tableSorterChangedListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent e) {        
            // When the table's sorter is replaced, the row sorter listener moves to the new sorter
            // and the converter is rebuilt from it. A null new sorter leaves model indices
            // unconverted.
            TableRowSorter<? extends TableModel> oldSorter = (TableRowSorter<? extends TableModel>) e.getOldValue();
            TableRowSorter<? extends TableModel> newSorter = (TableRowSorter<? extends TableModel>) e.getNewValue();
            if (oldSorter != null) {
                oldSorter.removeRowSorterListener(rowSorterListener);
            }
            if (newSorter != null) {
                markerViewComponent.setModelToViewConverter(createModelToViewConverter(newSorter));
                newSorter.addRowSorterListener(rowSorterListener);
            } else {
                markerViewComponent.setModelToViewConverter(null);
            }
            updateNumberOfIndicesForTable("sorterPropertyChanged");
            markerViewComponent.updateMarkerRectanglesAndRepaint("sorterPropertyChanged");
        }
    };

    
    private void updateNumberOfIndicesForList() {
        setNumberOfIndices(listBeingViewed.getModel().getSize());
    }

    /**
     * With a sorter the marker range is the sorter's view row count, which counts only rows its
     * filter lets through; without one it is the table's row count.
     */
    private void updateNumberOfIndicesForTable(String debugSource) {
        if (debug) {
            System.out.println("updateNumberOfIndicesForTable(" + debugSource + ")");
        }
        RowSorter<? extends TableModel> rowSorter = tableBeingViewed.getRowSorter();
        if (rowSorter == null) {
            setNumberOfIndices(tableBeingViewed.getRowCount());       
        } else {
            setNumberOfIndices(rowSorter.getViewRowCount());
        }
    }
    
    public MarkerViewComponent getMarkerViewComponent() {
        return markerViewComponent;
    }
    
    public MarkerGroup getMarkerGroupByName(String markerGroupName) {
        return markerViewComponent.getMarkerGroupByName(markerGroupName);
    }
    
    public MarkerGroup[] getMarkerGroups() {
        return markerViewComponent.getMarkerGroups();
    }

    public void addMarkerGroup(MarkerGroup markerGroup) {
        markerViewComponent.addMarkerGroup(markerGroup);
    }

    public void addMarkerGroups(Collection<? extends MarkerGroup> markerGroups) {
        markerViewComponent.addMarkerGroups(markerGroups);
    }

    public void removeMarkerGroups(Collection<? extends MarkerGroup> markerGroups) {
        markerViewComponent.removeMarkerGroups(markerGroups);
    }
    
    public void removeMarkerGroup(MarkerGroup markerGroup) {
        markerViewComponent.removeMarkerGroup(markerGroup);
    }
    
    public int getOrientation() {
        return orientation;
    }


    private void setNumberOfIndices(int nbrIndexes) {
        markerViewComponent.setNumberOfIndices(nbrIndexes);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
    }

    
    private Component headerComponent;

    /**
     * Any previous header is removed before the new one is added, and passing null only removes
     * it.
     */
    public void setHeaderComponent(Component headerComponent) {
        if (this.headerComponent != null) {
            remove(this.headerComponent);
            this.headerComponent = null;
        }
        this.headerComponent = headerComponent;
        if (this.headerComponent != null) {
            add(this.headerComponent, "header");
        }
    }
    
    public Component getHeaderComponent() {
        return headerComponent;
    }
    
    private ModelToViewConverter createModelToViewConverter(TableRowSorter<? extends TableModel> rowSorter) {
        return new ModelToViewConverter() {
            @Override
            public int convertModelToViewIndex(int rowIndex) {
                // Asks the sorter at each call, so the mapping follows the current sort order
                // rather than the order at creation.
                return rowSorter.convertRowIndexToView(rowIndex);
            }
        };
    }

    
    /**
     * Maps each handler to the adapter wrapping it so removeMarkerMouseClickHandler can detach the
     * right listener. A handler added twice keeps only its last adapter recorded here.
     */
    private Map<MarkerMouseClickHandler, MouseListener> handlerToListener = new HashMap<>();

    public void addMarkerMouseClickHandler(MarkerMouseClickHandler markerMouseClickHandler) {

        MouseAdapter adapt = new MouseAdapter() {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Each click on the marker strip is passed to the marker component together with the
            // scrollbar matching the orientation and this handler.
            markerViewComponent.handleMouseClick(e, scrollBar, markerMouseClickHandler);
        }
        };
        
        handlerToListener.put(markerMouseClickHandler, adapt);
        markerViewComponent.addMouseListener(adapt);
    }

    public void removeMarkerMouseClickHandler(MarkerMouseClickHandler markerMouseClickHandler) {
        MouseListener listener = handlerToListener.remove(markerMouseClickHandler);
        if (listener != null) {
            markerViewComponent.removeMouseListener(listener);
        }
    }

    public static final MarkerMouseClickHandler DEFAULT_MARKER_MOUSE_CLICK_HANDLER = new MarkerMouseClickHandler() {

        @Override
        public void mouseClickedOn(MouseEvent e, MarkerGroup markerGroup, List<Integer> indices, JScrollBar scrollBar, int index) {
            // Only single left clicks act, setting the scrollbar value to the given index, so
            // index 40 sets the value to 40. A null bar or a negative index is ignored.
            if (e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e)) {
                if (scrollBar != null && index >= 0) {
                    scrollBar.setValue(index);
                }
            }
        }
        
    };

    /**
     * Orders groups by display order and then by group name, so names must be non-null. Groups
     * with equal order and name compare as equal.
     */
    private static Comparator<MarkerGroup> DEFAULT_GROUP_COMPARATOR = new Comparator<MarkerGroup>() {

        @Override
        public int compare(MarkerGroup o1, MarkerGroup o2) {
            int compare = Integer.compare(o1.getDisplayOrder(), o2.getDisplayOrder());
            if (compare == 0) {
                compare = o1.getGroupName().compareTo(o2.getGroupName());
            }
            return compare;
        }
        
    };

}
