package com.zalviren.tir.a.array;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.BinaryExpression;
import com.zalviren.tir.expression.Expression;

/**
 * Reads a cell value from an array.
 * <pre>
 * Expression.write = false
 * </pre>
 */
public final class ArrayLoad extends BinaryExpression {
  /**
   * Creates a new array read step.
   *
   * @param array The step resolved to an array object.
   * @param index The step determining the array index.
   */
  public ArrayLoad(final Expression array, final Expression index) {
    super(ExpressionKind.arrayLoad, array, index);
  }

  @Override
  public final Expression[] getOperands() {
    // The array comes first and the index second, as passed to the constructor.
    return new Expression[] {left, right};
  }

  @Override
  public final boolean isWrite() {
    return false;
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    return describeOperands();
  }
}
