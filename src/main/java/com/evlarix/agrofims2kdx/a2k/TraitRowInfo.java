/*
 * Holds one trait-list row as plain strings. populateFrom reads each cell through a column index
 * looked up by heading, so a heading missing from the map gives an empty string. It also folds the
 * description, timing and soil-depth columns into one traitDescription, and toString gives a
 * compact summary for messages.
 */
package com.evlarix.agrofims2kdx.a2k;

import com.evlarix.util.ExcelUtil;

import java.util.Map;

import org.apache.poi.ss.usermodel.Row;

public class TraitRowInfo {
    
    public String cellAddr;

    public String crop;
    public String group;
    public String subGroup;
    public String measurement;
    public String traitName;
    public String traitLevel;
    public String traitUnit;
    
    public String nMeasurementsPerSeason;
    public String nMeasuresPerPlot;
    public String traitDescription; // DESCRIPTION, SOIL_DEPTH, DEPTH_UNIT, TIMING, TIMING_VALUE
    public String traitAlias;       // TRAIT_ALIAS
    public String variableId;
    public String traitDataType;
    public String validationRule;

    public TraitRowInfo() {
        
    }

    @Override
    public String toString() {
        return cellAddr + ": "
                + crop + "/" + group + "/" + subGroup+ "/" + measurement
                + "/" + variableId
                + " ["+traitLevel+":"+traitUnit+":"+traitDataType+":"+validationRule+"]"
                ;
    }

    /**
     * colIndexByHeading should hold the column index of each heading found on the sheet; every
     * field is overwritten on each call.
     */
    void populateFrom(Row row, Map<TraitListHeading,Integer> colIndexByHeading) {
        
        // getRowNum counts from zero, so row index 4 is labelled "Row#5".
        cellAddr = "Row#" + (row.getRowNum() + 1);
        
        crop = getCellValue(row, colIndexByHeading.get(TraitListHeading.CROP));
        group = getCellValue(row, colIndexByHeading.get(TraitListHeading.GROUP));
        subGroup = getCellValue(row, colIndexByHeading.get(TraitListHeading.SUB_GROUP));
        measurement = getCellValue(row, colIndexByHeading.get(TraitListHeading.MEASUREMENT));
        traitName = getCellValue(row, colIndexByHeading.get(TraitListHeading.TRAIT_NAME));
        traitUnit = getCellValue(row, colIndexByHeading.get(TraitListHeading.TRAIT_UNIT));
        traitLevel = getCellValue(row, colIndexByHeading.get(TraitListHeading.TRAIT_LEVEL));
        
        nMeasurementsPerSeason = getCellValue(row, colIndexByHeading.get(TraitListHeading.MEASURES_PER_SEASON));
        nMeasuresPerPlot = getCellValue(row, colIndexByHeading.get(TraitListHeading.MEASURES_PER_PLOT));
        
        // combine description, timing, timing value, soil depth and depth unit into one description
        String description =getCellValue(row, colIndexByHeading.get(TraitListHeading.DESCRIPTION));  
        String timing      =getCellValue(row, colIndexByHeading.get(TraitListHeading.TIMING));
        String timingValue =getCellValue(row, colIndexByHeading.get(TraitListHeading.TIMING_VALUE));
        String soilDepth   =getCellValue(row, colIndexByHeading.get(TraitListHeading.SOIL_DEPTH));
        String depthUnit  =getCellValue(row, colIndexByHeading.get(TraitListHeading.DEPTH_UNIT));
        
        // A separator is added only after non-empty text. For example, DESCRIPTION "Leaf area",
        // any TIMING text, TIMING_VALUE "30 DAS", SOIL_DEPTH "10" and DEPTH_UNIT "cm" give "Leaf
        // area:Timing: 30 DAS; Depth: 10 cm". With only TIMING_VALUE set, the result is just "30
        // DAS".
        StringBuilder desc = new StringBuilder(description);
        if (!timing.isEmpty()) {
            if (desc.length()>0) {
                desc.append(":");
            }
            desc.append("Timing"); // NB: the timing value itself is not recorded
        }

        if (!timingValue.isEmpty()) {
            if (desc.length()>0) {
                desc.append(": ");
            }
            desc.append(timingValue);
        }
        
        if (!soilDepth.isEmpty()) {
            if (desc.length()>0) {
                desc.append("; ");
            }
            desc.append("Depth: "+soilDepth);
            // A unit is added only alongside a depth; a unit with an empty SOIL_DEPTH is dropped.
            if (!depthUnit.isEmpty()) {
                desc.append(" "+depthUnit);
            }
        }
        
        traitDescription = desc.toString();
        
        traitAlias = getCellValue(row,colIndexByHeading.get(TraitListHeading.TRAIT_ALIAS));
        variableId = getCellValue(row,colIndexByHeading.get(TraitListHeading.VARIABLE_ID));

        traitDataType = getCellValue(row, colIndexByHeading.get(TraitListHeading.TRAIT_DATA_TYPE));
        validationRule = getCellValue(row, colIndexByHeading.get(TraitListHeading.TRAIT_VALIDATION));
    }
    
    private String getCellValue(Row row, Integer columnIndex) {
        // A null index, meaning the heading has no column, gives an empty string without reading
        // the row.
        String result = "";
        if (columnIndex != null) {
            result = ExcelUtil.getCellStringValue(row, columnIndex);
        }
        return result;
    }
}
