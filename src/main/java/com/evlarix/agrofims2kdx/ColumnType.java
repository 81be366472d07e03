/*
 * Describes one column of a field-book worksheet: its zero-based position, its heading text, and
 * its kind. The kind is either a PlotIdHeading (left side of the Either) for plot-identifier
 * columns or a FieldBookColumnType (right side) for plot attributes and traits. The public
 * factories build only these three forms, because the constructor is private. Equality and hashing
 * ignore heading case, so two columns with the same kind and index whose headings differ only in
 * case compare equal.
 */
package com.evlarix.agrofims2kdx;

import com.evlarix.util.Either;

import java.util.Objects;
import java.util.Optional;

/**
 * From the header of each column we can work out 
 * its type. 
 *
 */
public class ColumnType {
	
	/** Mark either PlotIdHeading or one of the simple FieldBookColumnTypes - TRAIT or PLOT_ATTRIBUTE */
	public final Either<PlotIdHeading,FieldBookColumnType> pihOrFb;
	
	public final int columnIndex;
	public final String heading;

	public static enum FieldBookColumnType {
		PLOT_IDENTIFIER,
		PLOT_ATTRIBUTE,
		TRAIT,
		IGNORED
	}
	
	/**
	 * The stored heading is taken from the PlotIdHeading itself, not from the sheet cell.
	 */
	public static ColumnType createForPlotIdentifier(int idx, PlotIdHeading pih) {
		return new ColumnType(Either.left(pih), idx, pih.headingValue);
	}
	public static ColumnType createForPlotAttribute(int idx, String heading) {
		return new ColumnType(
				Either.right(FieldBookColumnType.PLOT_ATTRIBUTE), 
				idx, heading);
	}
	public static ColumnType createForTrait(int idx, String heading) {
		return new ColumnType(
				Either.right(FieldBookColumnType.TRAIT), 
				idx, heading);
	}
	
	private ColumnType(
			Either<PlotIdHeading,FieldBookColumnType> pihOrFbValue, 
			int index, 
			String heading) 
	{
		this.pihOrFb = pihOrFbValue;
		this.columnIndex = index;
		this.heading = heading;
	}

	
	@Override
	public int hashCode() {
		// Lower-casing the heading keeps the hash consistent with the case-insensitive comparison
		// in equals.
		return Objects.hash(pihOrFb, heading.toLowerCase(), columnIndex);
	}
	
	@Override
	public boolean equals(Object o) {
		
		if (this == o) return true;
		if (! (o instanceof ColumnType)) return false;
		
		ColumnType other = (ColumnType) o;
		return pihOrFb.equals(other.pihOrFb) && columnIndex == other.columnIndex && heading.equalsIgnoreCase(other.heading);
	}
	
	@Override
	public String toString() {
		return pihOrFb + "[" + columnIndex + ": " + heading + "]";
	}

	public boolean isPlotIdentifier() {
		return pihOrFb.isLeft();
	}
	
	/**
	 * Whether this column should be ignored; currently never.
	 * @return false
	 */
	public boolean isIgnoreable() {
		return false;
	}

	public Optional<PlotIdHeading> getPlotIdHeading() {
		return Optional.ofNullable(pihOrFb.isLeft() ? pihOrFb.left() : null);
	}

	public FieldBookColumnType getFieldBookColumnType() {
		// Plot-identifier columns, which hold a PlotIdHeading rather than a type, are reported as
		// PLOT_IDENTIFIER; the other columns return their stored type.
		return pihOrFb.isLeft() ? FieldBookColumnType.PLOT_IDENTIFIER : pihOrFb.right();
	}

}
