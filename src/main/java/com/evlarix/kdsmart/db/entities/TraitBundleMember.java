package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Puts one Trait (itemId) into one TraitBundle. The id is made of both, so a member built
 * afresh from them finds its row (for deletion) and cannot be added twice.
 */
@DatabaseTable(tableName="TraitBundleMember")
public class TraitBundleMember {

	@DatabaseField(columnName="MemberId", id=true)
	private String memberId;

	@DatabaseField(columnName="BundleId", canBeNull=false, index=true)
	private int bundleId;

	@DatabaseField(columnName="ItemId", canBeNull=false)
	private int itemId;

	public int getItemId() {
		return itemId;
	}

	public void setBundleId(int id) {
		bundleId = id;
		memberId = bundleId + "/" + itemId;
	}

	public void setItemId(int id) {
		itemId = id;
		memberId = bundleId + "/" + itemId;
	}
}
