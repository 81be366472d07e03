package com.evlarix.kdsmart.field;

/**
 * How strongly the field view colours cells that hold scores.
 */
public enum OpacityChoice {
    DEFAULT_OPACITY_CHOICE;
}
