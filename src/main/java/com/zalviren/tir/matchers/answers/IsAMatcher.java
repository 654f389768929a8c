/*
 * Represents an isA(Class) argument matcher carrying a type and exact and primitive flags; it has
 * no argument steps, and equality, hashing and equalsWith depend on type alone, while accept
 * dispatches to visitIsA.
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
 * A matcher for <code>isA(Class)</code>
 */
public final class IsAMatcher extends AbstractMatcher {
  public final TypeTerm type;
  /**
   * exact and primitive take no part in equals, hashCode, equalsWith or hashDepth, so two matchers
   * with the same type but different flags are interchangeable in sets and maps.
   */
  public final boolean exact;
  public final boolean primitive;

  public IsAMatcher(TypeTerm type, boolean exact, boolean primitive) {
    this.type = type;
    this.exact = exact;
    this.primitive = primitive;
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
    IsAMatcher that = (IsAMatcher) o;
    return type.equals(that.type);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(type);
  }

  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker checker) {
    if (o instanceof IsAMatcher) {
      return type.equals(((IsAMatcher) o).type);
    }
    return false;
  }

  @Override
  public final int hashDepth(int depth) {
    return type.hashCode();
  }

  @Override
  public final String toString() {
    return "isA(" +
        TypeUtils2.getEnclosingName(type) +
        ".class" +
        ")";
  }

  @Override
  public final <U> U accept(MatcherVisitor<U> visitor) {
    return visitor.visitIsA(this);
  }
}
