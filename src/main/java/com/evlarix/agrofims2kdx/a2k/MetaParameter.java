/*
 * Names the trial-level parameters of the metadata sheet and copies each one's text value onto a
 * Trial. setTrialValue picks the setter for each constant. The two date parameters are parsed
 * first, and a failure is added to the caller's errors list instead of being thrown.
 */
package com.evlarix.agrofims2kdx.a2k;

import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.util.ExcelUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.privozo.util.Check;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;

public enum MetaParameter implements HeadingOrParam {
    TRIAL_NAME, 
    TRIAL_TYPE,
    TRIAL_NOTE,
    PLANTING_DATE,
    END_DATE,
    ;
    
    /**
     * Returns the constants whose isRequired is true, in declaration order; under the current rule
     * that is TRIAL_NAME alone.
     */
    static public MetaParameter[] requiredValues() {
        List<MetaParameter> list = new ArrayList<>();
        for (MetaParameter p : values()) {
            if (p.isRequired()) {
                list.add(p);
            }
        }
        return list.toArray(new MetaParameter[list.size()]);
    }

    /**
     * These are tried in array order only after the numeric parse fails, and the first format that
     * parses supplies the date.
     */
    static final private SimpleDateFormat[] DATE_FORMATS = new SimpleDateFormat[] {
            new SimpleDateFormat("yyyy/MM/dd"),
            new SimpleDateFormat("yyyy/MMM/dd"),
            new SimpleDateFormat("yyyy-MM-dd"),
            new SimpleDateFormat("yyyy-MMM-dd"),
    };


    public String getName() {
        return name(); // NB important that they match those in the spreadsheet
    }
    
    public boolean isRequired() {
        return this == TRIAL_NAME;
    }

    public void setTrialValue(Trial trial, String value, Sheet sheet, int rowIndex, List<String> errors) {
        switch (this) {
        case END_DATE:
        case PLANTING_DATE:
            // An empty date value leaves the trial unchanged and is not reported.
            if (!Check.isEmpty(value)) {
                Date date = null;
                try {
                    // Text that parses as a number is taken as an Excel serial day number and
                    // converted by POI's DateUtil. Otherwise, for "2021-03-15" the first two
                    // formats throw and "yyyy-MM-dd" yields the date.
                    double d = Double.parseDouble(value);
                    date = DateUtil.getJavaDate(d);
                }
                catch (NumberFormatException notNumeric) {
                    for (SimpleDateFormat df : DATE_FORMATS) {
                        try {
                            date = df.parse(value);
                            break;
                        }
                        catch (ParseException e) {
                            // silent ignore
                        }
                    }
                }
                // Reached only when neither the numeric path nor any format produced a date; the
                // message is prefixed with the cell reference built from sheet and rowIndex.
                if (date == null) {
                    errors.add(ExcelUtil.asCellReference(sheet, rowIndex) 
                            + " : Invalid " + getName() + "='" + value + "'");
                }
                else {
                    if (this == END_DATE) {
                        trial.setTrialEndDate(date);
                    }
                    else {
                        trial.setTrialPlantingDate(date);
                    }
                }
            }
            break;
        
        // Text parameters are stored as given, with no emptiness check.
        case TRIAL_NAME:
            trial.setTrialName(value);
            break;
        case TRIAL_NOTE:
            trial.setTrialNote(value);
            break;
        case TRIAL_TYPE:
            trial.setTrialType(value);
            break;
        default:
            break;
        
        }
    }

    @Override
    public HeadingOrParamType getHeadingOrParamType() {
        return HeadingOrParamType.META_PARAMETER;
    }
}
