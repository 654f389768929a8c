/*
 * Answer with no argument steps; every instance equals every other under equalsWith and shares one
 * hashDepth value, the class hash.
 */
package com.zalviren.tir.matchers.answers;

import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;

import java.util.Collections;
import java.util.List;

/**
 * A static call to `Mockito.callRealMethod`.
 */
public final class CallRealMethodAnswer extends AbstractAnswer {
  @Override
  public final List<Step> getArguments() {
    return Collections.emptyList();
  }

  /**
   * equals and hashCode are not overridden, so they stay identity-based while this treats all
   * instances as equal.
   */
  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker checker) {
    return o instanceof CallRealMethodAnswer;
  }

  @Override
  public final int hashDepth(int depth) {
    return getClass().hashCode();
  }

  @Override
  public final String toString() {
    return "callRealMethod";
  }

  @Override
  public final <U> U accept(AnswerVisitor<U> visitor) {
    return visitor.visitCallRealMethod(this);
  }
}
