/*
 * ORMLite row for a trait bundle. The database generates bundleId on create, and bundleName must
 * be set before saving because its column cannot be null.
 */
package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named group of Traits; its members are TraitBundleMembers.
 */
@DatabaseTable(tableName="TraitBundle")
public class TraitBundle {

	@DatabaseField(columnName="BundleId", generatedId=true)
	private int bundleId;

	@DatabaseField(columnName="BundleName", canBeNull=false)
	private String bundleName;

	public int getBundleId() {
		return bundleId;
	}

	public void setBundleName(String s) {
		bundleName = s;
	}
}
