/*
 * Maps one stored value of a plot attribute to an ORMLite table, where each row ties an attribute
 * id, a plot id and a trial id to an optional text value. Identity, equality and hashing all rest
 * on the database-generated id, and getEntityId reports that same id through TrialComponent.
 */
package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="PlotAttributeValue") //$NON-NLS-1$
public class PlotAttributeValue
implements TrialComponent
{
    public PlotAttributeValue() {}

    public static final String COLNAME_TRIAL_ID = "TrialId"; //$NON-NLS-1$
    public static final String COLNAME_PLOT_ID = "PlotId";   //$NON-NLS-1$ 
    
    @Override
    public String toString() {
        // Shows the attribute name when one has been set on the transient field, and otherwise
        // falls back to this value's own id, giving for example PlotAttributeValue[Height=7] or
        // PlotAttributeValue[42=7]; a null value prints as null.
        return "PlotAttributeValue[" //$NON-NLS-1$
                + (plotAttributeName==null ? String.valueOf(attributeValueId) : plotAttributeName)
                + "="
                + attributeValue
                + "]"; //$NON-NLS-1$
    }
    
    /**
     * This field has no DatabaseField, so it is not stored and stays null after a load until a
     * caller fills it; toString is its only reader here.
     */
    public transient String plotAttributeName;
    
    @Override
    public int hashCode() {
        return Integer.valueOf(attributeValueId).hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (! (o instanceof PlotAttributeValue)) {
            return false;
        }
        PlotAttributeValue other = (PlotAttributeValue) o;
        // Only the generated id counts, and attribute, plot, trial and value are ignored, so two
        // objects that differ only in content compare equal. The id is 0 until ORMLite assigns it
        // on insert.
        return attributeValueId == other.attributeValueId;
    }

    
    /**
     * generatedId lets ORMLite assign this number on insert, and getEntityId returns the same
     * number.
     */
    @DatabaseField(columnName="PlotAttributeValueId", generatedId=true) //$NON-NLS-1$
    private int attributeValueId;
    
    @DatabaseField(columnName="PlotAttributeId", canBeNull=false) //$NON-NLS-1$
    private int attributeId;
    
    @DatabaseField(columnName="PlotAttributeValue", canBeNull=true) //$NON-NLS-1$
    private String attributeValue;
    
    
    @DatabaseField(columnName=PlotAttributeValue.COLNAME_PLOT_ID, canBeNull=false)
    private int plotId;
    
    @DatabaseField(columnName=PlotAttributeValue.COLNAME_TRIAL_ID, canBeNull=false) 
    private int trialId;
    
    public int getAttributeValueId() {
        return attributeValueId;
    }

    public void setAttributeValueId(int id) {
        this.attributeValueId = id;
    }

    public int getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(int attributeId) {
        this.attributeId = attributeId;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String v) {
        this.attributeValue = v;
    }

    public int getPlotId() {
        return plotId;
    }

    public void setPlotId(int plotId) {
        this.plotId = plotId;
    }

    @Override
    public int getEntityId() {
        return attributeValueId;
    }

    @Override
    public int getTrialId() {
        return trialId;
    }

    @Override
    public void setTrialId(int trialId) {
        this.trialId = trialId;
    }
}
