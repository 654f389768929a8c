/*
 * Action carrying a value to throw; both visitors cast it to Throwable, so a non-throwable fails
 * with ClassCastException.
 */
package com.zalviren.tir.stubbing;

public final class ThrowAction<T> implements StubAction<T> {
	public final T throwable;

	public ThrowAction(final T throwable) {
		this.throwable = throwable;
	}

	@Override
	public <U> U accept(final ActionVisitor<T, U> visitor) {
		return visitor.visit(this);
	}
}
