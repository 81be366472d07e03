package com.evlarix.kdsmart.field;

/**
 * How large the field view draws its cells.
 */
public enum FieldZoom {
    SMALL, MEDIUM, LARGE;

    public static final FieldZoom DEFAULT = MEDIUM;
}
