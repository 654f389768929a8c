package com.zalviren.tir.matchers.answers;

/** Visitor with a <code>visit</code> method for every concrete subclass of AbstractMatcher */
public interface MatcherVisitor<U> {
  /**
   * One method for each concrete matcher class.
   */
  U visitAnyInstance(AnyInstanceMatcher matcher);

  U visitImmediate(ImmediateMatcher matcher);

  U visitIsA(IsAMatcher matcher);
}
