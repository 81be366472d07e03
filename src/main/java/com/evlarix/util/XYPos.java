package com.evlarix.util;

/**
 * A column (x) and row (y) position; equal when both are.
 */
public class XYPos {

	public final int x;
	public final int y;

	public XYPos(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public int hashCode() {
		return x * 31 + y;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (! (obj instanceof XYPos)) {
			return false;
		}
		XYPos other = (XYPos) obj;
		return x == other.x && y == other.y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
