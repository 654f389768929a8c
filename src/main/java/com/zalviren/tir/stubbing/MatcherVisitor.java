/*
 * Visitor over the three argument matcher kinds, each returning a U.
 */
package com.zalviren.tir.stubbing;

public interface MatcherVisitor<T, U> {
	U visit(TypedArgumentMatcher<T> mock);

	U visit(EqMatcher<T> mock);

	U visit(TypedMatcher<T> mock);
}
