/*
 * Double-dispatch target with one method per concrete matcher kind; the caller picks the result
 * type U.
 */
package com.zalviren.tir.mock.action;

public interface ArgumentMatcherVisitor<U> {
  U visitImmediate(ImmediateMatcher argument);

  U visitIsA(IsAMatcher argument);
}
