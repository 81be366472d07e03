/*
 * Three focus states for a field view cell, each carrying the layout resource id for that state.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsmart.R;

public enum CellFocus {
    INACTIVE(R.layout.fieldview_cell_inactive),
    ACTIVE_GROUP(R.layout.fieldview_cell_active_group),
    ACTIVE_PLOT(R.layout.fieldview_cell_active_plot);

    public final int layoutId;

    private CellFocus(int id) {
        layoutId = id;
    }
}
