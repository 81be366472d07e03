/*
 * Maps one row of the TrialAttribute table through ORMLite: a database-generated id, a name, a
 * value and the owning trial's id, with the trial id column indexed. Through TrialComponent it
 * reports its own row id as the entity id, and it prints and sorts by name.
 */
package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named attribute value belonging to a trial.
 */
@DatabaseTable(tableName="TrialAttribute")
public class TrialAttribute implements TrialComponent, Comparable<TrialAttribute> {
    /**
     * Same column name as Trial.COLNAME_TRIAL_ID, so both tables hold the trial id under TrialId.
     */
    public static final String COLNAME_TRIAL_ID = "TrialId";

    /**
     * The database assigns this when the row is created; until then it keeps Java's default of 0.
     */
    @DatabaseField(columnName="TrialAttributeId",generatedId=true)
    private int trialAttributeId;

    @DatabaseField(columnName="TrialAttributeName")
	private String trialAttributeName;

    @DatabaseField(columnName="TrialAttributeValue")
	private String trialAttributeValue;

    @DatabaseField(columnName=COLNAME_TRIAL_ID,index=true)
	private int trialId;

    /**
     * The source-database entity this attribute refers to; null when none. Not stored in the
     * database; it travels in work packages.
     */
    private SourceEntityReference kddartEntityReference;

    /**
     * The field has no DatabaseField annotation, so an attribute loaded from the table returns
     * null here.
     */
    public SourceEntityReference getKddartEntityReference() {
        return kddartEntityReference;
    }

    @Override
	public String toString() {
		return trialAttributeName;
	}

    public int getTrialAttributeId() {
        return trialAttributeId;
    }
    public void setTrialAttributeId(int id) {
        trialAttributeId = id;
    }

    public String getTrialAttributeName() {
        return trialAttributeName;
    }
    public void setTrialAttributeName(String trialAttributeName) {
        this.trialAttributeName = trialAttributeName;
    }
    public String getTrialAttributeValue() {
        return trialAttributeValue;
    }
    public void setTrialAttributeValue(String trialAttributeValue) {
        this.trialAttributeValue = trialAttributeValue;
    }

    /**
     * The generated row id serves as the entity id that TrialComponent asks for.
     */
    @Override
    public int getEntityId() {
		return trialAttributeId;
	}

	@Override
	public int getTrialId() {
		return trialId;
	}

	@Override
	public void setTrialId(int trialId) {
		this.trialId = trialId;
	}
	
	/**
	 * Uses String.compareTo, so the order is case-sensitive and a null name on either side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(TrialAttribute another) {
		return trialAttributeName.compareTo(another.trialAttributeName);
	}
}
