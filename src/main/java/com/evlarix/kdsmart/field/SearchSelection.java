/*
 * Holds one search's key name, its values in order and a value for each plot id, plus a flag
 * marking the selection for heatmap use.
 */
package com.evlarix.kdsmart.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchSelection {

    public boolean forHeatmap;
    public final String keyName;
    public final List<String> orderedValues = new ArrayList<>();
    public final Map<Integer,String> valueByPlotId = new HashMap<>();
    
    /**
     * Copies both collections into this object's own list and map, so later additions or removals
     * on either object leave the other unchanged.
     */
    public SearchSelection(SearchSelection from) {
        this.forHeatmap = from.forHeatmap;
        this.keyName = from.keyName;
        
        this.orderedValues.addAll(from.orderedValues);
        this.valueByPlotId.putAll(from.valueByPlotId);
    }
    
    public SearchSelection(String keyName) {
        this.keyName = keyName;
    }

    /**
     * Requires both the flag and at least one ordered value.
     */
    public boolean isValidForHeatmap() {
        return forHeatmap && !orderedValues.isEmpty();
    }

}
