/*
 * Common view of heading and parameter constants: the name, whether it is required, and its
 * category.
 */
package com.evlarix.agrofims2kdx.a2k;

public interface HeadingOrParam {
    public String getName();
    public boolean isRequired();
    public HeadingOrParamType getHeadingOrParamType();
}
