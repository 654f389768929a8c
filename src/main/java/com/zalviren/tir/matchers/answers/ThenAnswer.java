/*
 * Answer built around a keyMatcher step, which is its only argument, plus an optional Class.
 * Equality, hashing, equalsWith and hashDepth depend on keyMatcher alone, with the checker
 * deciding equalsWith and the depth budget bounding hashDepth.
 */
package com.zalviren.tir.matchers.answers;

import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A custom answer `thenAnswer(...)`.
 */
public final class ThenAnswer extends AbstractAnswer {
  /**
   * May be null; it does not take part in equals, hashCode or equalsWith.
   */
  @Nullable private final Class<?> type;
  public final Step keyMatcher;

  public ThenAnswer(@Nullable Class<?> type, Step keyMatcher) {
    this.type = type;
    this.keyMatcher = keyMatcher;
  }

  @Override
  public final List<Step> getArguments() {
    return Collections.singletonList(keyMatcher);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ThenAnswer that = (ThenAnswer) o;
    return keyMatcher.equals(that.keyMatcher);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(keyMatcher);
  }

  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker checker) {
    if (o instanceof ThenAnswer) {
      return checker.check(keyMatcher, ((ThenAnswer) o).keyMatcher);
    }
    return false;
  }

  @Override
  public final int hashDepth(int depth) {
    // Depth 0 stops recursion with the constant 1; each deeper level passes depth minus one to
    // keyMatcher.
    if (depth == 0) {
      return 1;
    }
    return keyMatcher.hashDepth(depth - 1);
  }

  @Override
  public final String toString() {
    // The text is fixed apart from keyMatcher's description; type is not included.
    return "thenAnswer(updateKeyHolder with 'id', " +
        keyMatcher.describe() +
        ")";
  }

  @Override
  public final <U> U accept(AnswerVisitor<U> visitor) {
    return visitor.visitThenAnswer(this);
  }

  /**
   * Returns the type given to the constructor, which may be null, so callers must handle null.
   */
  @Nullable
  public final Class<?> getType() {
    return this.type;
  }
}
