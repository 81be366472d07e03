/*
 * Holds one marker group's display order, name, fill and border colors, and a sorted set of marked
 * indices. After each edit of the index set it notifies change listeners, and after a color change
 * it notifies property change listeners. Subclasses inherit all storage and event plumbing. The
 * protected transformer supplies display names for indices, and a fixed prefix is used when it
 * gives none.
 */
package net.privozo.ui.marker;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.IntFunction;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public abstract class AbstractMarkerGroup implements MarkerGroup {
    private final int displayOrder;
    private final String groupName;
    
    private Color fillColor;
    private Color borderColor;
    /**
     * TreeSet keeps indices ascending and drops duplicates, so adding index 4 twice leaves one
     * entry but still fires two change events.
     */
    private SortedSet<Integer> indices = new TreeSet<>();
    private boolean usesModelIndices;

    protected IntFunction<String> indexNameTransformer;

    public AbstractMarkerGroup(int displayOrder, String groupName, Color fillColor, Color borderColor, boolean usesModelIndices) {
        this.displayOrder = displayOrder;
        this.groupName = groupName;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.usesModelIndices = usesModelIndices;
    }

    @Override
    public boolean getUsesModelIndices() {
        return usesModelIndices;
    }

    @Override
    public int getDisplayOrder() {
        return displayOrder;
    }
    
    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public void setIndexNameTransformer(IntFunction<String> indexNameTransformer) {
        this.indexNameTransformer = indexNameTransformer;
    }

    @Override
    public IntFunction<String> getIndexNameTransformer() {
        return indexNameTransformer;
    }

    @Override
    public String getIndexName(int index) {
        // A transformer that is absent and one that returns null both fall back to the "Row-"
        // prefix, so index 5 then gives "Row-5".
        String name = null;
        if (indexNameTransformer != null) {
            name = indexNameTransformer.apply(index);
        }
        if (name == null) {
            name = "Row-" + index;
        }
        return name;
    }

    @Override
    public void setFillColor(Color fillColor) {
        Color oldFillColor = this.fillColor;
        this.fillColor = fillColor;
        // Both color setters fire under the same property name, so a listener cannot tell fill
        // from border by the name. PropertyChangeSupport skips the event when old and new colors
        // are equal and non-null.
        propertyChangeSupport.firePropertyChange(PROPERTY_COLOR_CHANGED, oldFillColor, this.fillColor);
    }
    
    @Override
    public Color getFillColor() {
        return fillColor;
    }
    
    @Override
    public void setBorderColor(Color borderColor) {
        Color oldBorderColor = this.borderColor;
        this.borderColor = borderColor;
        propertyChangeSupport.firePropertyChange(PROPERTY_COLOR_CHANGED, oldBorderColor, this.borderColor);
    }
    
    @Override
    public Color getBorderColor() {
        return borderColor;
    }
    

    /**
     * Returns the live set, not a copy. Edits made through it bypass fireStateChanged, so
     * listeners hear only of changes made through the methods below.
     */
    @Override
    public SortedSet<Integer> getMarkers() {
        return indices;
    }

    @Override
    public void clearMarkers() {
        // A new set is built rather than the old one cleared, so a set obtained earlier from
        // getMarkers keeps its former contents.
        indices = new TreeSet<>();
        fireStateChanged();
    }
    
    @Override
    public void setMarkers(Collection<Integer> indices) {
        // Copies the given collection into a fresh sorted set and drops duplicates, so later edits
        // of the caller's collection do not reach this group.
        this.indices = new TreeSet<>(indices);
        fireStateChanged();
    }

    @Override
    public void addMarker(int index) {
        indices.add(index);
        fireStateChanged();
    }
    
    @Override
    public void removeMarker(int index) {
        indices.remove(index);
        fireStateChanged();
    }

    //----------------------------------------------------------------
    //  ChangeEvent listener support
    //----------------------------------------------------------------
    private EventListenerList listenerList = new EventListenerList();
    /**
     * One event instance is reused for every notification, since its only content is this group as
     * source.
     */
    private final ChangeEvent changeEvent = new ChangeEvent(this);

    @Override
    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }
    
    @Override
    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }

    protected void fireStateChanged() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i] == ChangeListener.class) {
                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }
    
    //----------------------------------------------------------------
    //  PropertyChange listener support
    //----------------------------------------------------------------
    protected final PropertyChangeSupport propertyChangeSupport =
            new PropertyChangeSupport(this);

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    @Override
    public int compareTo(MarkerGroup other) {
        return getDisplayOrder() - other.getDisplayOrder();
    }
}
