package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

/**
 * One instance (repeat) of a Trait scored in a Trial.
 */
@DatabaseTable(tableName="TraitInstance")
public class TraitInstance extends KDSmartDbEntity implements TrialComponent {

	/**
	 * Orders by scoring sort order, then by trait, then by instance number. Both instances need
	 * their trait set.
	 */
	public static final Comparator<TraitInstance> SORT_BY_SSO_THEN_TRAIT = new Comparator<TraitInstance>() {
		@Override
		public int compare(TraitInstance lhs, TraitInstance rhs) {
			int diff = Integer.compare(lhs.scoringSortOrder, rhs.scoringSortOrder);
			if (diff == 0) {
				diff = lhs.trait.compareTo(rhs.trait);
				if (diff == 0) {
					diff = Integer.compare(lhs.instanceNumber, rhs.instanceNumber);
				}
			}
			return diff;
		}
	};

	/**
	 * Not persisted: the Trait whose id is traitId, when the caller has looked it up.
	 */
	public transient Trait trait;

	/**
	 * Not persisted: how many samples of this instance have been scored.
	 */
	public transient int scoredSampleCount;

	@DatabaseField(columnName="TraitInstanceId", generatedId=true) //$NON-NLS-1$
	@CsvColumn(order=0, exportAs="TraitInstanceId") //$NON-NLS-1$
	private int traitInstanceId;

	@DatabaseField(columnName="TrialId", canBeNull=false, index=true) //$NON-NLS-1$
	private int trialId;

	@DatabaseField(columnName="TraitId", canBeNull=false) //$NON-NLS-1$
	@CsvColumn(order=1, exportAs="Link:TraitId") //$NON-NLS-1$
	private int traitId;

	@DatabaseField(columnName="InstanceNumber", canBeNull=false) //$NON-NLS-1$
	@CsvColumn(order=2, exportAs="InstanceNumber") //$NON-NLS-1$
	private int instanceNumber;

	@DatabaseField(columnName="ScoringSortOrder", canBeNull=false) //$NON-NLS-1$
	@CsvColumn(order=3, exportAs="ScoringSortOrder") //$NON-NLS-1$
	private int scoringSortOrder;

	@DatabaseField(columnName="UsedForScoring", canBeNull=false) //$NON-NLS-1$
	@CsvColumn(order=4, exportAs="UsedForScoring") //$NON-NLS-1$
	private boolean usedForScoring = true;

	@DatabaseField(columnName="Description", canBeNull=true) //$NON-NLS-1$
	@CsvColumn(order=5, exportAs="Description") //$NON-NLS-1$
	private String description;

	@Override
	public String toString() {
		return "TraitInstance[" + traitInstanceId + ": trait=" + traitId + " #" + instanceNumber + "]";
	}

	/**
	 * Null while trait is not set.
	 */
	public String getTraitName() {
		return trait == null ? null : trait.getTraitName();
	}

	public int getTraitInstanceId() {
		return traitInstanceId;
	}
	public void setTraitInstanceId(int id) {
		traitInstanceId = id;
	}

	@Override
	public int getEntityId() {
		return traitInstanceId;
	}

	@Override
	public int getTrialId() {
		return trialId;
	}
	@Override
	public void setTrialId(int id) {
		trialId = id;
	}

	public int getTraitId() {
		return traitId;
	}
	public void setTraitId(int id) {
		traitId = id;
	}

	public int getInstanceNumber() {
		return instanceNumber;
	}
	public void setInstanceNumber(int n) {
		instanceNumber = n;
	}

	public int getScoringSortOrder() {
		return scoringSortOrder;
	}
	public void setScoringSortOrder(int n) {
		scoringSortOrder = n;
	}

	public boolean isUsedForScoring() {
		return usedForScoring;
	}
	public void setUsedForScoring(boolean b) {
		usedForScoring = b;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String s) {
		description = s;
	}
}
