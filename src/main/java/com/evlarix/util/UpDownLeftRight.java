package com.evlarix.util;

/**
 * A direction of travel across the field grid.
 */
public enum UpDownLeftRight {
	UP, DOWN, LEFT, RIGHT;

	public boolean isHorizontal() {
		return this == LEFT || this == RIGHT;
	}

	public UpDownLeftRight opposite() {
		switch (this) {
		case UP: return DOWN;
		case DOWN: return UP;
		case LEFT: return RIGHT;
		default: return LEFT;
		}
	}
}
