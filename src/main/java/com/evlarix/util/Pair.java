/*
 * Holds two public final values and bases equality, hash code and text form on both, where a null
 * value is equal only to another null.
 */
package com.evlarix.util;

/**
 * An immutable pair of values; two pairs are equal when both their values are.
 */
public class Pair<A,B> {

	public static <A,B> Pair<A,B> of(A first, B second) {
		return new Pair<>(first, second);
	}

	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	@Override
	public int hashCode() {
		// A null value counts as 0, so a first value hashing to 3 and a second hashing to 5 give
		// 3*31+5 = 98.
		return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Type arguments are erased at runtime, so only the two values decide equality, whatever
		// the declared types.
		if (! (obj instanceof Pair)) {
			return false;
		}
		Pair<?,?> other = (Pair<?,?>) obj;
		return (first == null ? other.first == null : first.equals(other.first))
				&& (second == null ? other.second == null : second.equals(other.second));
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
