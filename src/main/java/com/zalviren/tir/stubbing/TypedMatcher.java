/*
 * Matches any argument of argType; MockitoMatcherVisitor sends it through the same matcherFor
 * mapping as TypedArgumentMatcher, so equal settings give equal Mockito matchers.
 */
package com.zalviren.tir.stubbing;

import com.zalviren.tir.typeterm.TypeTerm;

public final class TypedMatcher<T> implements ArgumentMatcher<T> {
	public final TypeTerm argType;
	public final boolean expandVarArgs;
	private boolean matchNull;

	public TypedMatcher(
			final TypeTerm argType,
			final boolean expandVarArgs,
			final boolean matchNull) {
		this.argType = argType;
		this.expandVarArgs = expandVarArgs;
		this.matchNull = matchNull;
	}

	@Override
	public Object accept(final MockitoMatcherVisitor matcherVisitor) {
		return matcherVisitor.visit((TypedMatcher<Object>) this);
	}
}
