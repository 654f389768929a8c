/*
 * Represents an assertArrayEquals check between two steps as a void-typed node that the visitor
 * reaches through visit2; operands, message and negation are held by BinaryAssertion.
 */
package com.zalviren.tir.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.BinaryAssertion;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.types.TypeUtils2;

/**
 * Models the assertArrayEquals call. It is only defined for arrays whose
 * elements are immediate types or their wrappers.
 */
public class AssertArrayEquals extends BinaryAssertion {

  public AssertArrayEquals(
      Step left,
      Step right,
      String message,
      boolean negated) {

    super(ExprKind.assertArrayEquals, TypeUtils2.voidType, left, right, message, negated);
    // Both checks are Java assert statements, so they run only when assertions are enabled, and
    // they inspect only the left operand's type while the right one is taken as given.
    assert left.getType().isRawTerm() : "assertArrayEquals needs array type arguements";
    assert TypeUtils2.isSimpleType(TypeUtils2.getArrayElementType(left.getType()))
        || TypeUtils2.getArrayElementType(left.getType()).isBoxedPrimitive()
        : "assertArrayEquals is only defined for immediates and their wrappers";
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
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendTo(sb);

    // A negated assertion is rendered with a "!" prefix, giving !assertArrayEquals(...) after
    // whatever appendTo wrote.
    if (isNegated()) {
      sb.append("!");
    }

    sb.append("assertArrayEquals(")
        .append(argumentsString())
        .append(")");

    return sb.toString();
  }
}
