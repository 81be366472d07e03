package com.evlarix.kdsmart.field;

/**
 * How large the field view draws its cells.
 */
public enum FieldZoom {
    DEFAULT;
}
