/*
 * Categories that tell which sheet or parameter group a heading constant belongs to.
 */
package com.evlarix.agrofims2kdx.a2k;

public enum HeadingOrParamType {
    METADATA, PROTOCOL, TRAIT_LIST, TAG, META_PARAMETER,
}
