package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Objects;

/**
 * A label (with a description) that can be attached to plots and specimens.
 */
@DatabaseTable(tableName="Tag")
public class Tag extends KDSmartDbEntity {

	@DatabaseField(columnName="QuicktagId", generatedId=true) //$NON-NLS-1$
	@CsvColumn(order=0, exportAs="TagId") //$NON-NLS-1$
	private int tagId;

	@DatabaseField(columnName="QuicktagLabel", canBeNull=false) //$NON-NLS-1$
	@CsvColumn(order=1, exportAs="Label") //$NON-NLS-1$
	private String label;

	@DatabaseField(columnName="QuicktagDescription", canBeNull=true) //$NON-NLS-1$
	@CsvColumn(order=2, exportAs="Description") //$NON-NLS-1$
	private String description;

	/**
	 * Identity is the generated id, so unsaved tags are all equal.
	 */
	@Override
	public int hashCode() {
		return tagId;
	}

	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof Tag && tagId == ((Tag) o).tagId);
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * A tag with the same label must have the same description.
	 * @return null when compatible, else why not
	 */
	public String isCompatibleWith(Tag other) {
		if (Objects.equals(description, other.description)) {
			return null;
		}
		return "Description differs: '" + description + "' <> '" + other.description + "'";
	}

	public int getTagId() {
		return tagId;
	}
	public void setTagId(int id) {
		tagId = id;
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String s) {
		label = s;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String s) {
		description = s;
	}
}
