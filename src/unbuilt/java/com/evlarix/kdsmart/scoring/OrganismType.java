/*
 * Lists the five organism kinds the scoring code distinguishes.
 */
package com.evlarix.kdsmart.scoring;

public enum OrganismType {
    GENERIC,
    PLANT,
    MAIZE,
    WHEAT,
    DNA
}
