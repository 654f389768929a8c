/*
 * Answer with no argument steps and no state; under equalsWith any two instances match, and
 * hashDepth returns the class hash whatever the depth.
 */
package com.zalviren.tir.matchers.answers;

import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;

import java.util.Collections;
import java.util.List;

/**
 * A do-nothing answer <code>doNothing()</code>.
 */
public final class DoNothingAnswer extends AbstractAnswer {
  @Override
  public final List<Step> getArguments() {
    return Collections.emptyList();
  }

  /**
   * Matching is by type alone; equals and hashCode are not overridden and so remain
   * identity-based.
   */
  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker checker) {
    return o instanceof DoNothingAnswer;
  }

  @Override
  public final int hashDepth(int depth) {
    return getClass().hashCode();
  }

  @Override
  public final String toString() {
    return "doNothing";
  }

  @Override
  public final <U> U accept(AnswerVisitor<U> visitor) {
    return visitor.visitDoNothing(this);
  }
}
