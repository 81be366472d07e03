/*
 * Draws each marker group's markers as rectangles along a strip, placed in proportion to the
 * index's position among numberOfIndices. Whenever the groups, their markers, the converter or the
 * index count change, the view index of every marker is recomputed into the shared markerGroups
 * map. Painting, tooltips and click handling all read that map, and each one finds the markers
 * under a point through markerRectangle. The map's key order sets both the drawing order and which
 * group a click picks.
 */
package net.privozo.ui.marker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeListener;

/**
 * The strip of a {@link MarkerPanel} that draws the markers. Of n indices, view index i is drawn
 * at i/n of the strip's length, level with where its row lies along the scroll bar.
 */
@SuppressWarnings("serial")
public class MarkerViewComponent extends JComponent {
    /**
     * The default thickness of the strip in both directions, used when no preferred size has been
     * set.
     */
    private static final int STRIP_WIDTH = 12;
    /**
     * A marker is always at least this many pixels long, so it stays visible and clickable when
     * there are many indices.
     */
    private static final int MIN_MARKER_LENGTH = 3;

    private final int orientation;
    private final String tooltipPrefix;
    /**
     * Each group, in drawing order, to its markers shown: group index by view index.
     */
    private final Map<MarkerGroup, SortedMap<Integer, Integer>> markerGroups;
    private MarkerPanel.ModelToViewConverter modelToViewConverter;
    private int numberOfIndices;

    /**
     * Repainting alone is enough for a colour change, because marker positions are unaffected.
     */
    private final ChangeListener markersChangedListener = e -> updateMarkerRectanglesAndRepaint("markersChanged");
    private final PropertyChangeListener colorChangedListener = e -> repaint();

    /**
     * @param markerGroups an empty map, ordered as the groups are to be drawn
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public MarkerViewComponent(MarkerPanel markerPanel, int orientation, JScrollPane scrollPane, String tooltipPrefix, Map markerGroups) {
        this.orientation = orientation;
        this.tooltipPrefix = tooltipPrefix;
        this.markerGroups = markerGroups;
        // Registering with the tooltip manager is what makes Swing call getToolTipText for this
        // component.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    /**
     * @param converter for groups that use model indices; null when view and model agree
     */
    public void setModelToViewConverter(MarkerPanel.ModelToViewConverter converter) {
        this.modelToViewConverter = converter;
        updateMarkerRectanglesAndRepaint("setModelToViewConverter");
    }

    public void setNumberOfIndices(int numberOfIndices) {
        this.numberOfIndices = numberOfIndices;
        updateMarkerRectanglesAndRepaint("setNumberOfIndices");
    }

    /**
     * Works out again where each group's markers show, then repaints.
     * @param source what asked for it (for debugging)
     */
    public void updateMarkerRectanglesAndRepaint(String source) {
        // Each value is rebuilt in place, so the keys keep their order. Model indices are
        // converted only for groups that use them and only when a converter is set. Markers whose
        // view index falls outside 0 to numberOfIndices-1 are dropped. This guarantees every
        // stored key is below numberOfIndices, which keeps the divisions in markerRectangle from
        // running with zero. If two model indices map to the same view, the later one wins.
        markerGroups.replaceAll((group, old) -> {
            SortedMap<Integer, Integer> byView = new TreeMap<>();
            for (Integer index : group.getMarkers()) {
                int view = group.getUsesModelIndices() && modelToViewConverter != null
                        ? modelToViewConverter.convertModelToViewIndex(index) : index;
                if (view >= 0 && view < numberOfIndices) {
                    byView.put(view, index);
                }
            }
            return byView;
        });
        repaint();
    }

    public MarkerGroup getMarkerGroupByName(String markerGroupName) {
        for (MarkerGroup group : markerGroups.keySet()) {
            if (group.getGroupName().equals(markerGroupName)) {
                return group;
            }
        }
        return null;
    }

    public MarkerGroup[] getMarkerGroups() {
        return markerGroups.keySet().toArray(new MarkerGroup[markerGroups.size()]);
    }

    public void addMarkerGroup(MarkerGroup markerGroup) {
        // The group starts with an empty marker map, which is then filled by the update at the end
        // of this method.
        markerGroups.put(markerGroup, new TreeMap<>());
        markerGroup.addChangeListener(markersChangedListener);
        markerGroup.addPropertyChangeListener(MarkerGroup.PROPERTY_COLOR_CHANGED, colorChangedListener);
        updateMarkerRectanglesAndRepaint("addMarkerGroup");
    }

