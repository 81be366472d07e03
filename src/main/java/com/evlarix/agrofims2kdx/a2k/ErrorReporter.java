package com.evlarix.agrofims2kdx.a2k;

import org.apache.poi.ss.usermodel.Row;

/**
 * The normal functionality to use when the call back is happening whilst
 * reading rows of the spreadsheet.
 */
public interface ErrorReporter {
    public int getErrorCount();
    
    public void addWarning(Row row, String message);

    public void addError(String message);
    public void addError(Row row, String message);
    /**
     * Lets a message point at the whole sheet, a whole row or a single cell of that row.
     */
    public void addError(Row row, int column, String message);
}
