/*
 * Lays out a marker panel from exactly two parts: the markers pane fixed at construction, and an
 * optional header registered under the "header" constraint. Any other added component is never
 * placed. Sizes come from the two parts' preferred sizes plus the container insets. In a vertical
 * panel the header takes its preferred height across the full width and the pane fills the rest
 * below it. In a horizontal panel the header takes its preferred width down the full height and
 * the pane fills the rest to its right.
 */
package net.privozo.ui.marker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JScrollBar;

/**
 * Lays out a {@link MarkerPanel}: the optional "header" component first (on top at its preferred
 * height, or on the left at its preferred width for a horizontal panel), and the "markers-pane"
 * over the rest. The panel is as wide (or high) as the markers pane.
 */
public class MarkerPanelLayout implements LayoutManager2 {
    private final Component markersPane;
    private final boolean vertical;
    private Component header;

    public MarkerPanelLayout(MarkerViewComponent markersPane, int orientation) {
        this.markersPane = markersPane;
        this.vertical = orientation == JScrollBar.VERTICAL;
    }

    /**
     * Only the "header" constraint is tracked; adding another header replaces the first one.
     */
    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        if ("header".equals(constraints)) {
            header = comp;
        }
    }

    /**
     * The string form delegates, so both add(comp, "header") and add("header", comp) register the
     * header.
     */
    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        if (comp == header) {
            header = null;
        }
    }

    /**
     * The preferred size adds the header only along the scroll axis. For example, a vertical pane
     * of 12x400 with a 12x20 header and no insets gives 12x420.
     */
    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Dimension m = markersPane.getPreferredSize();
        Dimension h = header == null ? new Dimension() : header.getPreferredSize();
        Insets in = parent.getInsets();
        return vertical
                ? new Dimension(m.width + in.left + in.right, m.height + h.height + in.top + in.bottom)
                : new Dimension(m.width + h.width + in.left + in.right, m.height + in.top + in.bottom);
    }

    /**
     * The minimum equals the preferred size, so a layout never asks for less than the pane plus
     * the header.
     */
    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * The header keeps its preferred length along the axis, and the markers pane gets whatever
     * space remains after it.
     */
    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int w = parent.getWidth() - in.left - in.right;
        int h = parent.getHeight() - in.top - in.bottom;
        Dimension hd = header == null ? new Dimension() : header.getPreferredSize();
        if (vertical) {
            if (header != null) {
                header.setBounds(in.left, in.top, w, hd.height);
            }
            markersPane.setBounds(in.left, in.top + hd.height, w, h - hd.height);
        } else {
            if (header != null) {
                header.setBounds(in.left, in.top, hd.width, h);
            }
            markersPane.setBounds(in.left + hd.width, in.top, w - hd.width, h);
        }
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    /**
     * Nothing is cached between layouts, so there is nothing to reset here.
     */
    @Override
    public void invalidateLayout(Container target) {
    }
}
