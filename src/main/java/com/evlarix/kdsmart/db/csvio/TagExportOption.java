/*
 * Each option lists the CSV heading or headings written for tags: ids only, labels only, or both
 * with ids first; every constant passes 0 as its resource id.
 */
package com.evlarix.kdsmart.db.csvio;

public enum TagExportOption {

    TAG_IDS_ONLY(
            0,
            "Link:TagIds"),

    TAG_LABELS_ONLY(
            0,
            "TagLabels"),

    TAG_LABELS_AND_IDS(
            0,
            "Link:TagIds",
            "TagLabels")

    ;

    public final int stringResourceId;
    public final String[] headings;

    private TagExportOption(int resid, String... hdgs) {
        this.stringResourceId = resid;
        this.headings = hdgs;
    }

}
