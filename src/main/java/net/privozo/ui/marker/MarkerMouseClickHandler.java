package net.privozo.ui.marker;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JScrollBar;

/**
 * Callback attached to the marker view through MarkerPanel.addMarkerMouseClickHandler and run when
 * that view is clicked.
 */
public interface MarkerMouseClickHandler {
    
    /**
     * Single mouse clicks can be done by the user to trigger an action
     * 
     * @param e
     * @param markerGroup
     * @param indices
     * @param scrollBar
     * @param index
     */
    void mouseClickedOn(MouseEvent e, MarkerGroup markerGroup, List<Integer> indices, JScrollBar scrollBar, int index);
}
