package com.evlarix.kdsmart.field;

/**
 * The colour gradient the field view uses for a heatmap, from the lowest to the highest value.
 */
public enum GradientChoice {
    RED_TO_GREEN, GREEN_TO_RED;

    public static final GradientChoice DEFAULT_GRADIENT_CHOICE = RED_TO_GREEN;
}
