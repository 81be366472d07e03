package com.evlarix.util;

/**
 * Holds one of two values: a left (by convention the error) or a right (the result). Which side
 * it holds is stored, so left(null) is a left.
 */
public class Either<L,R> {

	public static <L,R> Either<L,R> left(L value) {
		return new Either<>(true, value, null);
	}

	public static <L,R> Either<L,R> right(R value) {
		return new Either<>(false, null, value);
	}

	private final boolean isLeft;
	private final L left;
	private final R right;

	private Either(boolean isLeft, L left, R right) {
		this.isLeft = isLeft;
		this.left = left;
		this.right = right;
	}

	public boolean isLeft() {
		return isLeft;
	}

	public boolean isRight() {
		return ! isLeft;
	}

	public L left() {
		return left;
	}

	public R right() {
		return right;
	}

	@Override
	public int hashCode() {
		Object v = isLeft ? left : right;
		return (isLeft ? 1 : 2) * 31 + (v == null ? 0 : v.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (! (obj instanceof Either)) {
			return false;
		}
		Either<?,?> other = (Either<?,?>) obj;
		if (isLeft != other.isLeft) {
			return false;
		}
		Object v = isLeft ? left : right;
		Object ov = isLeft ? other.left : other.right;
		return v == null ? ov == null : v.equals(ov);
	}

	@Override
	public String toString() {
		return isLeft ? "Left:" + left : "Right:" + right;
	}
}
