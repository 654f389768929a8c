/*
 * Represents an assertSame check between two steps as a void-typed node reached through visit2;
 * operands, message and negation are held by BinaryAssertion.
 */
package com.zalviren.tir.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.BinaryAssertion;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.types.TypeUtils2;

/**
 * Models the assertSame(Object, Object) call.
 */
public final class AssertSame extends BinaryAssertion {

  public AssertSame(
      Step left,
      Step right,
      String message,
      boolean negated) {
    super(ExprKind.assertSame, TypeUtils2.voidType, left, right, message, negated);
  }

  @Override
  public final boolean isPure() {
    return false;
  }

  @Override
  public final <T> T accept(TirVisitor<T> tv) {
    return tv.visit2(this);
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    appendTo(sb);

    // Negation shows only as a "!" prefix before assertSame(...).
    if (isNegated()) {
      sb.append("!");
    }

    sb.append("assertSame(")
        .append(argumentsString())
        .append(")");

    return sb.toString();
  }
}
