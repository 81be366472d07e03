/*
 * Classifies a file name by case-insensitive suffix as XLS or XLSX; any other suffix gives null.
 */
package com.evlarix.agrofims2kdx.a2k;

public enum OldOrNew {
    XLS, XLSX;

    public static OldOrNew from(String s) {
        String low = s.toLowerCase();
        if (low.endsWith(".xls")) {
            return XLS;
        }
        if (low.endsWith(".xlsx")) {
            return XLSX;
        }
        return null;
    }
}
