/*
 * Gives "M" for METADATA and "P" for every other constant, here PROTOCOL.
 */
package com.evlarix.agrofims2kdx.a2k;

public enum TrialAttributePrefix {
    METADATA, PROTOCOL;
    
    public String getPrefix() {
        return METADATA == this ? "M" : "P";
    }
}
