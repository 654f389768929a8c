/*
 * Matches any argument of argType. In MockitoMatcherVisitor, expandVarArgs only matters for raw
 * terms, where it chooses between any and isA depending on what the proxy supports.
 */
package com.zalviren.tir.stubbing;

import com.zalviren.tir.typeterm.TypeTerm;

public final class TypedArgumentMatcher<T> implements ArgumentMatcher<T> {
	public final TypeTerm argType;
	public final boolean expandVarArgs;

	public TypedArgumentMatcher(final TypeTerm argType, final boolean expandVarArgs) {
		this.argType = argType;
		this.expandVarArgs = expandVarArgs;
	}

	@Override
	public Object accept(final MockitoMatcherVisitor matcherVisitor) {
		return matcherVisitor.visit((TypedArgumentMatcher<Object>) this);
	}
}
