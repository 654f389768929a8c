/*
 * Stub action asking for the real method; only void stubbing supports it.
 */
package com.zalviren.tir.stubbing;

public final class CallRealMethodAction<T> implements StubAction<T> {
	@Override
	public <U> U accept(final ActionVisitor<T, U> mockAnswerVisitor) {
		return mockAnswerVisitor.visit(this);
	}
}
