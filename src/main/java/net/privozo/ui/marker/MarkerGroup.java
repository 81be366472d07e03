package net.privozo.ui.marker;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.SortedSet;
import java.util.function.IntFunction;

import javax.swing.event.ChangeListener;

/**
 * A MarkerGroup represents a group of markers that have associated model/view
 * indexes that are marked beside the component being viewed.
 * <p>
 * Note that this marker framework will highlight the rows based on index numbers associated
 * with this MarkerGroup.  The set of index numbers is unaffected by any sorting.
 * This means if the model is sorted after you have specified the rows to be
 * marked, the rows previously identified may no longer be the correct rows to be marked.
 */
public interface MarkerGroup extends Comparable<MarkerGroup> {
    /**
     * Property name fired by both setFillColor and setBorderColor in AbstractMarkerGroup, so
     * listeners cannot tell which colour changed from the name alone.
     */
    public static final String PROPERTY_COLOR_CHANGED = "colorChanged";
    
    /**
     * Values for getUsesModelIndices and the matching AbstractMarkerGroup constructor argument.
     */
    public static final boolean USES_MODEL_INDICES = true;
    public static final boolean USES_VIEW_INDICES = false;

    /**
     * Primary ordering key, used by AbstractMarkerGroup.compareTo and by the default comparator in
     * MarkerPanel.
     */
    int getDisplayOrder();
    
    String getGroupName();
    
    /**
     * Return whether this model uses model indices or view indices
     * @return  true/false
     */
    boolean getUsesModelIndices();
    
    /**
     * Display name for an index. AbstractMarkerGroup falls back to "Row-" + index.
     */
    String getIndexName(int index);

    void setFillColor(Color fillColor);
    Color getFillColor();
    void setBorderColor(Color borderColor);
    Color getBorderColor();

    /**
     * Indices in ascending order.
     */
    SortedSet<Integer> getMarkers();
    void clearMarkers();
    void setMarkers(Collection<Integer> indices);

    void addMarker(int index);
    void removeMarker(int index);

    void addChangeListener(ChangeListener listener);
    void removeChangeListener(ChangeListener listener);
    
    void addPropertyChangeListener(PropertyChangeListener listener);
    void removePropertyChangeListener(PropertyChangeListener listener);
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * Set an index name transformer used to provide display names for indices
     * (e.g., for marker tooltips, or header text).
     *
     * @param indexNameTransformer to provide an index name for the specified index
     */
    void setIndexNameTransformer(IntFunction<String> indexNameTransformer);
    IntFunction<String> getIndexNameTransformer();
}
