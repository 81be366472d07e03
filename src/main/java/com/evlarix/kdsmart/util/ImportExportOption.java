/*
 * Lists three import/export formats and a shared attachments folder name.
 */
package com.evlarix.kdsmart.util;

public enum ImportExportOption {
    CSV,
    KDXPLORE,
    DAL;
    
    public static final String ATTACHMENTS_FOLDER_NAME="attachments";

}
