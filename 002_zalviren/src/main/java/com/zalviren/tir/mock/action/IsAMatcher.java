/*
 * Argument matcher that accepts by resolved type; it holds only that type and dispatches to
 * visitIsA.
 */
package com.zalviren.tir.mock.action;

import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;

public final class IsAMatcher extends ArgumentMatcher{
  public final ResolvedType type;

  public IsAMatcher(final ResolvedType type) {
    this.type = type;
  }

  @Override public final ResolvedType getType() {
    return type;
  }

  @Override public final boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final IsAMatcher that = (IsAMatcher) o;
    return type.equals(that.type);
  }

  @Override public final int hashCode() {
    return Objects.hash(type);
  }

  /**
   * Unlike the expression-backed classes, structural sameness here is plain type equality, so
   * sameAs and equals agree.
   */
  @Override public final boolean sameAs(final Object obj) {
    if(obj instanceof IsAMatcher) {
      return this.type.equals(((IsAMatcher) obj).type);
    }
    return false;
  }

  /**
   * Reuses the type's hashCode so that it stays consistent with the equals-based sameAs.
   */
  @Override public final int contentHash() {
    return type.hashCode();
  }

  /**
   * Renders in matcher syntax as isA(<simple name>.class), with the name taken from
   * getSimpleName2.
   */
  @Override public final String toString() {
    return new StringBuilder()
        .append("isA(")
        .append(type.getSimpleName2())
        .append(".class")
        .append(")")
        .toString();
  }

  @Override
  public final <U> U accept(final ArgumentMatcherVisitor<U> visitor) {
    return visitor.visitIsA(this);
  }
}
