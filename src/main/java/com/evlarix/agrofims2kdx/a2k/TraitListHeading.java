/*
 * Lists the trait-list sheet columns, each marked required or optional, and maps trait-level cell
 * text to a TraitLevel.
 */
package com.evlarix.agrofims2kdx.a2k;

import com.evlarix.kdsmart.db.entities.TraitLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public enum TraitListHeading implements HeadingOrParam {
    
    CROP(true),
    GROUP(true),
    SUB_GROUP(true),
    MEASUREMENT(true),
    TRAIT_NAME(true),
    
    TIMING(false), // only its presence is used
    TIMING_VALUE(false), // appended to the description when non-empty
    
    SOIL_DEPTH(false),
    DEPTH_UNIT(false), // to be combined with a non-empty SOIL_DEPTH value
    
    DESCRIPTION(false), // to be concatenated with non-empty other columns
    
    TRAIT_ALIAS(false),
    VARIABLE_ID(true),
    TRAIT_UNIT(true),
    TRAIT_LEVEL(false),
    MEASURES_PER_SEASON(true),
    MEASURES_PER_PLOT(true),
    TRAIT_DATA_TYPE(false),
    TRAIT_VALIDATION(false),
    ;
    
    public boolean required;
    
    /**
     * Accepted trait-level texts, which getTraitLevel compares ignoring case.
     */
    public static final String TRAIT_LEVEL_PLOT = "Plot";
    public static final String TRAIT_LEVEL_SUB_PLOT = "SubPlot";
    
    private TraitListHeading(boolean req) {
        this.required = req;
    }
    
    public String getName() {
        return name();
    }
    @Override
    public boolean isRequired() {
        return required;
    }
    
    /**
     * Collects the required constants in declaration order, nine of the eighteen.
     */
    public static TraitListHeading[] requiredValues() {
        List<TraitListHeading> list = new ArrayList<>();
        for (TraitListHeading h : values()) {
            if (h.required) {
                list.add(h);
            }
        }
        return list.toArray(new TraitListHeading[list.size()]);
    }
    @Override
    public HeadingOrParamType getHeadingOrParamType() {
        return HeadingOrParamType.TRAIT_LIST;
    }

    /**
     * Matching ignores case, so "plot" gives PLOT and "SUBPLOT" gives SPECIMEN. Anything else,
     * including "Sub Plot", an empty string or null, gives an empty Optional.
     */
    public static Optional<TraitLevel> getTraitLevel(String value) {
        TraitLevel result = null;

        if (TRAIT_LEVEL_PLOT.equalsIgnoreCase(value)) {
            result = TraitLevel.PLOT;
        }
        else if (TRAIT_LEVEL_SUB_PLOT.equalsIgnoreCase(value)) {
            result = TraitLevel.SPECIMEN;
        }
        return Optional.ofNullable(result);
    }

}
