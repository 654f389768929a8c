/*
 * Marker action: void stubbing maps it to doNothing, non-void answers null.
 */
package com.zalviren.tir.stubbing;

/**
 * Does nothing.
 */
public final class DoNothingAction<T> implements StubAction<T> {
	@Override
	public <U> U accept(final ActionVisitor<T, U> visitor) {
		return visitor.visit(this);
	}
}
