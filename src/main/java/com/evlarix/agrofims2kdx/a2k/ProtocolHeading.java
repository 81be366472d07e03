/*
 * Column headings of the protocol sheet; all four are required and each is named by its constant
 * name.
 */
package com.evlarix.agrofims2kdx.a2k;

public enum ProtocolHeading  implements HeadingOrParam {
    CROP,
    TRAIT_NAME,
    VALUE,
    TRAIT_UNIT,
    ;
    public String getName() {
        return name();
    }
    public boolean isRequired() {
        return true;
    }
    @Override
    public HeadingOrParamType getHeadingOrParamType() {
        return HeadingOrParamType.PROTOCOL;
    }
}
