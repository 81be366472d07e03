/*
 * Two metadata-sheet headings, both always required. toString gives the display text, for example
 * "Parameter", while getName gives the constant name "PARAMETER".
 */
package com.evlarix.agrofims2kdx.a2k;

public enum MetadataHeading implements HeadingOrParam {
    PARAMETER("Parameter"),
    VALUE("Value"),
    ;
    public final String heading;
    
    private MetadataHeading(String h) {
        this.heading = h;
    }
    public String toString() {
        return heading;
    }
    public String getName() {
        return name();
    }
    public boolean isRequired() {
        return true;
    }
    @Override
    public HeadingOrParamType getHeadingOrParamType() {
        return HeadingOrParamType.METADATA;
    }
}
