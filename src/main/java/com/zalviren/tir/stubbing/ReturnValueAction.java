/*
 * Action returning a fixed value; non-void stubbing accepts it, void stubbing rejects it.
 */
package com.zalviren.tir.stubbing;

public final class ReturnValueAction<T> implements StubAction<T> {
	public final T value;

	public ReturnValueAction(final T item) {
		value = item;
	}

	@Override
	public <U> U accept(final ActionVisitor<T, U> visitor) {
		return visitor.visit(this);
	}
}
