/*
 * Sorts the heading and parameter enums into five groups, each with a display name and its
 * HeadingOrParam class. getRequiredEntries picks the values of the group's enum and keeps the
 * required ones, in declaration order. lookup goes the other way, from a class's simple name to
 * its group.
 */
package com.evlarix.agrofims2kdx.a2k;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum HeadingGroup {
    METADATA("Metadata", MetadataHeading.class),
    PARAMETER("Parameter", MetaParameter.class),
    PROTOCOL("Protocol", ProtocolHeading.class),
    TAG("Tag", TagHeading.class),
    TRAIT("Trait", TraitListHeading.class),
    ;
    

    private final String displayName;
    /**
     * This class object is what getTypeName, and through it lookup, reads.
     */
    public final Class<? extends HeadingOrParam> type;
    
    private HeadingGroup(String name, Class<? extends HeadingOrParam> typeClass) {
        this.displayName = name;
        this.type = typeClass;
    }

    /**
     * Keeps the order in which the enum values are given, filtered by isRequired.
     */
    private List<HeadingOrParam> getRequired(HeadingOrParam[] values) {
        List<HeadingOrParam> result = new ArrayList<>();
        for (HeadingOrParam h : values) {
            if (h.isRequired()) {
                result.add(h);
            }
        }
        return result;
    }
    
    public List<HeadingOrParam> getRequiredEntries() {
        // Each case passes the values of its own enum to getRequired. All five constants have a
        // case, so the default empty list is not reached by the current constants.
        switch (this) {
        case METADATA:
            return getRequired(MetadataHeading.values());
        case PARAMETER:
            return getRequired(MetaParameter.values());
        case PROTOCOL:
            return getRequired(ProtocolHeading.values());
        case TRAIT:
            return getRequired(TraitListHeading.values());
        case TAG:
            return getRequired(TagHeading.values());
        default:
            return Collections.emptyList();
        }
    }
    @Override
    public String toString() {
        return displayName;
    }
    
    public String getTypeName() {
        // For TAG this gives "TagHeading", which is the string that lookup compares against.
        return type.getSimpleName();
    }
    
    /**
     * Matches the simple class name of the group's type (for example "TagHeading"), not the
     * display name. Returns null when nothing matches; a null name throws NullPointerException.
     */
    public static HeadingGroup lookup(String name) {
        for (HeadingGroup group : HeadingGroup.values()) {
            if (name.equals(group.getTypeName())) {
                return group;
            }
        }
        return null;
    }
}
