/*
 * Answer holding one value step that is also its only argument. equals and hashCode rely on the
 * step's own equals, equalsWith hands both steps to the supplied checker, and hashDepth hashes the
 * step one level shallower.
 */
package com.zalviren.tir.matchers.answers;

import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A throw answer `throw(X)`.
 */
public final class ThrowAnswer extends AbstractAnswer {
  public final Step value;

  public ThrowAnswer(Step value) {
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
    ThrowAnswer that = (ThrowAnswer) o;
    return value.equals(that.value);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(value);
  }

  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker checker) {
    // Only another ThrowAnswer can match, so a ReturnAnswer with the same value step is unequal.
    if (o instanceof ThrowAnswer) {
      return checker.check(value, ((ThrowAnswer) o).value);
    }
    return false;
  }

  @Override
  public final int hashDepth(int depth) {
    // Depth 0 ends the recursion with 1; e.g. hashDepth(3) returns value.hashDepth(2).
    if (depth == 0) {
      return 1;
    }
    return value.hashDepth(depth - 1);
  }

  @Override
  public final String toString() {
    return "throw(" +
        value.describe() +
        ")";
  }

  @Override
  public final <U> U accept(AnswerVisitor<U> visitor) {
    return visitor.visitThrow(this);
  }
}
