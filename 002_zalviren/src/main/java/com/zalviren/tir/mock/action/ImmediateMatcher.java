/*
 * Argument matcher wrapping one constant expression, with its type taken from that constant;
 * structural comparison and hashing delegate to the constant.
 */
package com.zalviren.tir.mock.action;

import com.zalviren.tir.expr.ConstantExpression;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;

public final class ImmediateMatcher extends ArgumentMatcher {
  public final ConstantExpression value;

  public ImmediateMatcher(final ConstantExpression value) {
    this.value = value;
  }

  /**
   * The constant supplies the type, so the matcher needs no type of its own.
   */
  @Override public final ResolvedType getType() {
    return value.getType();
  }

  @Override public final boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final ImmediateMatcher that = (ImmediateMatcher) o;
    return value.equals(that.value);
  }

  @Override public final int hashCode() {
    return Objects.hash(value);
  }

  /**
   * Uses the constant's structural sameAs rather than equals, so two matchers over distinct but
   * structurally equal constants count as the same here.
   */
  @Override public final boolean sameAs(final Object obj) {
    if(obj instanceof ImmediateMatcher) {
      return this.value.sameAs(((ImmediateMatcher) obj).value);
    }
    return false;
  }

  /**
   * Hashes through the constant's contentHash to agree with sameAs; hashCode instead follows
   * equals.
   */
  @Override public final int contentHash() {
    return value.contentHash();
  }

  /**
   * Prints the constant's identity rather than its full content, e.g. immediate(<identity>).
   */
  @Override public final String toString() {
    return new StringBuilder()
        .append("immediate(")
        .append(value.getIdentity())
        .append(")")
        .toString();
  }

  @Override public final <U> U accept(final ArgumentMatcherVisitor<U> visitor) {
    return visitor.visitImmediate(this);
  }
}
