package com.evlarix.kdsmart.field;

/**
 * The colour gradient the field view uses for a heatmap.
 */
public enum GradientChoice {
    DEFAULT_GRADIENT_CHOICE;
}
