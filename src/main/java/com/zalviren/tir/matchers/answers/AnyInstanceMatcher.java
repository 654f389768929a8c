/*
 * Represents an any(Class) argument matcher with no argument steps; equals, hashCode, equalsWith
 * and hashDepth all depend on type alone, and accept dispatches to visitAnyInstance.
 */
package com.zalviren.tir.matchers.answers;

import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.types.TypeUtils2;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A matcher for <code>any(Class)</code>
 */
public final class AnyInstanceMatcher extends AbstractMatcher {
  public final TypeTerm type;
  /**
   * Not part of equals, hashCode or equalsWith, so matchers differing only in this flag are equal.
   */
  public final boolean nullable;

  public AnyInstanceMatcher(TypeTerm type, boolean nullable) {
    this.type = type;
    this.nullable = nullable;
  }

  @Override
  public final List<Step> getArguments() {
    return Collections.emptyList();
  }

  @Override
  public final TypeTerm getType() {
    return this.type;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AnyInstanceMatcher that = (AnyInstanceMatcher) o;
    return type.equals(that.type);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(type);
  }

  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker checker) {
    if (o instanceof AnyInstanceMatcher) {
      return type.equals(((AnyInstanceMatcher) o).type);
    }
    return false;
  }

  @Override
  public final int hashDepth(int depth) {
    return type.hashCode();
  }

  @Override
  public final String toString() {
    return "any(" +
        TypeUtils2.getEnclosingName(type) +
        ".class" +
        ")";
  }

  @Override
  public final <U> U accept(MatcherVisitor<U> visitor) {
    return visitor.visitAnyInstance(this);
  }
}
