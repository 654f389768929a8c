/*
 * Answer holding one value step, exposed as its only argument. equals and hashCode compare the
 * step with its own equals, while equalsWith defers to the supplied checker and hashDepth hashes
 * the step one level shallower.
 */
package com.zalviren.tir.matchers.answers;

import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A return answer `return(X)`.
 */
public final class ReturnAnswer extends AbstractAnswer {
  public final Step value;

  public ReturnAnswer(Step value) {
    this.value = value;
  }

  @Override
  public final List<Step> getArguments() {
    return Collections.singletonList(value);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ReturnAnswer that = (ReturnAnswer) o;
    return value.equals(that.value);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(value);
  }

  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker checker) {
    // Only another ReturnAnswer can match; a ThrowAnswer with the same value does not.
    if (o instanceof ReturnAnswer) {
      return checker.check(value, ((ReturnAnswer) o).value);
    }
    return false;
  }

  @Override
  public final int hashDepth(int depth) {
    // Depth 0 returns the constant 1 so the recursion ends; e.g. hashDepth(1) returns
    // value.hashDepth(0).
    if (depth == 0) {
      return 1;
    }
    return value.hashDepth(depth - 1);
  }

  @Override
  public final String toString() {
    return "return(" +
        value.describe() +
        ")";
  }

  @Override
  public final <U> U accept(AnswerVisitor<U> visitor) {
    return visitor.visitReturn(this);
  }
}
