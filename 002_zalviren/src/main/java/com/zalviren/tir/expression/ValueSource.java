package com.zalviren.tir.expression;

import com.zalviren.tir.expr.ConstantExpression;
import com.zalviren.tir.expr.ExpressionKind;

/** An expression that takes a value operand. */
public interface ValueSource {
  /** Return the value operand. */
  Expression getValue();

  /** Describes the value operand.
   *
   * <p>For an {@link ExpressionKind#immediate immediate} the literal is used,
   * otherwise the identity of the value expression. */
  default String describeValue() {
    // Assumes a non-null value, and that every immediate is a ConstantExpression, or the cast
    // fails.
    if (getValue().getOpcode().equals(ExpressionKind.immediate)) {
      return ((ConstantExpression) getValue()).formatLiteral();
    } else {
      return getValue().getIdentity().toString();
    }
  }
}