    public void addMarkerGroups(Collection<? extends MarkerGroup> groups) {
        groups.forEach(this::addMarkerGroup);
    }

    public void removeMarkerGroup(MarkerGroup markerGroup) {
        // Listeners are detached only if the group was actually present, so removing an unknown
        // group does nothing.
        if (markerGroups.remove(markerGroup) != null) {
            markerGroup.removeChangeListener(markersChangedListener);
            markerGroup.removePropertyChangeListener(MarkerGroup.PROPERTY_COLOR_CHANGED, colorChangedListener);
            repaint();
        }
    }

    public void removeMarkerGroups(Collection<? extends MarkerGroup> groups) {
        groups.forEach(this::removeMarkerGroup);
    }

    /**
     * Hands the first group (in drawing order) with markers under the click to the handler, with
     * those markers' indices and the scroll bar value that centres the first of them.
     */
    public void handleMouseClick(MouseEvent e, JScrollBar scrollBar, MarkerMouseClickHandler handler) {
        for (Map.Entry<MarkerGroup, SortedMap<Integer, Integer>> entry : markerGroups.entrySet()) {
            List<Integer> views = viewIndicesAt(entry.getValue(), e.getPoint());
            if (!views.isEmpty()) {
                List<Integer> indices = new ArrayList<>();
                views.forEach(v -> indices.add(entry.getValue().get(v)));
                // The scroll value is the first marker's share of the scroll range, minus half the
                // visible amount, so that the marker lands mid-view. For example, with a range of
                // 0 to 1000, 200 indices, view 50 and a visible amount of 100, the value is 250 -
                // 50 = 200. The result is clamped only at the minimum.
                int range = scrollBar.getMaximum() - scrollBar.getMinimum();
                int value = scrollBar.getMinimum() + (int) ((long) views.get(0) * range / numberOfIndices)
                        - scrollBar.getVisibleAmount() / 2;
                handler.mouseClickedOn(e, entry.getKey(), indices, scrollBar, Math.max(scrollBar.getMinimum(), value));
                // Only the first group with a hit is reported, even when later groups overlap it.
                return;
            }
        }
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<MarkerGroup, SortedMap<Integer, Integer>> entry : markerGroups.entrySet()) {
            for (int view : viewIndicesAt(entry.getValue(), e.getPoint())) {
                // Every marker under the point is listed, one per line, with its view index shown
                // 1-based. Returning null when nothing is hit means no tooltip is shown.
                sb.append(sb.length() == 0 ? "<html>" : "<br>")
                        .append(tooltipPrefix).append(view + 1).append(' ').append(entry.getKey().getGroupName());
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private List<Integer> viewIndicesAt(SortedMap<Integer, Integer> byView, Point p) {
        List<Integer> views = new ArrayList<>();
        for (int view : byView.keySet()) {
            if (markerRectangle(view).contains(p)) {
                views.add(view);
            }
        }
        return views;
    }

    private Rectangle markerRectangle(int view) {
        boolean vertical = orientation == JScrollBar.VERTICAL;
        int length = vertical ? getHeight() : getWidth();
        // The long cast keeps view * length from overflowing. For example, with 200 indices on a
        // 400-pixel strip, view 50 starts at 100 and its size is max(3, 2) = 3.
        int start = (int) ((long) view * length / numberOfIndices);
        int size = Math.max(MIN_MARKER_LENGTH, length / numberOfIndices);
        return vertical ? new Rectangle(0, start, getWidth(), size) : new Rectangle(start, 0, size, getHeight());
    }

    @Override
    public Dimension getPreferredSize() {
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(STRIP_WIDTH, STRIP_WIDTH);
    }

    @Override
    protected void paintComponent(Graphics g) {
        for (Map.Entry<MarkerGroup, SortedMap<Integer, Integer>> entry : markerGroups.entrySet()) {
            Color fill = entry.getKey().getFillColor();
            Color border = entry.getKey().getBorderColor();
            for (int view : entry.getValue().keySet()) {
                Rectangle r = markerRectangle(view);
                if (fill != null) {
                    g.setColor(fill);
                    g.fillRect(r.x, r.y, r.width, r.height);
                }
                if (border != null) {
                    g.setColor(border);
                    // The width and height are reduced by one so the outline stays inside the same
                    // rectangle that was filled.
                    g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
                }
            }
        }
    }
}
