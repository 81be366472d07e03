package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * The columns every KDSmart table carries: when the row was last changed on this device, and
 * when and under which id it was downloaded from its source database.
 */
public abstract class KDSmartDbEntity {

	@DatabaseField(columnName="DateChangedInKDS", canBeNull=true) //$NON-NLS-1$
	private Date dateChangedInKDS;

	@DatabaseField(columnName="DateDownloaded", canBeNull=true) //$NON-NLS-1$
	private Date dateDownloaded;

	/**
	 * The id of the entity in its source database; null when it did not come from one.
	 */
	@DatabaseField(columnName="IdDownloaded", canBeNull=true) //$NON-NLS-1$
	private Integer idDownloaded;

	public Date getDateChangedInKDS() {
		return dateChangedInKDS;
	}
	public void setDateChangedInKDS(Date d) {
		dateChangedInKDS = d;
	}

	public Date getDateDownloaded() {
		return dateDownloaded;
	}
	public void setDateDownloaded(Date d) {
		dateDownloaded = d;
	}

	public Integer getIdDownloaded() {
		return idDownloaded;
	}
	public void setIdDownloaded(Integer id) {
		idDownloaded = id;
	}
}
