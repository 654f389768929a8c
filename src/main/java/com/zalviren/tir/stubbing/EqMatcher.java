/*
 * Holds one expected value; MockitoMatcherVisitor turns it into Mockito's eq matcher.
 */
package com.zalviren.tir.stubbing;

public final class EqMatcher<T> implements ArgumentMatcher<T> {
	public final T value;

	public EqMatcher(final T item) {
		value = item;
	}

	@Override
	public Object accept(final MockitoMatcherVisitor matcherVisitor) {
		return matcherVisitor.visit((EqMatcher<Object>) this);
	}
}
