package com.zalviren.tir.stubbing;

/**
 * Class representing Mockito's ArgumentMatchers.
 */
public interface ArgumentMatcher<T> {
	Object accept(MockitoMatcherVisitor matcherVisitor);
}
