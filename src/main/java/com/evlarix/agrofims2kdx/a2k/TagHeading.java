/*
 * Tag headings LABEL and DESCRIPTION, both required and named by their constant names.
 */
package com.evlarix.agrofims2kdx.a2k;

public enum TagHeading implements HeadingOrParam {
    LABEL, DESCRIPTION,
    ;

    @Override
    public String getName() {
        return name();
    }

    @Override
    public boolean isRequired() {
        return true;
    }
    @Override
    public HeadingOrParamType getHeadingOrParamType() {
        return HeadingOrParamType.TAG;
    }
}
